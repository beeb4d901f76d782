/*
 * Stores one note attached to an enquiry as an ORMLite row: a title, a message, a creation date, a
 * creator, a school id, and two boolean flags. Each getter and setter reads or writes exactly one
 * field, and column names come from the constants at the top. The generated integer key has no
 * accessor, so code outside this class identifies a note by its string objectId.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

public class EnquiryNotes implements Serializable {

    public static final String ENQUIRY_NOTES = "EnquiryNotes";
    public static final String ENQUIRY_NOTES_OBJECT_ID = "objectId";
    public static final String ENQUIRY_NOTES_CREATED_AT = "createdAt";
    public static final String ENQUIRY_NOTES_TITLE = "title";
    public static final String ENQUIRY_NOTES_MESSAGE = "noteMessage";
    public static final String ENQUIRY_NOTES_SCHOOL_ID = "schoolId";
    /**
     * A plain string column with no foreign-key mapping declared. ORMLite therefore neither loads
     * nor checks the linked enquiry. Matching notes to an entry is done by comparing this value
     * with that entry's id string.
     */
    public static final String ENQUIRY_NOTES_ENQUIRY_ID = "enquiryId";
    public static final String ENQUIRY_NOTES_CREATED_BY = "createdBy";
    public static final String ENQUIRY_NOTES_IS_DELETED = "isDeleted";
    public static final String ENQUIRY_NOTES_SYSTEM_LOG = "systemLog";

    /**
     * ORMLite assigns this on first create. Until then it stays null, and the class offers no way
     * to read it.
     */
    @DatabaseField(generatedId = true)
    private
    Integer id;
    @DatabaseField(columnName = ENQUIRY_NOTES_OBJECT_ID)
    private String objectId;
    @DatabaseField(columnName = ENQUIRY_NOTES_CREATED_AT)
    private Date createdAt;
    @DatabaseField(columnName = ENQUIRY_NOTES_TITLE)
    private String title;
    @DatabaseField(columnName = ENQUIRY_NOTES_MESSAGE)
    private String noteMessage;
    @DatabaseField(columnName = ENQUIRY_NOTES_SCHOOL_ID)
    private String schoolId;
    @DatabaseField(columnName = ENQUIRY_NOTES_ENQUIRY_ID)
    private String enquiryId;
    @DatabaseField(columnName = ENQUIRY_NOTES_CREATED_BY)
    private String createdBy;
    /**
     * Primitive, so a new note starts with this flag false until it is set. The column is named
     * isDeleted.
     */
    @DatabaseField(columnName = ENQUIRY_NOTES_IS_DELETED)
    private
    boolean isDeleted;
    /**
     * Also primitive and false by default. It is read and written only through the SystemLog
     * accessors.
     */
    @DatabaseField(columnName = ENQUIRY_NOTES_SYSTEM_LOG)
    private
    boolean systemLog;

    public String getEnquiryNotesObjectId() {
        return objectId;
    }

    public void setEnquiryNotesObjectId(String enquiryNotesObjectId) {
        this.objectId = enquiryNotesObjectId;
    }

    public Date getEnquiryNotesCreatedAt() {
        return createdAt;
    }

    public void setEnquiryNotesCreatedAt(Date enquiryNotesCreatedAt) {
        this.createdAt = enquiryNotesCreatedAt;
    }

    public String getEnquiryNotesTitle() {
        return title;
    }

    public void setEnquiryNotesTitle(String enquiryNotesTitle) {
        this.title = enquiryNotesTitle;
    }

    public String getEnquiryNotesMessage() {
        return noteMessage;
    }

    public void setEnquiryNotesMessage(String enquiryNotesMessage) {
        this.noteMessage = enquiryNotesMessage;
    }

    public String getEnquiryNotesSchoolId() {
        return schoolId;
    }

    public void setEnquiryNotesSchoolId(String enquiryNotesSchoolId) {
        this.schoolId = enquiryNotesSchoolId;
    }

    public String getEnquiryNotesEnquiryId() {
        return enquiryId;
    }

    public void setEnquiryNotesEnquiryId(String enquiryNotesEnquiryId) {
        this.enquiryId = enquiryNotesEnquiryId;
    }

    public String getEnquiryNotesCreatedBy() {
        return createdBy;
    }

    public void setEnquiryNotesCreatedBy(String enquiryNotesCreatedBy) {
        this.createdBy = enquiryNotesCreatedBy;
    }

    public boolean getEnquiryNotesIsDeleted() {
        return isDeleted;
    }

    public void setEnquiryNotesIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean getEnquiryNotesSystemLog() {
        return systemLog;
    }

    public void setEnquiryNotesSystemLog(boolean systemLog) {
        this.systemLog = systemLog;
    }


}
