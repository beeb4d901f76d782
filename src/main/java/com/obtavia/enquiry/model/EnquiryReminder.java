/*
 * Maps one enquiry reminder to a local database row through ORMLite field annotations, and exposes
 * the stored values through plain getters and setters with no validation or derived state. For
 * annotated fields without an explicit columnName, ORMLite uses the field name as the column.
 * Those columns match the string constants only because each constant is spelled the same as its
 * field. The database assigns the row id on insert, so objects built in memory have a null id
 * until they are saved.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

public class
        EnquiryReminder implements Serializable {

    /**
     * Spelled the same as the enquiryId field, which is also that field's default column name, so
     * the two must be renamed together.
     */
    public static final String REMINDER_ENQUIRY_ID = "enquiryId";
    public static final String ENQUIRY_REMINDER = "EnquiryReminder";
    public static final String ENQUIRY_REMINDER_OBJECT_ID = "objectId";
    public static final String ENQUIRY_REMINDER_ROW_ID = "id";
    public static final String ENQUIRY_REMINDER_CREATED_AT = "createdAt";
    public static final String ENQUIRY_REMINDER_DATE_TIME = "reminderDateTime";
    public static final String ENQUIRY_REMINDER_TITLE = "title";
    public static final String ENQUIRY_REMINDER_BODY = "body";
    public static final String ENQUIRY_REMINDER_SCHOOL_ID = "schoolId";
    public static final String ENQUIRY_REMINDER_REMINDING_PREFERENCE = "remindingPreference";
    public static final String ENQUIRY_REMINDER_CREATED_BY = "createdBy";
    public static final String ENQUIRY_REMINDER_ASSIGNED_BY = "assignedBy";
    public static final String ENQUIRY_REMINDER_ASSIGNED_TO = "assignedTo";
    public static final String ENQUIRY_REMINDER_STATUS = "status";
    public static final String ENQUIRY_REMINDER_STATUS_BY = "statusBy";
    public static final String ENQUIRY_REMINDER_IS_DELETED = "isDeleted";

    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = ENQUIRY_REMINDER_OBJECT_ID)
    private String objectId;

    @DatabaseField
    private Date createdAt;

    @DatabaseField
    private Date reminderDateTime;

    @DatabaseField(columnName = ENQUIRY_REMINDER_TITLE)
    private String title;

    @DatabaseField
    private String body;

    @DatabaseField
    private String schoolId;

    /**
     * Boxed Integer so the field itself can be null, while the column is declared with a default
     * of -1.
     */
    @DatabaseField(columnName = ENQUIRY_REMINDER_REMINDING_PREFERENCE, defaultValue = "-1")
    private Integer remindingPreference;

    @DatabaseField
    private String enquiryId;

    @DatabaseField
    private Boolean isDeleted;

    @DatabaseField
    private String createdBy;

    @DatabaseField
    private String assignedTo;

    @DatabaseField
    private String assignedBy;

    @DatabaseField
    private String statusBy;

    /**
     * Unboxes the Integer id, so calling this before the row has been inserted, while id is still
     * null, throws NullPointerException.
     */
    public int getId() {
        return id;
    }

    public String getEnquiryReminderObjectId() {
        return objectId;
    }

    public void setEnquiryReminderObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Reads the same createdAt field that setEnquiryReminderCreatedAt writes, although the getter
     * is named differently from its setter.
     */
    public Date getRemainderCreatedAt() {
        return createdAt;
    }

    public void setEnquiryReminderCreatedAt(Date createdAt){
        this.createdAt = createdAt;
    }

    public Date getReminderDateTime() {
        return reminderDateTime;
    }

    public void setReminderDateTime(Date reminderDateTime) {
        this.reminderDateTime = reminderDateTime;
    }

    public String getEnquiryReminderTitle() {
        return title;
    }

    public void setEnquiryReminderTitle(String title) {
        this.title = title;
    }

    public String getEnquiryReminderBody() {
        return body;
    }

    public void setEnquiryReminderBody(String body) {
        this.body = body;
    }

    /**
     * Unboxes the Integer field, so this throws NullPointerException on an instance whose
     * remindingPreference was never set.
     */
    public int getRemindingPreference() {
        return remindingPreference;
    }

    public void setRemindingPreference(int remindingPreference) {
        this.remindingPreference = remindingPreference;
    }

    public String getEnquiryReminderSchoolId() {
        return schoolId;
    }

    /**
     * Writes the schoolId field that getEnquiryReminderSchoolId reads back.
     */
    public void setEnquiryReminderSchoolId(String schooldId) {
        this.schoolId = schooldId;
    }

    public String getReminderEnquiryId() {
        return enquiryId;
    }

    public void setReminderEnquiryId(String enquiryId) {
        this.enquiryId = enquiryId;
    }

    public String getEnquiryReminderCreatedBy() {
        return createdBy;
    }

    public void setEnquiryReminderCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    public String getAssignedBy() {
        return assignedBy;
    }

    public void setAssignedBy(String assignedBy) {
        this.assignedBy = assignedBy;
    }

    public void setStatusBy(String statusBy) {
        this.statusBy = statusBy;
    }

    public String getStatusBy(){
        return statusBy;
    }
}
