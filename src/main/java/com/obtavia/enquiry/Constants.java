/*
 * Collects values shared across the app as static constants: image folder names and extension, two
 * sets of Parse credentials and server addresses, Parse class and field names, and tag and option
 * keys. It also holds date and time patterns, update-time key prefixes, role codes and question
 * type codes. ApplicationClass chooses between the dev and prod credential sets through
 * BuildConfig.DEBUG.
 */
package com.obtavia.enquiry;

public class Constants {

    public static final String TRIANGLE_FOLDER = "Triangle";
    public static final String PROFILE_FOLDER = "Triangle Profile";
    /**
     * Starts and ends with a slash, so it can sit between a base directory and a file name ending
     * in IMAGE_EXT without extra separators.
     */
    public static final String IMAGE_PATH = "/Triangle/ENQUIRY/";
    public static final String IMAGE_EXT = ".jpg";

    public static final String PARSE_PROD_APP_ID = "YOUR_PARSE_PROD_APP_ID";
    public static final String PARSE_PROD_CLIENT_KEY = "YOUR_PARSE_PROD_CLIENT_KEY";
    /**
     * Read from the system property enquiry.parse.server once, when the class first loads, else
     * the built-in default host is used; later changes to the property are ignored. The dev URL
     * reads the same property, so one setting redirects both builds.
     */
    public static final String PARSE_PROD_SERVER_URL = System.getProperty("enquiry.parse.server", "https://parseapi.back4app.com/");

    public static final String PARSE_DEV_APP_ID = "YOUR_PARSE_DEV_APP_ID";
    public static final String PARSE_DEV_CLIENT_KEY = "YOUR_PARSE_DEV_CLIENT_KEY";
    public static final String PARSE_DEV_SERVER_URL = System.getProperty("enquiry.parse.server", "https://parseapi.back4app.com/");

    public static final String PARSE_UPDATED_AT = "updatedAt";
    public static final String PARSE_CREATE = "createdAt";
    public static final String PARSE_OBJECT_ID = "objectId";

    public static final String PARSE_TEACHER = "Teacher";
    public static final String PARSE_TEACHER_INSTITUTE_ID = "instituteId";
    public static final String PARSE_PROFILE_PHOTO = "Photo";

    public static final String TAG_ENQUIRY_FOR = "enquiryfor";
    public static final String TAG_VISITOR = "visitor";
    public static final String TAG_SOURCE = "source";
    public static final String TAG_YEAR = "year";

    /**
     * Java date pattern letters: a two-digit day, short month name and four-digit year joined by
     * hyphens, and a 12-hour time with an AM/PM marker.
     */
    public static final String SIMPLE_DATE = "dd-MMM-yyyy";
    public static final String SIMPLE_TIME = "hh:mm a";


    public static final String OPTION_EDIT = "EDIT";
    public static final String OPTION_DELETE = "DELETE";

    public static final String OPTION_MESSAGE = "MESSAGE";
    public static final String OPTION_REMINDER = "REMINDER";
    public static final String OPTION_NOTE = "NOTE";
    public static final String OPTION_ADMISSIONS = "ADMISSIONS";

    public static final String SCHOOL_UPDATED_AT = "schoolUpdatedAt_";
    public static final String CLASSROOM_UPDATED_AT = "classroomUpdatedAt_";
    public static final String PARENTS_UPDATED_AT = "parentsUpdatedAt_";
    public static final String KIDS_UPDATED_AT = "kidsUpdatedAt_";
    public static final String TEACHERS_UPDATED_AT = "teachersUpdatedAt_";

    public static final int PARENTROLE = 0;
    public static final int TEACHERROLE = 1;
    public static final int CENTERHEAD = 2;
    public static final int DIRECTOR = 3;

    /**
     * Question type codes run from 1 to 17 with no gaps, so 0 or any value above 17 matches no
     * type.
     */
    public static final int QUESTION_TEXT_SINGLE_LINE = 1;
    public static final int QUESTION_TEXT_MULTI_LINE = 2;
    public static final int QUESTION_NUMBER = 3;
    public static final int QUESTION_YES_NO_NO_COMMENTS = 4;
    public static final int QUESTION_CHOICE_SINGLE_SELECTION_FROM_LIST = 5;
    public static final int QUESTION_CHOICE_MULTI_SELECTION_FROM_LIST = 6;
    public static final int QUESTION_DATE = 7;
    public static final int QUESTION_RANGE_TIME = 8;
    public static final int QUESTION_GEO_POINT = 9;
    public static final int QUESTION_YES_NO_COMMENT_ON_YES = 10;
    public static final int QUESTION_YES_NO_COMMENT_ON_NO = 11;
    public static final int QUESTION_YES_NO_WITH_COMMENT = 12;
    public static final int QUESTION_EMAIL = 13;
    public static final int QUESTION_PHONE_NUMBER = 14;
    public static final int QUESTION_CHECKBOX = 15;
    public static final int QUESTION_UPLOAD_IMAGE = 16;
    public static final int QUESTION_UPLOAD_DOCUMENT = 17;
}
