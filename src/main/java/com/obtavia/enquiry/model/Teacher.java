/*
 * Maps a staff member to a local ORMLite row. Most columns are named by the PARSE_ constants,
 * while tagId, createdAt and updatedAt use their field names. Two array fields are stored as
 * Java-serialized blobs and handed out as fresh List<Object> copies, so the getters never expose
 * the stored arrays. Role is a primitive int exposed through Integer accessors, which box it on
 * read and unbox on write.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Teacher implements Serializable {

    public static final String PARSE_TEACHER = "Teacher";

    public static final String PARSE_TEACHER_ID = "objectId";
    public static final String PARSE_TEACHER_SCHOOL_ID = "SchoolID";
    public static final String PARSE_TEACHER_NAME = "Name";
    public static final String PARSE_TEACHER_EMAIL = "EMail";
    public static final String PARSE_TEACHER_PHONE_NUMBER = "PhoneNumber";
    public static final String PARSE_TEACHER_DELETED = "deleted";
    public static final String PARSE_TEACHER_ROLE = "Role";
    public static final String PARSE_TEACHER_DESIGNATION = "designation";
    public static final String PARSE_TEACHER_INSTITUTE_ID = "instituteId";
    public static final String PARSE_TEACHER_PHOTO = "Photo";
    public static final String PARSE_TEACHER_TAG_ID = "tagId";
    public static final String PARSE_TEACHER_PERMISSIONS = "featurePermissions";
    public static final String PARSE_TEACHER_SCHOOLS = "schools";
    public static final String PARSE_TEACHER_CLASSROOMS = "ClassRooms";


    /**
     * Database-generated key with no accessor here; null until the row is inserted.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField(columnName = PARSE_TEACHER_ID)
    private String objectId;

    @DatabaseField(columnName = PARSE_TEACHER_SCHOOL_ID)
    private String schoolID;

    @DatabaseField(columnName = PARSE_TEACHER_NAME)
    private String Name;

    @DatabaseField(columnName = PARSE_TEACHER_EMAIL)
    private String EMail;

    @DatabaseField(columnName = PARSE_TEACHER_PHONE_NUMBER)
    private String phoneNumber;

    @DatabaseField
    private Date createdAt;

    @DatabaseField
    private Date updatedAt;

    /**
     * Primitive, so a teacher created without calling setRole reads back 0.
     */
    @DatabaseField(columnName = PARSE_TEACHER_ROLE)
    private int Role;

    @DatabaseField(columnName = PARSE_TEACHER_DESIGNATION)
    private String designation;

    @DatabaseField(columnName = PARSE_TEACHER_PHOTO)
    private String Photo;

    @DatabaseField
    private String tagId;

    @DatabaseField(columnName = PARSE_TEACHER_INSTITUTE_ID)
    private String instituteId;

    /**
     * Stored through Java serialization as a single blob column. Existing rows hold serialized
     * Integer[] values, so changing this field's type makes them fail to load as that type.
     */
    @DatabaseField(columnName = PARSE_TEACHER_PERMISSIONS, dataType = DataType.SERIALIZABLE)
    private Integer[] featurePermissions;

    /**
     * Also a serialized blob; the column key "ClassRooms" matches the field's capitalised name.
     */
    @DatabaseField(columnName = PARSE_TEACHER_CLASSROOMS, dataType = DataType.SERIALIZABLE)
    private String[] ClassRooms;

    public String getSchoolID() {
        return schoolID;
    }

    public void setSchoolID(String schoolID) {
        this.schoolID = schoolID;
    }

    public Integer getRole() {
        return Role;
    }

    /**
     * Unboxes its argument into the int field, so passing null throws NullPointerException.
     */
    public void setRole(Integer role) {
        Role = role;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getEmail() {
        return EMail;
    }

    public void setEmail(String email) {
        EMail = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getProfileImageUrl() {
        return Photo;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.Photo = profileImageUrl;
    }

    public String getParseTeacherTagId() {
        return tagId;
    }

    public void setParseTeacherTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getInstituteId() {
        return instituteId;
    }

    public void setInstituteId(String instituteId) {
        this.instituteId = instituteId;
    }

    /**
     * Builds a new list on every call. A null or empty array gives an empty list, never null, and
     * an array {3, 7} gives [3, 7] in the same order. Elements are typed Object, so callers must
     * cast back to Integer, and null entries inside the array are copied through as null.
     */
    public List<Object> getFeaturePermissions() {
        List<Object> featurePermissionsList = new ArrayList<>();
        if (featurePermissions != null && featurePermissions.length > 0) {
            for (Integer permission : featurePermissions) {
                featurePermissionsList.add(permission);
            }
        }
        return featurePermissionsList;
    }

    /**
     * Keeps the caller's array reference, so later writes to that array change what
     * getFeaturePermissions returns.
     */
    public void setFeaturePermissions(Integer[] featurePermissions) {
        this.featurePermissions = featurePermissions;
    }

    /**
     * Follows the same copying rule as getFeaturePermissions: null or empty yields an empty list,
     * and the result never exposes the stored array.
     */
    public List<Object> getClassrooms() {
        List<Object> classRooms = new ArrayList<>();
        if (ClassRooms != null && ClassRooms.length > 0) {
            for (String classRoom : ClassRooms) {
                classRooms.add(classRoom);
            }
        }
        return classRooms;
    }

    public void setClassrooms(String[] classrooms) {
        this.ClassRooms = classrooms;
    }
}
