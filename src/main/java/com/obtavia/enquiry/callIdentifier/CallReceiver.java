/*
 * Reacts to incoming-call events from PhoneCallReceiver by looking up the caller's number among
 * stored enquiries, first as a father's mobile and then as a mother's. When a call starts, it
 * posts a notification built from that lookup. When a call ends, and call identification is on, it
 * repeats the lookup, saves a follow-up log with the call length if an enquiry matched, and opens
 * MyCustomDialog for the number. The lookup leaves its results in instance fields that the
 * notification, detail text and log methods read, so getCallDetails has to run before any of them.
 */
package com.obtavia.enquiry.callIdentifier;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.obtavia.enquiry.EnquiryPreferences;
import com.obtavia.enquiry.R;
import com.obtavia.enquiry.activity.EnquiryFormActivity;
import com.obtavia.enquiry.activity.LeadProfileActivity;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.reminders.WakeReminderIntentService;
import com.obtavia.enquiry.util.DBUtil;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

import java.sql.SQLException;
import java.util.Date;

public class CallReceiver extends PhoneCallReceiver {
    /**
     * Set by getCallDetails; phoneNo is set only when no enquiry matches.
     */
    String title, subTitle,phoneNo;
    EnquiryEntry selectedEnquiry;
    EnquiryPreferences enquiryPreferences;
    @Override
    protected void onIncomingCallStarted(final Context ctx, String number, Date start) {
        // getCallDetails reads the school id from these preferences when no enquiry matches, so
        // they must exist before it runs.
        enquiryPreferences = new EnquiryPreferences(ctx);
        // Numbers are stored without spaces, so "98 765 4321" has to become "987654321" before it
        // can match.
        if (number.contains(" "))
            number = number.replace(" ", "");
        // true makes the lookup end in a notification.
        getCallDetails(number, ctx, true);
    }

    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start, Date answered) {
        super.onIncomingCallAnswered(ctx, number, start, answered);
    }

    @Override
    protected void onIncomingCallEnded(final Context ctx, String number, Date start, Date end) {
        enquiryPreferences = new EnquiryPreferences(ctx);
        number = number.replace(" ", ""); // as at the start: the dialog and the log match stored numbers
        // This setting gates only the end-of-call log and dialog; the start-of-call notification
        // is posted regardless.
        if (enquiryPreferences.getCallIdentification()) {

            Intent myIntent = new Intent(ctx, MyCustomDialog.class);

            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            myIntent.putExtra("phone_no", number);
            // Passing false refreshes the fields for this number without posting a second
            // notification. The log below then uses this call's match, not one left over from an
            // earlier call.
            getCallDetails(number, ctx, false);
            // An unmatched number still gets the dialog, but no log.
            if(selectedEnquiry!=null)
                saveEnquiryFollowupLog(ctx, number, start, end);
            ctx.startActivity(myIntent);
        }
    }

    /**
     * Starts the intent two seconds later, on the looper of the thread that calls this method.
     */
    public void callDialog(final Intent intent, final Context ctx) {

        new Handler().postDelayed(new Runnable() {
            public void run() {
                ctx.startActivity(intent);
            }
        }, 2000);
    }

    public void getCallDetails(String phoneNumber, Context ctx, boolean isNotification) {
        String schoolId = "";
        try {
            DBUtil.updateDatabaseHelper(ctx);
            if (phoneNumber.contains(" "))
                phoneNumber = phoneNumber.replace(" ", "");
            // The father's column is tried first, so if both columns hold the number, the father's
            // name and relation are shown.
            EnquiryEntry enquiryEntry = DBUtil.getEnquiryEntryFromDB("fatherMobile", phoneNumber);
            if (enquiryEntry != null) {
                schoolId = enquiryEntry.getEnquiryEntrySchoolId();
                title = "Call from " + enquiryEntry.getEnquiryEntryFatherName();
                subTitle = "Relation: Father" + "\n" + "Phone no: " + phoneNumber;
                selectedEnquiry = enquiryEntry;
            } else {
                enquiryEntry = DBUtil.getEnquiryEntryFromDB("motherMobile", phoneNumber);
                if (enquiryEntry != null) {
                    schoolId = enquiryEntry.getEnquiryEntrySchoolId();
                    title = "Call from " + enquiryEntry.getEnquiryEntryMotherName();
                    subTitle = "Relation: Mother" + "\n" + "Phone no: " + phoneNumber;
                    selectedEnquiry = enquiryEntry;
                } else {
                    // With no match, the logo comes from the user's own school, and the number is
                    // kept so that tapping the notification opens a new enquiry for it.
                    schoolId = enquiryPreferences.getSchoolID();
                    title = "Oops!!";
                    subTitle = "No Enquiry found with this number";
                    selectedEnquiry = null;
                    this.phoneNo=phoneNumber;
                }
            }
            if (isNotification)
                callNotification(schoolId, ctx);

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }


    /**
     * Returns null when the school or its logo is missing, or when the lookup or decode fails,
     * including running out of memory on a large image. Callers pass the null straight on as the
     * notification image.
     */
    public Bitmap getSchoolLogo(String schoolId) {

        try {

            School school = DBUtil.getSchoolFromDB(schoolId);
            if (school != null) {

                byte[] byteArray = school.getLogoImage();

                if (byteArray != null) {

                    return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (RuntimeException ex) {
            ex.fillInStackTrace();
        }
        return null;
    }

    public void saveEnquiryFollowupLog(final Context ctx, String phoneNumber, Date start, Date end){
        DBUtil.updateDatabaseHelper(ctx);
        enquiryPreferences=new EnquiryPreferences(ctx);
        // Only called once an enquiry has matched, because the record links to selectedEnquiry's
        // object id.
        final ParseObject parseObject=new ParseObject("EnquiryFollowupLog");
        parseObject.put("contact",phoneNumber);
        parseObject.put("duration",calculateDuration(start, end));
        parseObject.put("followupType",3);
        parseObject.put("createdBy",enquiryPreferences.getUserID());
        parseObject.put("schoolId",enquiryPreferences.getSchoolID());
        parseObject.put("enquiryId",selectedEnquiry.getEnquiryEntryObjectId());
        ParseACL acl=new ParseACL();
        // Read and write access go only to the school's admin role, named from the school id plus
        // "_Admin". For example, school "abc" gives the role "abc_Admin".
        acl.setRoleWriteAccess(enquiryPreferences.getSchoolID()+"_Admin", true);
        acl.setRoleReadAccess(enquiryPreferences.getSchoolID()+"_Admin", true);
        parseObject.setACL(acl);
        // saveEventually can wait until a connection exists. The callback writes the object to the
        // local database whether or not the save reported an error.
        parseObject.saveEventually(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                DBUtil.createEnquiryFollowupLogParse(parseObject);
            }
        });
    }

    /**
     * Returns whole seconds, truncated; for example, 95,800 ms gives 95. If either date is null it
     * returns 0. Gaps beyond about 24.8 days wrap when cast to int.
     */
    public int calculateDuration(Date start, Date end){
        int sec=0;
        if(start!=null && end!=null) {
            long differenceInMilliSeconds = end.getTime() - start.getTime();
            sec = (int) (differenceInMilliSeconds / 1000);
        }
        return sec;
    }




    /**
     * Reads the title, subTitle, selectedEnquiry and phoneNo fields left by getCallDetails, so it
     * reflects the most recent lookup.
     */
    public void callNotification(String schoolId, Context ctx) {
        try {
            WakeReminderIntentService.acquireStaticLock(ctx);
            RemoteViews expandedView = new RemoteViews(ctx.getPackageName(), R.layout.notif_custom_view);
            expandedView.setImageViewBitmap(R.id.school_logo, getSchoolLogo(schoolId));
            expandedView.setTextViewText(R.id.title, title);
            expandedView.setTextViewText(R.id.sub_title, subTitle);
            NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A fixed id means each new call replaces the previous call notification. It is
            // negative, so it never takes a reminder's (their local ids, from 1).
            int notifyId = -2;
            Intent intent;
            // With a match, a tap opens the lead's profile by its local id with CALL_LOG set. With
            // no match, a tap opens the enquiry form with the number filled in.
            if (selectedEnquiry != null) {
                intent = new Intent(ctx, LeadProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("id", selectedEnquiry.getId());
                intent.putExtra("CALL_LOG",true);
            } else {
                intent = new Intent(ctx, EnquiryFormActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("newPhone", phoneNo);
            }
            // The pending intent can be sent only once, so a second tap on the notification does
            // nothing. It carries this call's extras, not those of an earlier untapped call.
            PendingIntent pIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = null;
            // From Android 8 a notification must name a channel, so the channel is registered
            // under the fixed id on every call before the notification is built.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "Enquiry_call";
                CharSequence channelName = ctx.getString(R.string.app_name);
                String channelDescription = "Channel description";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, importance);
                channel.setDescription(channelDescription);
                // Set the channel to have a red light, instead of the default white light.
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                // Set the channel to vibrate.
                long[] vibrate = new long[]{0, 100};
                channel.setVibrationPattern(vibrate);
                channel.enableVibration(true);
                // finally, we create the channel in the NotificationManager
                manager.createNotificationChannel(channel);

                notification = new NotificationCompat.Builder(ctx, CHANNEL_ID).setChannelId(CHANNEL_ID).setContentText(subTitle).
                        setContentTitle(title).setShowWhen(true).setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pIntent)
                        .setAutoCancel(true).setPriority(NotificationManager.IMPORTANCE_HIGH).setLargeIcon(getSchoolLogo(schoolId)).setStyle(new
                                NotificationCompat.BigTextStyle().bigText(getEnquiryDetails())).build();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String CHANNEL_ID = "Enquiry_call";
                notification = new NotificationCompat.Builder(ctx, CHANNEL_ID).setChannelId(CHANNEL_ID).setContentText(subTitle).
                        setContentTitle(title).setShowWhen(true).setSmallIcon(R.mipmap.ic_launcher).setContentIntent(pIntent)
                        .setAutoCancel(true).setPriority(NotificationManager.IMPORTANCE_HIGH).setLargeIcon(getSchoolLogo(schoolId)).setStyle(new
                                NotificationCompat.BigTextStyle().bigText(getEnquiryDetails())).build();
            } else {
                // The first title and text set here are overwritten by the later setters, so the
                // call's title and subTitle are what show.
                notification = new Notification.Builder(ctx).setContentTitle("ASD").setContentText("New call").setSmallIcon(R.mipmap.ic_launcher).setLargeIcon(getSchoolLogo(schoolId)).
                        setContentText(subTitle).setContentTitle(title).setShowWhen(true).setContentIntent(pIntent).setAutoCancel(true).build();
                // Priority is set on the built notification, which covers versions without
                // channels.
                notification.priority = Notification.PRIORITY_MAX;
            }
            manager.notify(notifyId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The expanded notification text. With no match it is just subTitle. With a match it adds the
     * child's name, the admission class and the source, plus the additional note only when that
     * note is non-empty.
     */
    private CharSequence getEnquiryDetails() {

        if(selectedEnquiry == null) return subTitle;
        StringBuilder builder = new StringBuilder();
        builder.append(subTitle);
        builder.append("\n");
        builder.append("ChildName: ");
        builder.append(selectedEnquiry.getEnquiryEntryKidName());
        builder.append("\n");
        builder.append("Admission For:");
        builder.append(selectedEnquiry.getEnquiryEntryAdmissionFor());
        builder.append("\n");
        builder.append("Source:");
        builder.append(selectedEnquiry.getEnquiryEntrySource());
        if(selectedEnquiry.getEnquiryEntryAdditionalNote()!=null && selectedEnquiry.getEnquiryEntryAdditionalNote().length() > 0) {
            builder.append("\n");
            builder.append("Additional Note:");
            builder.append(selectedEnquiry.getEnquiryEntryAdditionalNote());
        }
        return builder;
    }


}
