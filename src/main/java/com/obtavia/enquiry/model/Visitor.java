/*
 * Carries one visitor record between the server, the local ORMLite table and the screens, as plain
 * fields with setters and mostly matching getters. The id column is local and generated, and
 * objectId ties the row to the server. contactPerson and schoolId can be written but not read back
 * through this class. All visiting purposes ride in a single column as one serialized value, not
 * in a child table.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

/**
 * ORMLite row for one walk-in visitor. The constants name the columns, which are the Parse
 * "Visitor" keys.
 */
public class Visitor implements Serializable {

    /**
     * Each constant serves as both the column name and the server key.
     */
    public static final String VISITOR_OBJECT_ID = "objectId";
    public static final String VISITOR_NAME = "name";
    public static final String VISITOR_PHONE_NUMBER = "phoneNumber";
    public static final String VISITOR_EMAIL = "email";
    public static final String VISITOR_NOTE = "note";
    public static final String VISITOR_CONTACT_PERSON = "contactPerson";
    public static final String VISITOR_SCHOOL_ID = "schoolId";
    public static final String VISITOR_CREATED_AT = "createdAt";
    public static final String VISITOR_VISITING_PURPOSE = "visitingPurpose";

    /**
     * Integer rather than int, so a visitor that has not been inserted has a null id instead of 0.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = VISITOR_OBJECT_ID)
    private String objectId;

    @DatabaseField(columnName = VISITOR_NAME)
    private String name;

    @DatabaseField(columnName = VISITOR_PHONE_NUMBER)
    private String phoneNumber;

    @DatabaseField(columnName = VISITOR_EMAIL)
    private String email;

    @DatabaseField(columnName = VISITOR_NOTE)
    private String note;

    @DatabaseField(columnName = VISITOR_CONTACT_PERSON)
    private String contactPerson;

    @DatabaseField(columnName = VISITOR_SCHOOL_ID)
    private String schoolId;

    @DatabaseField(columnName = VISITOR_CREATED_AT)
    private Date createdAt;

    /**
     * SERIALIZABLE stores the whole array as Java-serialized bytes, so its elements cannot be
     * matched in a query.
     */
    @DatabaseField(columnName = VISITOR_VISITING_PURPOSE, dataType = DataType.SERIALIZABLE)
    private String[] visitingPurpose;

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Returns the stored array itself, so changing its elements changes this visitor. Null when no
     * purposes were set.
     */
    public String[] getVisitingPurpose() {
        return visitingPurpose;
    }

    /**
     * Keeps the caller's array, not a copy.
     */
    public void setVisitingPurpose(String[] visitingPurpose) {
        this.visitingPurpose = visitingPurpose;
    }
}
