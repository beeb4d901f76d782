/*
 * Wraps one private SharedPreferences file named "enquiryPreferences" with typed getters and
 * setters for profile, institute, call-dialog, feature and timestamp values. Every setter writes
 * through one editor made in the constructor, then saves with either apply() or commit(). Most
 * getters check contains() first, so a key that was never written gives a fixed sentinel (null,
 * -1, 0 or 101) rather than the library default. Timestamps are stored as epoch milliseconds and
 * rebuilt as Date objects on read.
 */
package com.obtavia.enquiry;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class EnquiryPreferences {

    /**
     * Within this class the context is only used by the constructor to open the preferences file.
     */
    Context context;

    private static final String PREF_NAME = "enquiryPreferences";
    public static final String isLogin = "isLogin";
    /**
     * One editor is shared by every setter, so any edit put on it is saved together with the next
     * apply() or commit().
     */
    private SharedPreferences.Editor preferencesEditor;

    SharedPreferences pref;
    /**
     * The value 0 matches Context.MODE_PRIVATE, so only this app can read the file.
     */
    int PRIVATE_MODE = 0;
    /**
     * The key strings below are what the file holds on disk; renaming one leaves any value saved
     * under the old string unread.
     */
    public static final String Name = "nameKey";
    public static final String Email = "emailKey";
    public static final String SchoolName = "schoolNameKey";
    public static final String Phone = "phoneKey";
    public static final String OTPPhone = "OTPPhone";
    public static final String UserRole = "userRole";
    public static final String profileURL = "profileURL";
    public static final String videoPath = "videoPath";
    public static final String UserID = "UserID";
    public static final String INSTITUTE_ID = "instituteId";
    public static final String instituteName = "instituteName";
    public static final String CALL_IDENTIFICATION = "callIdentification";
    public static final String CALL_DIALOG_X = "callDialogX";
    public static final String CALL_DIALOG_Y = "callDialogY";
    public static final String CALL_DIALOG_DATE = "callDialogDate";
    public static final String PROFILE_DELETED = "isDeleted";
    public static final String VISITOR_FEATURE = "visitorFeature";
    public static final String NEW_UPDATE = "newUpdate2";
    public static final String NOTE_REMINDER_UPDATED_TIME = "NoteAndReminderUpdateTime";
    public static final String SMS_FEATURE = "smsOnAlert";
    public static final String TAG_UPDATED_TIME = "TagsUpdatedTime";
    public static final String QUESTION_UPDATED_TIME = "questionUpdatedTime";
    public static final String Designation = "Designation";
    public static final String SCHOOL_ID = "schoolID";

    public EnquiryPreferences(Context context) {
        this.context = context;
        // Both the preferences handle and the editor must exist before any getter or setter runs,
        // so they are created here.
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        preferencesEditor = pref.edit();
    }

    /**
     * A new editor is used here, and clearing removes every key, including the login flag and all
     * timestamps.
     */
    public void clear() {
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * apply() saves in the background and returns at once, so a read on this instance right after
     * still sees the new value.
     */
    public void setSchoolID(String schoolID) {
        preferencesEditor.putString(SCHOOL_ID, schoolID);
        preferencesEditor.apply();
    }

    public String getSchoolID() {
        // An absent key gives null, while a stored empty string gives "", so callers can tell
        // "never set" from "set to empty".
        return pref.contains(SCHOOL_ID) ? pref.getString(SCHOOL_ID, "") : null;
    }

    public void setUserID(String userID){
        preferencesEditor.putString(UserID, userID);
        preferencesEditor.apply();
    }

    public String getUserID(){
        return pref.contains(UserID) ? pref.getString(UserID, "") : null;
    }

    public void setInstituteId(String institute){
        preferencesEditor.putString(INSTITUTE_ID, institute);
        preferencesEditor.apply();
    }

    public String getInstituteId(){
        return pref.contains(INSTITUTE_ID) ? pref.getString(INSTITUTE_ID, "") : null;
    }

    public String getOTPPhoneNumber() {
        // Unlike most string getters here, the fallback is null on both branches, so the result is
        // null whenever no number is stored.
        return pref.contains(OTPPhone) ? pref.getString(OTPPhone, null) : null;
    }

    public void setOTPPhoneNumber(String phone) {
        preferencesEditor.putString(OTPPhone, phone);
        preferencesEditor.apply();
    }

    public void setProfileEmail(String email) {
        preferencesEditor.putString(Email, email);
        preferencesEditor.apply();
    }

    public String getProfileEmail() {
        return pref.contains(Email) ? pref.getString(Email, "") : null;
    }

    public String getSchoolName() {
        return pref.contains(SchoolName) ? pref.getString(SchoolName, "") : null;
    }

    public void setSchoolName(String schoolName) {
        preferencesEditor.putString(SchoolName, schoolName);
        preferencesEditor.apply();
    }

    public boolean isLoggedIn() {
        // An absent key reads as false, so a fresh install or a cleared file counts as logged out.
        return pref.getBoolean(isLogin, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        preferencesEditor.putBoolean(isLogin, loggedIn);
        preferencesEditor.apply();
    }

    public void setProfilePhoneNumber(String phone) {
        preferencesEditor.putString(Phone, phone);
        // commit() writes to disk before returning; its boolean result is ignored here.
        preferencesEditor.commit();
    }

    public void setProfileName(String name) {
        preferencesEditor.putString(Name, name);
        preferencesEditor.commit();
    }

    public String getProfileName() {
        return pref.contains(Name) ? pref.getString(Name, "") : null;
    }

    public String getProfilePhoneNumber() {
        return pref.contains(Phone) ? pref.getString(Phone, "") : null;
    }

    public void setUserRole(int role) {
        preferencesEditor.putInt(UserRole, role);
        preferencesEditor.commit();
    }

    public int getUserRole() {
        // With no stored role the result is 101; a stored role is returned as it is.
        return pref.contains(UserRole) ? pref.getInt(UserRole, 101) : 101;
    }


    public void setProfileURL(String profile) {
        preferencesEditor.putString(profileURL, profile);
        preferencesEditor.commit();
    }

    public String getProfileURL() {
        return pref.contains(profileURL) ? pref.getString(profileURL, "") : null;
    }

    public void setVideoPath(String path) {
        preferencesEditor.putString(videoPath, path);
        preferencesEditor.commit();
    }

    public String getVideoPath() {
        return pref.contains(videoPath) ? pref.getString(videoPath, null) : null;
    }

    public String getInstituteName() {
        return pref.contains(instituteName) ? pref.getString(instituteName, null) : null;
    }

    public void setInstituteName(String institute) {
        preferencesEditor.putString(instituteName, institute);
        preferencesEditor.apply();
    }

    public boolean getCallIdentification() {
        return pref.getBoolean(CALL_IDENTIFICATION, false);
    }

    public void setCallIdentification(boolean callIdentification) {
        preferencesEditor.putBoolean(CALL_IDENTIFICATION, callIdentification);
        preferencesEditor.apply();
    }

    public void setCallDialogX(int x) {
        preferencesEditor.putInt(CALL_DIALOG_X, x);
        preferencesEditor.commit();
    }

    public int getCallDialogX() {
        // -1 marks "no saved position" for both coordinates.
        return pref.contains(CALL_DIALOG_X) ? pref.getInt(CALL_DIALOG_X, -1) : -1;
    }

    public void setCallDialogY(int y) {
        preferencesEditor.putInt(CALL_DIALOG_Y, y);
        preferencesEditor.commit();
    }

    public int getCallDialogY() {
        return pref.contains(CALL_DIALOG_Y) ? pref.getInt(CALL_DIALOG_Y, -1) : -1;
    }

    /**
     * A null date stores the current time, so calling setLastUpdateCheckDate(null) stamps "now".
     */
    public void setLastUpdateCheckDate(Date date) {
        if(date == null) {
            preferencesEditor.putLong(CALL_DIALOG_DATE, new Date().getTime());
        } else {
            preferencesEditor.putLong(CALL_DIALOG_DATE, date.getTime());
        }
        preferencesEditor.commit();
    }

    public Date getLastUpdateCheckDate() {
        // The value is read from CALL_DIALOG_DATE, the same key that setLastUpdateCheckDate
        // writes.
        return pref.contains(CALL_DIALOG_DATE) ? new Date(pref.getLong(CALL_DIALOG_DATE, 0)) : null;
    }

    public void setVisitorFeature(int visitorCount) {
        preferencesEditor.putInt(VISITOR_FEATURE, visitorCount);
        preferencesEditor.commit();
    }

    public int getVisitorFeature() {
        // An absent key reads as 0, the same value as an explicitly stored 0.
        return pref.contains(VISITOR_FEATURE) ? pref.getInt(VISITOR_FEATURE, 0) : 0;
    }

    /**
     * Defaults to true, so the flag reads true until setNewUpdate(false) writes "newUpdate2".
     */
    public boolean isNewUpdate(){
        return pref.getBoolean(NEW_UPDATE, true);
    }

    public void setNewUpdate(boolean value){
        preferencesEditor.putBoolean(NEW_UPDATE, value);
        preferencesEditor.apply();
    }

    public void setSMSOnAlertFeature(int smsValue) {
        preferencesEditor.putInt(SMS_FEATURE, smsValue);
        preferencesEditor.commit();
    }

    public int getSMSOnAlertFeature() {
        return pref.contains(SMS_FEATURE) ? pref.getInt(SMS_FEATURE, 0) : 0;
    }

    public void setUserDesignation(String designation) {
        preferencesEditor.putString(Designation, designation);
        preferencesEditor.commit();
    }

    public String getUserDesignation() {
        return pref.contains(Designation) ? pref.getString(Designation, "") : null;
    }

    public void setLastQuestionsUpdatedTime(String questionGroupId) {
        // The key is the prefix plus the group id, so group "7" is stored under
        // "questionUpdatedTime7" and each group keeps its own time.
        preferencesEditor.putLong(QUESTION_UPDATED_TIME + questionGroupId, new Date().getTime());
        preferencesEditor.commit();
    }

    public Date getLastQuestionsUpdatedTime(String questionGroupId) {
        return pref.contains(QUESTION_UPDATED_TIME + questionGroupId) ? new Date(pref.getLong(QUESTION_UPDATED_TIME + questionGroupId, 0)) : null;
    }

    public void setLastTagsUpdatedTime() {
        // The time is always the current clock; a caller cannot pass its own date.
        preferencesEditor.putLong(TAG_UPDATED_TIME, new Date().getTime());
        preferencesEditor.commit();
    }

    public Date getLastTagsUpdatedTime() {
        return pref.contains(TAG_UPDATED_TIME) ? new Date(pref.getLong(TAG_UPDATED_TIME, 0)) : null;
    }

    public void setNoteAndReminderUpdateTime(Date date) {
        // A null date throws NullPointerException, since getTime() is called on it before anything
        // is stored.
        preferencesEditor.putLong(NOTE_REMINDER_UPDATED_TIME, date.getTime());
        preferencesEditor.commit();
    }

    public Date getNoteAndReminderUpdateTime() {
        return pref.contains(NOTE_REMINDER_UPDATED_TIME) ? new Date(pref.getLong(NOTE_REMINDER_UPDATED_TIME, 0)) : null;
    }

    /**
     * The caller chooses the key, so passing one of the named keys above replaces that value with
     * a long.
     */
    public void setDateForGivenKey(Date date, String key) {
        preferencesEditor.putLong(key, date.getTime());
        preferencesEditor.commit();
    }

    public Date getDateForGivenKey(String key) {
        return pref.contains(key) ? new Date(pref.getLong(key, 0)) : null;
    }

    public boolean getProfileDeleted() {
        // An absent key reads as false, so a profile counts as not deleted until this is set.
        return pref.getBoolean(PROFILE_DELETED, false);
    }

    public void setProfileDeleted(boolean value) {
        preferencesEditor.putBoolean(PROFILE_DELETED, value);
        preferencesEditor.apply();
    }
}
