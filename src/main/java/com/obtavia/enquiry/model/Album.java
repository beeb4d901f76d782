/*
 * Holds one album media item, an image or video with its paths, order, type and school, as a row
 * of an ORMLite table. The same object can be passed between Android components through a Parcel,
 * using CREATOR and the Parcel constructor, or by Java serialization. The PARSE_ constants name
 * the Parse class and keys of the matching record, and some of them, such as tags and isDeleted,
 * have no column here. getAvailableImagePath picks the full image or the thumbnail path from
 * isFullSizeImage.
 */
package com.obtavia.enquiry.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable
public class Album implements Serializable, Parcelable{

    /**
     * Stored as an int, so it reads 0 unless set.
     */
    @DatabaseField
    private int order;

    /**
     * Assigned by the database on insert, and null on an object that has not been saved.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String albumId;

    @DatabaseField
    private String imagePath;

    @DatabaseField
    private String thumbnailPath;

    /**
     * Kept apart from imagePath and thumbnailPath; only the Parcel methods and its own accessors
     * read or write it.
     */
    @DatabaseField
    private String localImagePath;

    @DatabaseField
    private String objectId;

    /**
     * Boolean rather than boolean, so an object in memory can hold null, which
     * getAvailableImagePath treats like false.
     */
    @DatabaseField(defaultValue = "false")
    private Boolean isFullSizeImage;

    @DatabaseField
    private String videoPath;

    /**
     * Read and written through getAlbumType and setAlbumType.
     */
    @DatabaseField
    private int type;

    @DatabaseField
    private String schoolId;

    @DatabaseField
    private Date createdAt;



    /**
     * Parse class name and field keys for album records.
     */
    public static final String PARSE_ALBUM = "Album";
    public static final String PARSE_ALBUM_ALBUMID = "albumId";
    public static final String PARSE_ALBUM_IMAGE = "image";
    public static final String PARSE_ALBUM_THUMBNAIL_IMAGE = "thumbnailImage";
    public static final String PARSE_ALBUM_TAGS = "tags";
    public static final String PARSE_ALBUM_ORDER = "order";
    public static final String PARSE_ALBUM_IS_DELETED = "isDeleted";
    public static final String PARSE_ALBUM_VIDEO = "video";
    public static final String PARSE_ALBUM_VIDEO_PATH = "videoPath";
    public static final String PARSE_ALBUM_CREATED_AT = "createdAt";
    public static final String PARSE_ALBUM_TYPE = "type";
    public static final String PARSE_ALBUM_SCHOOL_ID = "schoolId";

    /**
     * ORMLite needs this no-argument constructor to build objects for rows read from the table.
     */
    public Album(){

    }

    public Album(String albumId){
        this.albumId = albumId;
    }

    /**
     * Leaves order at 0 and isFullSizeImage, schoolId and localImagePath at null.
     */
    public Album(String albumId, String objectId, Date createdAt, String imagePath, String thumbnailPath, int type, String videoPath){
        this.albumId = albumId;
        this.imagePath = imagePath;
        this.thumbnailPath = thumbnailPath;
        this.type = type;
        this.videoPath = videoPath;
        this.objectId = objectId;
        this.createdAt = createdAt;
    }

    /**
     * Leaves type at 0, with videoPath and objectId null.
     */
    public Album(String albumId, String imagePath, String thumbnailPath){
        this.albumId = albumId;
        this.imagePath = imagePath;
        this.thumbnailPath = thumbnailPath;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }


    public String getImagePath() {

        return imagePath;
    }

    /**
     * When isFullSizeImage is true the full image path is returned, otherwise (false or never set,
     * as the column's default) the thumbnail path.
     */
    public String getAvailableImagePath(){
        if (Boolean.TRUE.equals(isFullSizeImage)){
            return imagePath;
        }else{
            return getThumbnailPath();
        }
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }


    /**
     * Fields must be read in exactly the order writeToParcel writes them.
     */
    public Album(Parcel in) {
        imagePath = in.readString();
        thumbnailPath = in.readString();
        localImagePath = in.readString();
        objectId = in.readString();
        // readValue with these class loaders restores the boxed values, nulls included.
        isFullSizeImage = (Boolean) in.readValue(Boolean.class.getClassLoader());
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        albumId = in.readString();
        order = in.readInt();
        type = in.readInt();
        videoPath = in.readString();
        schoolId = in.readString();
        // Date goes through writeValue as a Serializable object and is cast back here.
        createdAt = (Date) in.readValue(Date.class.getClassLoader());

        
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this is 0.
        return 0;
    }

    /**
     * id and isFullSizeImage are written as values, so an unsaved album's null id and an unset
     * flag come back null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imagePath);
        dest.writeString(thumbnailPath);
        dest.writeString(localImagePath);
        dest.writeString(objectId);
        dest.writeValue(isFullSizeImage);
        dest.writeValue(id);
        dest.writeString(albumId);
        dest.writeInt(order);
        dest.writeInt(type);
        dest.writeString(videoPath);
        dest.writeString(schoolId);
        dest.writeValue(createdAt);

    }
    /**
     * Android uses this to rebuild an Album from a Parcel and to create typed arrays.
     */
    public static final Parcelable.Creator<Album> CREATOR = new Parcelable.Creator<Album>() {
        public Album createFromParcel(Parcel source) {
            return new Album(source);
        }

        public Album[] newArray(int size) {
            return new Album[size];
        }
    };

    public Boolean getIsFullSizeImage() {
        return isFullSizeImage;
    }

    public void setIsFullSizeImage(Boolean isFullSizeImage) {
        this.isFullSizeImage = isFullSizeImage;
    }

    /**
     * Sets the same type column that the seven-argument constructor fills.
     */
    public void setAlbumType(int type){
        this.type = type;
    }
    public int getAlbumType(){
        return this.type;
    }

    public void setAlbumVideoPath(String videoPath){
        this.videoPath = videoPath;
    }
    public String getAlbumVideoPath(){
        return this.videoPath;
    }

    public void setAlbumLocalImagePath(String localImagePath){
        this.localImagePath = localImagePath;
    }

    public String getAlbumLocalImagePath(){
        return this.localImagePath;
    }

    public String getSchoolId() {
        return schoolId;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
