/*
 * Maps a message template to an ORMLite row that belongs to a user and a school, with every column
 * named through a class constant. Deletion is recorded with a flag rather than by removing the
 * row, and the flag defaults to false both in Java and in the column definition.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

/**
 * Cloneable lets Object.clone make a field-by-field shallow copy, so a clone would share the same
 * createdAt Date instance with its source.
 */
public class Template implements Serializable, Cloneable {
    public static final String TEMPLATE = "Template";
    public static final String TEMPLATE_OBJECT_ID = "objectId";
    public static final String TEMPLATE_CREATED_AT = "createdAt";
    /**
     * Column key "templateSting" matches the field name, while the accessors are spelled
     * getTemplateString and setTemplateString; renaming the field or this constant changes the
     * stored column.
     */
    public static final String TEMPLATE_MESSAGE = "templateSting";
    public static final String TEMPLATE_TITLE = "templateTitle";
    public static final String TEMPLATE_USER_ID = "userId";
    public static final String TEMPLATE_SCHOOL_ID = "schoolId";
    public static final String TEMPLATE_DELETED = "isDeleted";

    /**
     * Database-generated key, null until the row is inserted; setId can overwrite it.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = TEMPLATE_OBJECT_ID)
    private String objectId;

    @DatabaseField(columnName = TEMPLATE_CREATED_AT)
    private Date createdAt;

    @DatabaseField(columnName = TEMPLATE_MESSAGE)
    private String templateSting;

    @DatabaseField(columnName = TEMPLATE_TITLE)
    private String templateTitle;

    @DatabaseField(columnName = TEMPLATE_USER_ID)
    private String userId;

    @DatabaseField(columnName = TEMPLATE_SCHOOL_ID)
    private String schoolId;

    /**
     * Primitive boolean, so a new template reads as not deleted even before the column default
     * applies.
     */
    @DatabaseField(columnName = TEMPLATE_DELETED, defaultValue = "false")
    private boolean isDeleted;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTemplateObjectId() {
        return objectId;
    }

    public void setTemplateObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getTemplateString() {
        return templateSting;
    }

    public void setTemplateString(String templateString) {
        this.templateSting = templateString;
    }

    public String getTemplateTitle() {
        return templateTitle;
    }

    public void setTemplateTitle(String templateTitle) {
        this.templateTitle = templateTitle;
    }

    public String getTemplateUserId() {
        return userId;
    }

    public void setTemplateUserId(String userId) {
        this.userId = userId;
    }

    public String getTemplateSchoolId() {
        return schoolId;
    }

    public void setTemplateSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public boolean getTemplateDeleted() {
        return isDeleted;
    }

    public void setTemplateDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
