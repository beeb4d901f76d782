package com.obtavia.enquiry.callIdentifier;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The call length a follow-up log stores: whole seconds, which the lead's history splits into minutes. */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    @Test
    public void callLengthIsTheWholeSeconds() {
        CallReceiver receiver = new CallReceiver();
        assertEquals(125, receiver.calculateDuration(new Date(1000), new Date(126_900)));
        assertEquals(0, receiver.calculateDuration(null, new Date()));
    }
}
