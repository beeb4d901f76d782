/*
 * Holds one enquiry as an ORMLite-mapped row. Each row has a locally generated integer key beside
 * a string objectId, plus child, parent and guardian contact fields, admission details, a status,
 * two dates and two string arrays. Most accessors read or write one field, and each column name
 * comes from a public constant at the top. Three getters do more than that: the status getter
 * turns null into 0, the date getter falls back to createdAt, and the lost-reasons getter copies
 * the array into a new list or returns null.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Serializable lets an entry be passed whole through Java serialization. Every field type here
 * (String, Date, Integer, boolean, String[]) is itself serializable.
 */
public class EnquiryEntry implements Serializable, Cloneable {

    //Enquiry
    public static final String ENQUIRY_ENTRY = "Enquiry";
    /**
     * These strings are the real column names used by the annotations below. Renaming a constant
     * renames the stored column, so rows written under the old name would no longer map to the
     * field.
     */
    public static final String ENQUIRY_ENTRY_OBJECT_ID = "objectId";
    public static final String ENQUIRY_ENTRY_KID_NAME = "kidName";
    public static final String ENQUIRY_ENTRY_DOB = "dateOfBirth";
    public static final String ENQUIRY_ENTRY_GENDER = "kidGender";
    public static final String ENQUIRY_ENTRY_FATHER_NAME = "fatherName";
    public static final String ENQUIRY_ENTRY_FATHER_MOBILE = "fatherMobile";
    public static final String ENQUIRY_ENTRY_FATHER_EMAIL = "fatherEmail";
    public static final String ENQUIRY_ENTRY_MOTHER_NAME = "motherName";
    public static final String ENQUIRY_ENTRY_MOTHER_MOBILE = "motherMobile";
    public static final String ENQUIRY_ENTRY_MOTHER_EMAIL = "motherEmail";
    public static final String ENQUIRY_ENTRY_GUARDIAN_NAME = "guardianName";
    public static final String ENQUIRY_ENTRY_GUARDIAN_MOBILE = "guardianMobile";
    public static final String ENQUIRY_ENTRY_GUARDIAN_EMAIL = "guardianEmail";
    public static final String ENQUIRY_ENTRY_SOURCE = "source";
    public static final String ENQUIRY_ENTRY_PRIMARY_SOURCE = "enquirySource";
    public static final String ENQUIRY_ENTRY_ADMISSION_YEAR = "year";
    public static final String ENQUIRY_ENTRY_ADMISSION_FOR = "kidClassName";
    public static final String ENQUIRY_ENTRY_FOR = "enquiryFor";
    public static final String ENQUIRY_ENTRY_ADDITIONAL_NOTE = "additionalNote";
    public static final String ENQUIRY_ENTRY_APP = "appReference";
    public static final String ENQUIRY_ENTRY_SCHOOL_ID = "schoolId";
    public static final String ENQUIRY_ENTRY_DELETED_BY = "deletedBy";
    public static final String ENQUIRY_ENTRY_IS_DELETED = "isDeleted";
    public static final String ENQUIRY_ENTRY_STATUS = "status";
    public static final String ENQUIRY_ENTRY_CREATED_BY = "createdBy";
    public static final String ENQUIRY_ENTRY_LOST_REASONS = "lostReasons";
    public static final String ENQUIRY_ENTRY_CREATED_AT = "createdAt";
    public static final String ENQUIRY_ENTRY_DATE = "enquiryDate";
    public static final String ENQUIRY_ENTRY_FAMILY_ID = "familyId";
    public static final String ENQUIRY_ENTRY_ASSIGNED_TO = "assignedTo";
    public static final String ENQUIRY_ENTRY_ASSIGNED_BY = "assignedBy";
    /**
     * ORMLite assigns this key when the row is first created, so it stays null on a new instance
     * until then. objectId is a separate string column that only a setter fills and that is never
     * generated here.
     */
    @DatabaseField(generatedId = true)
    private
    Integer id;
    @DatabaseField(columnName = ENQUIRY_ENTRY_OBJECT_ID)
    private String objectId;
    @DatabaseField(columnName = ENQUIRY_ENTRY_KID_NAME)
    private String kidName;
    /**
     * Stored in the dateOfBirth column and reached only through the Dob getter and setter.
     */
    @DatabaseField(columnName = ENQUIRY_ENTRY_DOB)
    private Date dateOfBarth;
    @DatabaseField(columnName = ENQUIRY_ENTRY_GENDER)
    private String kidGender;
    @DatabaseField(columnName = ENQUIRY_ENTRY_FATHER_NAME)
    private String fatherName;
    @DatabaseField(columnName = ENQUIRY_ENTRY_FATHER_MOBILE)
    private String fatherMobile;
    @DatabaseField(columnName = ENQUIRY_ENTRY_FATHER_EMAIL)
    private String fatherEmail;
    @DatabaseField(columnName = ENQUIRY_ENTRY_MOTHER_NAME)
    private String motherName;
    @DatabaseField(columnName = ENQUIRY_ENTRY_MOTHER_MOBILE)
    private String motherMobile;
    @DatabaseField(columnName = ENQUIRY_ENTRY_MOTHER_EMAIL)
    private String motherEmail;
    @DatabaseField(columnName = ENQUIRY_ENTRY_GUARDIAN_NAME)
    private String guardianName;
    @DatabaseField(columnName = ENQUIRY_ENTRY_GUARDIAN_MOBILE)
    private String guardianMobile;
    @DatabaseField(columnName = ENQUIRY_ENTRY_GUARDIAN_EMAIL)
    private String guardianEmail;
    @DatabaseField(columnName = ENQUIRY_ENTRY_SOURCE)
    private String source;
    @DatabaseField(columnName = ENQUIRY_ENTRY_ADMISSION_YEAR)
    private String year;
    /**
     * Backed by the kidClassName column and exposed through the AdmissionFor accessors, so the
     * field name, column name and method name all differ.
     */
    @DatabaseField(columnName = ENQUIRY_ENTRY_ADMISSION_FOR)
    private String className;
    @DatabaseField(columnName = ENQUIRY_ENTRY_SCHOOL_ID)
    private String schoolId;
    @DatabaseField(columnName = ENQUIRY_ENTRY_ADDITIONAL_NOTE)
    private String additionalNote;
    /**
     * No columnName is given, so ORMLite names the column after the field, appReference, which
     * matches ENQUIRY_ENTRY_APP. The default of false goes into the table definition.
     */
    @DatabaseField(defaultValue = "false")
    private boolean appReference;
    /**
     * Kept as Integer so the column can hold null; the int getter reads null as 0, the status a
     * missing Parse status is stored as.
     */
    @DatabaseField(columnName = ENQUIRY_ENTRY_STATUS)
    private Integer status;
    @DatabaseField(columnName = ENQUIRY_ENTRY_CREATED_AT)
    private Date createdAt;
    /**
     * May be null. The date getter then reports createdAt instead, so callers see a date whenever
     * either field is set.
     */
    @DatabaseField(columnName = ENQUIRY_ENTRY_DATE)
    private Date enquiryDate;
    /**
     * SERIALIZABLE stores the whole array as one serialized blob in a single column, so individual
     * elements cannot be matched in a database query. A null array is stored as null.
     */
    @DatabaseField(columnName = ENQUIRY_ENTRY_FOR, dataType = DataType.SERIALIZABLE)
    private String[] enquiryFor;
    @DatabaseField(columnName = ENQUIRY_ENTRY_FAMILY_ID)
    private String familyId;
    @DatabaseField(columnName = ENQUIRY_ENTRY_LOST_REASONS, dataType = DataType.SERIALIZABLE)
    private String[] lostReasons;
    @DatabaseField(columnName = ENQUIRY_ENTRY_ASSIGNED_TO)
    private String assignedTo;
    @DatabaseField(columnName = ENQUIRY_ENTRY_ASSIGNED_BY)
    private String assignedBy;

