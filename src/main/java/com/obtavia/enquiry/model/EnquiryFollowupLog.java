/*
 * Holds one follow-up log row as plain fields that ORMLite maps to columns by the constant names,
 * with a generated local key alongside the server objectId. Callers fill it through the setters.
 * The getters cover only some fields, so objectId, schoolId, createdBy and enquiryId can be
 * written but not read back through this class. followupType and status are bare int codes: the
 * class stores any value it is given and leaves their meaning to the code that reads them.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

/**
 * ORMLite row for one follow-up with a lead: an SMS or a call. The constants name the columns,
 * which are the Parse "EnquiryFollowupLog" keys.
 */
public class EnquiryFollowupLog implements Serializable {

    /**
     * Each value is both the local column name and the matching server key, so changing one
     * changes both uses.
     */
    public static final String ENQUIRY_FOLLOWUP_LOG_OBJECT_ID = "objectId";
    public static final String ENQUIRY_FOLLOWUP_LOG_CREATED_AT = "createdAt";
    public static final String ENQUIRY_FOLLOWUP_LOG_CONTACT = "contact";
    public static final String ENQUIRY_FOLLOWUP_LOG_DURATION = "duration";
    public static final String ENQUIRY_FOLLOWUP_LOG_FOLLOWUP_TYPE = "followupType";
    public static final String ENQUIRY_FOLLOWUP_LOG_STATUS = "status";
    public static final String ENQUIRY_FOLLOWUP_LOG_SMS_REQUEST_ID = "smsRequestId";
    public static final String ENQUIRY_FOLLOWUP_LOG_SCHOOL_ID = "schoolId";
    public static final String ENQUIRY_FOLLOWUP_LOG_CREATED_BY = "createdBy";
    public static final String ENQUIRY_FOLLOWUP_LOG_ENQUIRY_ID = "enquiryId";

    /**
     * Local primary key that ORMLite fills on insert. It is separate from objectId, so a row that
     * has no objectId still has a key.
     */
    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Server id. No unique constraint is declared, and nothing here checks it.
     */
    @DatabaseField(columnName = ENQUIRY_FOLLOWUP_LOG_OBJECT_ID)
    private String objectId;

    @DatabaseField(columnName = ENQUIRY_FOLLOWUP_LOG_CREATED_AT)
    private Date createdAt;

    /**
     * The phone number the SMS went to or the call was with.
     */
    @DatabaseField(columnName = ENQUIRY_FOLLOWUP_LOG_CONTACT)
    private String contact;

    /**
     * The call's length in whole seconds; 0 for a missed call and for an SMS.
     */
    @DatabaseField(columnName = ENQUIRY_FOLLOWUP_LOG_DURATION)
    private int duration;

    /**
     * 1 SMS, 2 outgoing call, 3 incoming call.
     */
    @DatabaseField(columnName = ENQUIRY_FOLLOWUP_LOG_FOLLOWUP_TYPE)
    private int followupType;

    /**
     * The SMS's delivery status: 1 delivered, 10 read, anything else sent.
     */
    @DatabaseField(columnName = ENQUIRY_FOLLOWUP_LOG_STATUS)
    private int status;

    @DatabaseField(columnName = ENQUIRY_FOLLOWUP_LOG_SMS_REQUEST_ID)
    private String smsRequestId;

    @DatabaseField(columnName = ENQUIRY_FOLLOWUP_LOG_SCHOOL_ID)
    private String schoolId;

    @DatabaseField(columnName = ENQUIRY_FOLLOWUP_LOG_CREATED_BY)
    private String createdBy;

    /**
     * The enquiry is held as a plain string id rather than a foreign object, so ORMLite does no
     * join to load it.
     */
    @DatabaseField(columnName = ENQUIRY_FOLLOWUP_LOG_ENQUIRY_ID)
    private String enquiryId;

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    /**
     * Whole seconds as stored, e.g. a call of 2 minutes 5 seconds reads 125.
     */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Returns the raw code, e.g. 2 for an outgoing call. A code outside 1 to 3 passes through
     * unchanged.
     */
    public int getFollowupType() {
        return followupType;
    }

    public void setFollowupType(int followupType) {
        this.followupType = followupType;
    }

    /**
     * Returns the raw code. Only 1 and 10 name their own states; any other value, including the
     * default 0, counts as sent.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSmsRequestId() {
        return smsRequestId;
    }

    public void setSmsRequestId(String smsRequestId) {
        this.smsRequestId = smsRequestId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setEnquiryId(String enquiryId) {
        this.enquiryId = enquiryId;
    }
}
