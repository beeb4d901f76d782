/*
 * Maps a stored SMS message to an ORMLite row, where each persisted field takes its column name
 * from one of the class constants, so renaming a constant renames the column. The database
 * generates the id on insert, and this class has no accessor for it. The remaining fields are read
 * and written through plain getters and setters.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

public class SMSMessages implements Serializable {

    public static final String ENQUIRY_SMS_MESSAGES = "SMSMessages";
    public static final String ENQUIRY_SMS_MESSAGES_OBJECT_ID = "objectId";
    public static final String ENQUIRY_SMS_MESSAGES_REQUEST_ID = "requestId";
    public static final String ENQUIRY_SMS_MESSAGES_CREATED_AT = "createdAt";
    public static final String ENQUIRY_SMS_MESSAGES_MESSAGE = "message";

    /**
     * Filled by ORMLite when the row is created; null on a new instance.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = ENQUIRY_SMS_MESSAGES_REQUEST_ID)
    private String requestId;

    @DatabaseField(columnName = ENQUIRY_SMS_MESSAGES_CREATED_AT)
    private Date createdAt;

    @DatabaseField(columnName = ENQUIRY_SMS_MESSAGES_OBJECT_ID)
    private String objectId;

    @DatabaseField(columnName = ENQUIRY_SMS_MESSAGES_MESSAGE)
    private String message;

    public String getSmsRequestId() {
        return requestId;
    }

    public void setSmsRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getSMSMessage() {
        return message;
    }

    public void setSMSMessage(String message) {
        this.message = message;
    }
}
