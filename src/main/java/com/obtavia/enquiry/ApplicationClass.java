/*
 * Runs once when the app process starts. It turns on crash reporting and configures the Parse
 * client with credentials picked by BuildConfig.DEBUG. Only then does it create an anonymous user,
 * a default access list and the saved device installation.
 */
package com.obtavia.enquiry;

import android.app.Application;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

public class ApplicationClass extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // Parse must be initialized before the ParseUser, ParseACL and ParseInstallation calls
        // below; with DEBUG false, the production id, key and server are used.
        Parse.initialize(new Parse.Configuration.Builder(this)
                        .applicationId(BuildConfig.DEBUG ?
                                Constants.PARSE_DEV_APP_ID : Constants.PARSE_PROD_APP_ID)

                        .clientKey(BuildConfig.DEBUG ?
                                Constants.PARSE_DEV_CLIENT_KEY : Constants.PARSE_PROD_CLIENT_KEY)

                        .server(BuildConfig.DEBUG ?
                                Constants.PARSE_DEV_SERVER_URL : Constants.PARSE_PROD_SERVER_URL)
                        .build()
        );

        ParseUser.enableAutomaticUser();
        ParseACL defaultACL = new ParseACL();

        defaultACL.setPublicReadAccess(true);
        defaultACL.setPublicWriteAccess(true);

        ParseACL.setDefaultACL(defaultACL, true);
        ParseInstallation.getCurrentInstallation().saveInBackground();
    }
}
