/*
 * Feeds phone-state intents straight to onReceive, on a new Recorder for every broadcast as the
 * system delivers them, and records the three incoming-call callbacks into a shared list. No
 * receiver instance lives past one broadcast. So whatever links OFFHOOK and IDLE back to the
 * earlier RINGING has to be kept outside the instance.
 */
package com.obtavia.enquiry.callIdentifier;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** J29's call states: each broadcast reaches a new receiver, as the system sends them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneCallReceiverTest {
    /**
     * Static so that every short-lived Recorder writes to the same list; each test clears it
     * first.
     */
    private static final List<String> events = new ArrayList<>();

    static class Recorder extends PhoneCallReceiver {
        @Override
        protected void onIncomingCallStarted(Context ctx, String number, Date start) {
            events.add("started " + number);
        }

        @Override
        protected void onIncomingCallAnswered(Context ctx, String number, Date start, Date answered) {
            events.add("answered " + number);
        }

        @Override
        protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {
            events.add("ended " + number);
        }
    }

    private static void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        new Recorder().onReceive(RuntimeEnvironment.getApplication(), intent);
    }

    @Test
    public void incomingCallsStartAnswerAndEndWithTheRingingNumber() {
        events.clear();
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+919876543210");
        // OFFHOOK and IDLE carry no number, yet the events name the ringing number, so it is
        // remembered between broadcasts.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        // A call that rings and goes idle without OFFHOOK gives started then ended, with no
        // answered.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+911234567890");
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(List.of("started +919876543210", "answered +919876543210", "ended +919876543210",
                "started +911234567890", "ended +911234567890"), events);
    }

    @Test
    public void outgoingCallsGiveNoEvents() {
        events.clear();
        // OFFHOOK with no RINGING before it counts as an outgoing call, for which none of the
        // incoming callbacks runs.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(List.of(), events);
    }
}
