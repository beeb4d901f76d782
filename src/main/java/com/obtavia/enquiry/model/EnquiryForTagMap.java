/*
 * Maps an enquiry id to a tag id and tag type in one ORMLite row, with a deleted flag and a
 * generated local key. No accessor is provided for the local key. Every other accessor reads or
 * writes one field.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class EnquiryForTagMap implements Serializable {

    public static final String ENQUIRY_TAG_MAP = "EnquiryForTagMap";
    public static final String ENQUIRY_TAG_MAP_OBJECT_ID = "objectId";
    public static final String ENQUIRY_TAG_MAP_ENQUIRY_ID = "enquiryId";
    public static final String ENQUIRY_TAG_MAP_TAG_ID = "tagId";
    public static final String ENQUIRY_TAG_MAP_TAG_TYPE = "tagType";
    public static final String ENQUIRY_TAG_MAP_DELETED = "deleted";

    /**
     * Filled by ORMLite when the row is created.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField(columnName = ENQUIRY_TAG_MAP_OBJECT_ID)
    private String objectId;
    @DatabaseField(columnName = ENQUIRY_TAG_MAP_ENQUIRY_ID)
    private String enquiryId;
    @DatabaseField(columnName = ENQUIRY_TAG_MAP_TAG_ID)
    private String tagId;
    @DatabaseField(columnName = ENQUIRY_TAG_MAP_TAG_TYPE)
    private String tagType;
    /**
     * Boxed so the column can hold null. The getter below unboxes it, so it throws
     * NullPointerException while the value is null, for example on a new instance before the
     * setter runs.
     */
    @DatabaseField(columnName = ENQUIRY_TAG_MAP_DELETED)
    private Boolean deleted;

    public String getEnquiryTagMapObjectId() {
        return objectId;
    }

    public void setEnquiryTagMapObjectId(String enquiryTagMapObjectId) {
        this.objectId = enquiryTagMapObjectId;
    }

    public String getEnquiryTagMapEnquiryId() {
        return enquiryId;
    }

    public void setEnquiryTagMapEnquiryId(String enquiryTagMapEnquiryId) {
        this.enquiryId = enquiryTagMapEnquiryId;
    }

    public String getEnquiryTagMapTagId() {
        return tagId;
    }

    public void setEnquiryTagMapTagId(String enquiryTagMapTagId) {
        this.tagId = enquiryTagMapTagId;
    }

    public String getEnquiryTagMapTagType() {
        return tagType;
    }

    public void setEnquiryTagMapTagType(String enquiryTagMapTagType) {
        this.tagType = enquiryTagMapTagType;
    }

    public boolean getEnquiryTagMapDeleted() {
        return deleted;
    }

    public void setEnquiryTagMapDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
