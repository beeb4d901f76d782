/*
 * Maps a tag entry to an ORMLite row that ties a tag name and a field name to a school, with every
 * column name taken from the class constants. Deletion is recorded with a flag rather than by
 * removing the row.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Tags implements Serializable {
    public static final String TAG_LISTS = "Tags";
    public static final String TAG_LISTS_OBJECT_ID = "objectId";
    public static final String TAG_LISTS_SCHOOL_ID = "schoolId";
    public static final String TAG_LISTS_TAG_NAME = "tagName";
    public static final String TAG_LISTS_FIELD_NAME = "fieldName";
    public static final String TAG_LISTS_DELETED = "isDeleted";

    /**
     * Database-generated key with no accessor here; null until the row is inserted.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = TAG_LISTS_OBJECT_ID)
    private String objectId;

    @DatabaseField(columnName = TAG_LISTS_SCHOOL_ID)
    private String schoolId;

    @DatabaseField(columnName = TAG_LISTS_TAG_NAME)
    private String tagName;

    @DatabaseField(columnName = TAG_LISTS_FIELD_NAME)
    private String fieldName;

    /**
     * Primitive, so it can never hold null and reads false on any new instance, in line with the
     * column default of false.
     */
    @DatabaseField(columnName = TAG_LISTS_DELETED, defaultValue = "false")
    private boolean isDeleted;

    public String getTagListsObjectId() {
        return objectId;
    }

    public void setTagListsObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTagListsSchoolId() {
        return schoolId;
    }

    public void setTagListsSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getTagListsTagName() {
        return tagName;
    }

    public void setTagListsTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagListsFieldName() {
        return fieldName;
    }

    public void setTagListsFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public boolean getTagIsDeleted() {
        return isDeleted;
    }

    public void setTagIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
}
