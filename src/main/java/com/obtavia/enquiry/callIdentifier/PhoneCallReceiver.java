package com.obtavia.enquiry.callIdentifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns phone state broadcasts (TelephonyManager.ACTION_PHONE_STATE_CHANGED) into incoming call
 * events: ringing starts a call, off-hook after ringing answers it, idle after ringing (missed) or
 * after an answer ends it. A new receiver is made
 * for every broadcast, so the call's state is kept in static fields. Outgoing calls give no events,
 * nor does a call whose number never arrives. The system may send each state twice (with and without
 * the number); a repeat only fills in a number that was missing.
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {

    private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        if (state == null)
            return;

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if (!state.equals(lastState)) {
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                if (number != null)
                    onIncomingCallStarted(context, number, callStartTime);
            } else if (savedNumber == null && number != null) {
                savedNumber = number;
                onIncomingCallStarted(context, number, callStartTime);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)) {
                if (savedNumber != null)
                    onIncomingCallAnswered(context, savedNumber, callStartTime, new Date());
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(lastState)) {
                isIncoming = false;
            }
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            boolean endsIncoming = TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)
                    || (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(lastState) && isIncoming);
            if (endsIncoming && savedNumber != null)
                onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
        }
        lastState = state;
    }

    /** The phone starts ringing; start is when it began. */
    protected abstract void onIncomingCallStarted(Context ctx, String number, Date start);

    /** The ringing call is picked up. Nothing to do here; subclasses may add to it. */
    protected void onIncomingCallAnswered(Context ctx, String number, Date start, Date answered) {
    }

    /** The incoming call is over, answered or missed; start is when it began ringing. */
    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);
}
