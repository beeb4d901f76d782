/*
 * Maps a school record to a local ORMLite table where every annotated field uses its own field
 * name as the column, since none sets columnName. The PARSE_ constants therefore do not name those
 * columns, and several are spelled differently from the matching fields. Accessors are plain reads
 * and writes, a few under different names than their fields, such as getBranchId for schoolId and
 * getParseSchoolYoutubeUrl for videoUrl.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

public class School implements Serializable {

    public static final String PARSE_SCHOOL = "School";

    /**
     * These keys, like Address and EMail below, differ in spelling from the schoolId, name,
     * address and email columns, so queries on the local table must use the field names instead.
     */
    public static final String PARSE_SCHOOL_ID = "SchoolID";
    public static final String PARSE_SCHOOL_NAME = "Name";

    public static final String PARSE_SCHOOL_ADDRESS = "Address";
    public static final String PARSE_SCHOOL_EMAIL = "EMail";
    public static final String PARSE_SCHOOL_DELETED = "deleted";
    public static final String PARSE_FRANCHISE_ID = "franchiseId";
    public static final String PARSE_INSTITUTE_ID = "instituteId";
    public static final String PARSE_COUNTRY_CODE = "countryCode";
    public static final String PARSE_ENQUIRY_UPDATED_TIME = "lastEnquiryUpdatedTime";
    public static final String PARSE_SCHOOL_YOUTUBE_URL = "videoUrl";
    public static final String PARSE_SCHOOL_ENQUIRY_ALBUM_ID = "enquiryAlbumId";

    /**
     * "logo" does not match the logoUrl column, and imageLogoBytes holds raw image data separately
     * from that URL.
     */
    public static final String PARSE_SCHOOL_LOGO = "logo";

    public static final String PARSE_SCHOOL_ABOUT_US_IMG = "aboutUsImg";

    /**
     * Fixed version id, so recompiling the class alone does not make previously serialized School
     * objects unreadable.
     */
    private static final long serialVersionUID = 6350209527574299294L;

    /**
     * Database-generated key, null until the row is inserted; setId can overwrite it.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String schoolId;

    @DatabaseField
    private String address;

    @DatabaseField
    private String name;

    @DatabaseField
    private String email;

    @DatabaseField
    private String phoneNumber;

    @DatabaseField
    private Date createdAt;

    @DatabaseField
    private Date updatedAt;

    @DatabaseField
    private String countryCode;

    @DatabaseField
    private String aboutUsImg;

    @DatabaseField
    private String logoUrl;

    @DatabaseField
    private String videoUrl;

    /**
     * Stored as a raw blob column. The getter and setter pass the same array reference in and out,
     * so changing the array after setting it also changes the stored object.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    byte[] imageLogoBytes;

    @DatabaseField
    private String enquiryAlbumId;

    @DatabaseField
    private Date lastEnquiryUpdatedTime;

    @DatabaseField
    private String instituteId;

    @DatabaseField
    private String localVideoPath;

    @DatabaseField
    private String franchiseId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getBranchId() {
        return schoolId;
    }

    public void setBranchId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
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

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getAboutUsImg() {
        return aboutUsImg;
    }

    public void setAboutUsImg(String aboutUsImg) {
        this.aboutUsImg = aboutUsImg;
    }

    /**
     * Reads videoUrl; localVideoPath is a separate column with no accessor in this class.
     */
    public String getParseSchoolYoutubeUrl() {
        return videoUrl;
    }

    public void setParseSchoolYoutubeUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public byte[] getLogoImage() {
        return imageLogoBytes;
    }

    /**
     * Keeps the caller's array without copying it; passing null clears the stored logo.
     */
    public void setLogoImage(byte[] imageLogoBytes) {
        this.imageLogoBytes = imageLogoBytes;
    }

    public Date getLastEnquiryUpdatedTime() {
        return lastEnquiryUpdatedTime;
    }

    public void setLastEnquiryUpdatedTime(Date lastEnquiryUpdatedTime) {
        this.lastEnquiryUpdatedTime = lastEnquiryUpdatedTime;
    }

    public String getInstituteId() {
        return instituteId;
    }

    public void setInstituteId(String instituteId) {
        this.instituteId = instituteId;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getEnquiryAlbumId() {
        return enquiryAlbumId;
    }

    public void setEnquiryAlbumId(String enquiryAlbumId) {
        this.enquiryAlbumId = enquiryAlbumId;
    }

    public String getFranchiseId() {
        return franchiseId;
    }

    public void setFranchiseId(String franchiseId) {
        this.franchiseId = franchiseId;
    }
}