    /**
     * ORMLite needs a no-argument constructor to build an instance for each row it reads before
     * filling the fields.
     */
    public EnquiryEntry() {

    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEnquiryEntryObjectId() {
        return objectId;
    }

    public void setEnquiryEntryObjectId(String enquiryEntryObjectId) {
        this.objectId = enquiryEntryObjectId;
    }

    public Date getEnquiryEntryCreatedAt() {
        return createdAt;
    }

    public void setEnquiryEntryCreatedAt(Date enquiryEntryCreatedAt) {
        this.createdAt = enquiryEntryCreatedAt;
    }

    public String getEnquiryEntryKidName() {
        return kidName;
    }

    public void setEnquiryEntryKidName(String enquiryEntryKidName) {
        this.kidName = enquiryEntryKidName;
    }

    public Date getEnquiryEntryDob() {
        return dateOfBarth;
    }

    public void setEnquiryEntryDob(Date enquiryEntryDob) {
        this.dateOfBarth = enquiryEntryDob;
    }

    public String getEnquiryEntryGender() {
        return kidGender;
    }

    public void setEnquiryEntryGender(String enquiryEntryGender) {
        this.kidGender = enquiryEntryGender;
    }

    public String getEnquiryEntryFatherName() {
        return fatherName;
    }

    public void setEnquiryEntryFatherName(String enquiryEntryFatherName) {
        this.fatherName = enquiryEntryFatherName;
    }

    public String getEnquiryEntryFatherMobile() {
        return fatherMobile;
    }

    public void setEnquiryEntryFatherMobile(String enquiryEntryFatherMobile) {
        this.fatherMobile = enquiryEntryFatherMobile;
    }

    public String getEnquiryEntryFatherEmail() {
        return fatherEmail;
    }

    public void setEnquiryEntryFatherEmail(String enquiryEntryFatherEmail) {
        this.fatherEmail = enquiryEntryFatherEmail;
    }

    public String getEnquiryEntryMotherName() {
        return motherName;
    }

    public void setEnquiryEntryMotherName(String enquiryEntryMotherName) {
        this.motherName = enquiryEntryMotherName;
    }

    public String getEnquiryEntryMotherMobile() {
        return motherMobile;
    }

    public void setEnquiryEntryMotherMobile(String enquiryEntryMotherMobile) {
        this.motherMobile = enquiryEntryMotherMobile;
    }

    public String getEnquiryEntryMotherEmail() {
        return motherEmail;
    }

    public void setEnquiryEntryMotherEmail(String enquiryEntryMotherEmail) {
        this.motherEmail = enquiryEntryMotherEmail;
    }

    public String getEnquiryEntryGuardianName() {
        return guardianName;
    }

    public void setEnquiryEntryGuardianName(String enquiryEntryGuardianName) {
        this.guardianName = enquiryEntryGuardianName;
    }

    public String getEnquiryEntryGuardianMobile() {
        return guardianMobile;
    }

    public void setEnquiryEntryGuardianMobile(String enquiryEntryGuardianMobile) {
        this.guardianMobile = enquiryEntryGuardianMobile;
    }

    public String getEnquiryEntryGuardianEmail() {
        return guardianEmail;
    }

    public void setEnquiryEntryGuardianEmail(String enquiryEntryGuardianEmail) {
        this.guardianEmail = enquiryEntryGuardianEmail;
    }

    public String getEnquiryEntrySource() {
        return source;
    }

    public void setEnquiryEntrySource(String enquiryEntrySource) {
        this.source = enquiryEntrySource;
    }

    public String getEnquiryEntryAdmissionYear() {
        return year;
    }

    public void setEnquiryEntryAdmissionYear(String enquiryEntryAdmissionYear) {
        this.year = enquiryEntryAdmissionYear;
    }

    public String getEnquiryEntryAdmissionFor() {
        return className;
    }

    public void setEnquiryEntryAdmissionFor(String enquiryEntryAdmissionFor) {
        this.className = enquiryEntryAdmissionFor;
    }

    public String getEnquiryEntrySchoolId() {
        return schoolId;
    }

    public void setEnquiryEntrySchoolId(String enquiryEntrySchoolId) {
        this.schoolId = enquiryEntrySchoolId;
    }

    public String getEnquiryEntryAdditionalNote() {
        return additionalNote;
    }

    public void setEnquiryEntryAdditionalNote(String enquiryEntryAdditionalNote) {
        this.additionalNote = enquiryEntryAdditionalNote;
    }

    public boolean getEnquiryIsApp() {
        return appReference;
    }

    public void setEnquiryIsApp(boolean isApp) {
        this.appReference = isApp;
    }

    public int getEnquiryEntryStatus() {
        return status != null ? status : 0;
    }

    /**
     * The int is boxed on the way in, so once this is called the field can no longer be null. Only
     * a row read with an empty status column reaches the null-to-0 path.
     */
    public void setEnquiryEntryStatus(int enquiryEntryStatus) {
        this.status = enquiryEntryStatus;
    }

    /**
     * Prefers the explicit enquiry date and falls back to the creation time. For example, with
     * enquiryDate null and createdAt set to some date, that creation date is returned. With both
     * null the result is null. The setter below writes only enquiryDate and never touches
     * createdAt.
     */
    public Date getEnquiryEntryDate() {
        if (enquiryDate != null) {
            return enquiryDate;
        }
        return createdAt;
    }

    public void setEnquiryEntryDate(Date enquiryEntryDate) {
        this.enquiryDate = enquiryEntryDate;
    }

    /**
     * Returns the stored array itself, not a copy, so writes into it change this entry. The setter
     * likewise keeps the caller's array by reference.
     */
    public String[] getEnquiryFor() {
        return enquiryFor;
    }

    public void setEnquiryEntryFor(String[] enquiryFor) {
        this.enquiryFor = enquiryFor;
    }

    public String getFamilyId() {
        return familyId;
    }

    public void setFamilyId(String familyId) {
        this.familyId = familyId;
    }

    /**
     * Copies the array into a fresh ArrayList, so editing the returned list leaves the field
     * unchanged. A null array and an empty array both give null, never an empty list. For example,
     * {"fees", "distance"} gives a two-element list, while {} gives null.
     */
    public List<String> getLostReasons() {
        if (lostReasons != null && lostReasons.length > 0) {
            List<String> reasons = new ArrayList<>();
            Collections.addAll(reasons, lostReasons);
            return reasons;
        } else {
            return null;
        }
    }

    /**
     * Keeps the caller's array by reference. Later edits to that array show up in the next
     * getLostReasons call.
     */
    public void setLostReasons(String[] lostReasons) {
        this.lostReasons = lostReasons;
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
}
