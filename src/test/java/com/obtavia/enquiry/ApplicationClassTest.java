/*
 * Checks that starting the app registers this device with Parse. The test waits until the current
 * installation has a server object id, then fetches the _Installation row by that id and compares
 * its installationId with the local one.
 */
package com.obtavia.enquiry;

import static org.junit.Assert.assertEquals;

import com.parse.ParseInstallation;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1's first part: the Application initialises Parse against the stand-in and saves the installation. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationClassTest {
    @Test
    public void startSavesTheInstallationOnTheServer() throws Exception {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The installation is saved in the background after the Application starts, so its object
        // id stays null until the server answers.
        TestSupport.waitFor(() -> installation.getObjectId() != null);
        ParseObject onServer = ParseObject.createWithoutData("_Installation", installation.getObjectId()).fetch();
        assertEquals(installation.getInstallationId(), onServer.getString("installationId"));
    }
}
