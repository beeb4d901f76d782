/*
 * Mirrors records from a Parse backend into local SQLite tables through ORMLite DAOs, and answers
 * local queries over those tables, through static methods that share one DatabaseHelper. Most sync
 * paths follow one sequence. A ParseUtil fetch yields ParseObjects, and each object's local row is
 * looked up by its "objectId" column. Its fields are copied onto that row or onto a new one, and
 * the row is then created, updated or deleted according to a deletion flag. Full fetches of
 * enquiries and tags also prune local rows whose ids the server no longer returned.
 * updateDatabaseHelper has to run before the table methods, since most of them dereference the
 * shared helper directly.
 */
package com.obtavia.enquiry.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.obtavia.enquiry.data.DatabaseHelper;
import com.obtavia.enquiry.model.Album;
import com.obtavia.enquiry.model.EnquiryEntry;
import com.obtavia.enquiry.model.EnquiryFollowupLog;
import com.obtavia.enquiry.model.EnquiryForTagMap;
import com.obtavia.enquiry.model.EnquiryNotes;
import com.obtavia.enquiry.model.EnquiryQuestions;
import com.obtavia.enquiry.model.EnquiryReminder;
import com.obtavia.enquiry.model.SMSMessages;
import com.obtavia.enquiry.model.School;
import com.obtavia.enquiry.model.Tags;
import com.obtavia.enquiry.model.Teacher;
import com.obtavia.enquiry.model.Template;
import com.obtavia.enquiry.model.Visitor;
import com.parse.GetDataCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DBUtil
{
    /**
     * The helper that every table method reads its DAOs from. It stays null until
     * updateDatabaseHelper runs, and most methods use it without a null check, so calling them
     * earlier throws NullPointerException.
     */
    public static DatabaseHelper databaseHelper;
    public static List<String> unknowUsers = new ArrayList<String>();

    /**
     * Assigns the helper only while none is held, so repeated calls keep the first instance and
     * ignore any later context.
     */
    public static void updateDatabaseHelper(Context context)
    {
        if (databaseHelper == null)
        {
            databaseHelper = DatabaseHelper.getHelper(context);
        }
    }

    public static void dropAllAndCreateTable()
    {
        databaseHelper.dropAllTables();
    }
    public static void clearTable()
    {
        databaseHelper.clearTable();
    }

    /**
     * Returns the first School whose "schoolId" column equals the given id, or null when the DAO
     * is missing or nothing matches. deleteSchoolForGivenId, the enquiry sync and the logo
     * download all branch on that null.
     */
    public static School getSchoolFromDB(String objectId) throws SQLException
    {
        Dao<School, Integer> schoolIntegerDao = databaseHelper.getBranchDao();
        List<School> branchList = new ArrayList<School>();
        if (schoolIntegerDao != null)
        {
            branchList = schoolIntegerDao.queryForEq("schoolId", objectId);
        }
        if(branchList != null && branchList.size() > 0)
        {
            return branchList.get(0);
        }
        return null;

    }
    /**
     * Returns every School row with no filter; unlike most lookups here, an empty table yields the
     * DAO's empty list rather than null.
     */
    public static List<School> getSchools() throws SQLException
    {
        Dao<School,Integer> schoolDao=databaseHelper.getBranchDao();
        return schoolDao.queryForAll();
    }
    /**
     * Without a ParseObject, the given School is saved as it is. Otherwise FormSchoolObject copies
     * the Parse fields onto that same School and returns it, so branch and school are one instance
     * and the returned value carries the copied fields.
     */
    public static School updateSchool(School school,ParseObject parseSchool)throws SQLException
    {
       if(parseSchool==null&&school!=null)
       {
           databaseHelper.getBranchDao().update(school);
       }
       else
       {
           School branch = FormSchoolObject(school,parseSchool);
           databaseHelper.getBranchDao().update(branch);
       }
       return school;
    }
    /**
     * Builds a fresh School from the Parse object and inserts it through createIfNotExists, which
     * first looks the row up by its id and returns the existing row instead of inserting when one
     * is found.
     */
    public static School insertSchool(ParseObject parseSchool)throws SQLException
    {
       School branch = FormSchoolObject(new School(),parseSchool);
       return databaseHelper.getBranchDao().createIfNotExists(branch);
    }
    public static void deleteSchool(School branch)throws SQLException
    {
        databaseHelper.getBranchDao().delete(branch);
    }

    public static void updateSchool(School school) throws SQLException {
        databaseHelper.getBranchDao().update(school);
    }

    /**
     * Removes the local School found by getSchoolFromDB; an id with no local row is a no-op.
     */
    public static void deleteSchoolForGivenId(String branchId) throws SQLException
    {
        School school = getSchoolFromDB(branchId);
        if(school != null)
        {
            deleteSchool(school);
        }
    }



    /**
     * Reloads the School's columns from its stored row in place, so unsaved changes on the object
     * are discarded.
     */
    public static void refreshSchool(School school) throws SQLException {
        databaseHelper.getBranchDao().refresh(school);
    }

    /**
     * Copies Parse fields onto the given School and returns the same instance. Optional fields are
     * copied only when the Parse value is non-null, so a field that is absent on the server leaves
     * the old local value in place. The branch id and both timestamps are overwritten on every
     * call.
     */
    private static School FormSchoolObject(School school, ParseObject parseSchool) {
        school.setBranchId(parseSchool.getObjectId());
        if(parseSchool.get("EMail")!=null)
            school.setEmail(parseSchool.getString("EMail"));
        if(parseSchool.get("Address")!=null)
            school.setAddress(parseSchool.getString("Address"));
        if(parseSchool.get("Name")!=null)
            school.setName(parseSchool.getString("Name"));
        if(parseSchool.get("countryCode")!=null)
            school.setCountryCode(parseSchool.getString("countryCode"));
        // Only the URL of the Parse file is stored, not its bytes.
        if(parseSchool.get("aboutUsImg")!=null)
            school.setAboutUsImg(parseSchool.getParseFile("aboutUsImg").getUrl());
        if(parseSchool.get("videoUrl")!=null)
            school.setParseSchoolYoutubeUrl(parseSchool.getString("videoUrl"));
        if(parseSchool.get("enquiryAlbumId")!=null)
            school.setEnquiryAlbumId(parseSchool.getString("enquiryAlbumId"));
        if(parseSchool.get("franchiseId")!=null)
            school.setFranchiseId(parseSchool.getString("franchiseId"));
        if(parseSchool.get("instituteId")!=null)
            school.setInstituteId(parseSchool.getString("instituteId"));
        school.setCreatedAt(parseSchool.getCreatedAt());
        school.setUpdatedAt(parseSchool.getUpdatedAt());

        return school;
    }

    /**
     * Encodes the bitmap into memory as PNG; PNG is lossless, so Android ignores the quality
     * argument of 0 and no detail is dropped.
     */
    public static byte[] getBitmapAsByteArray(Bitmap bitmap)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG,0,outputStream);
        return outputStream.toByteArray();
    }
    /**
     * Syncs one school's non-deleted enquiries from Parse into the local table. It then syncs the
     * tag links of the enquiries it stored. A Parse or SQL error from the fetch or the school
     * lookup is printed and ends the sync with nothing written.
     */
    public static void getEnquiryEntryFromParseAndAddInSQl(String schoolId)
    {
        List<ParseObject> parseObjects = null;
        List<String> objectIds = new ArrayList<>();
        try
        {

            School school = getSchoolFromDB(schoolId);
            // Example: a stored school with a last-sync time takes the incremental path; a school
            // missing locally or with a null time takes the full path, and only the full path
            // prunes.
            boolean isFullFetch = school == null || school.getLastEnquiryUpdatedTime() == null;
            if(!isFullFetch)
            {
                // Incremental fetch: the same school and isDeleted filters, plus an updatedAt
                // condition against the stored time.
                parseObjects = ParseUtil.getParseObjects("Enquiry", "schoolId", schoolId, "updatedAt", school.getLastEnquiryUpdatedTime(),"isDeleted",false);
            }
            else
            {
                // Full fetch: every non-deleted enquiry of the school.
                parseObjects = ParseUtil.getParseObjects("Enquiry", "schoolId", schoolId,"isDeleted",false);
            }

            if(school != null)
            {
                // The new time is taken after the fetch has returned, and it is set on the School
                // object loaded above.
                school.setLastEnquiryUpdatedTime(new Date());
            }

            if(parseObjects != null && parseObjects.size() > 0 && databaseHelper != null)
            {
                for(ParseObject event : parseObjects)
                {
                    try
                    {
                        createEnquiryEntryFromParse(event);
                        objectIds.add(event.getObjectId());
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // Pruning runs only when at least one id was collected by a full fetch. An empty,
                // failed or since-the-stored-time fetch never clears the local enquiries of the
                // school.
                if(objectIds.size() > 0)
                {
                    if(isFullFetch)
                        RemoveDeletedEnquiry(objectIds,schoolId);
                    // Tag links are requested only for the ids collected in this pass, so an
                    // incremental sync refreshes only the tags of enquiries changed since the
                    // stored time.
                    getEnquiryForTagMapFromParseAndAddInSQl(objectIds);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * Deletes each local enquiry of the school whose object id is missing from the list just
     * fetched. Example: local rows A, B and C with a fetch that returned A and C delete B.
     * List.contains makes the cost grow with local rows times fetched ids.
     */
    private static void RemoveDeletedEnquiry(List<String> objectIds,String schoolId) {
        try {
            // This lookup returns null rather than an empty list when the school has no local
            // enquiries, hence the null check.
            List<EnquiryEntry> enquiryEntryList = getEnquiryEntryForGivenSchoolId(schoolId);
            if (enquiryEntryList != null) {
                for (EnquiryEntry enquiryEntry : enquiryEntryList) {
                    if(!objectIds.contains(enquiryEntry.getEnquiryEntryObjectId()))
                    {
                        deleteEnquiryEntry(enquiryEntry);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
    /**
     * Upserts one enquiry. It looks the row up by "objectId", creates a fresh EnquiryEntry when
     * none is found, and overwrites the scalar fields from Parse. Any exception is printed, and
     * the possibly half-filled entry, or null if the lookup itself failed, is still returned. A
     * non-null result therefore does not prove the row was stored.
     */
    public static EnquiryEntry createEnquiryEntryFromParse(ParseObject enquiryEntryObject) {
        EnquiryEntry enquiryEntry = null;
        try {
            enquiryEntry = getEnquiryEntryFromDB("objectId", enquiryEntryObject.getObjectId());
            boolean isNew = false;
            if(enquiryEntry == null)
            {
                enquiryEntry = new EnquiryEntry();
                isNew = true;
            }

            enquiryEntry.setEnquiryEntryObjectId(enquiryEntryObject.getObjectId());
            enquiryEntry.setEnquiryEntryCreatedAt(enquiryEntryObject.getCreatedAt());
            enquiryEntry.setEnquiryEntrySchoolId(enquiryEntryObject.getString("schoolId"));
            enquiryEntry.setEnquiryEntryKidName(enquiryEntryObject.getString("kidName"));
            enquiryEntry.setEnquiryEntryDob(enquiryEntryObject.getDate("dateOfBirth"));
            enquiryEntry.setEnquiryEntryGender(enquiryEntryObject.getString("kidGender"));
            enquiryEntry.setEnquiryEntryFatherName(enquiryEntryObject.getString("fatherName"));
            enquiryEntry.setEnquiryEntryFatherMobile(enquiryEntryObject.getString("fatherMobile"));
            enquiryEntry.setEnquiryEntryFatherEmail(enquiryEntryObject.getString("fatherEmail"));
            enquiryEntry.setEnquiryEntryMotherName(enquiryEntryObject.getString("motherName"));
            enquiryEntry.setEnquiryEntryMotherMobile(enquiryEntryObject.getString("motherMobile"));
            enquiryEntry.setEnquiryEntryMotherEmail(enquiryEntryObject.getString("motherEmail"));
            enquiryEntry.setEnquiryEntryGuardianName(enquiryEntryObject.getString("guardianName"));
            enquiryEntry.setEnquiryEntryGuardianEmail(enquiryEntryObject.getString("guardianEmail"));
            enquiryEntry.setEnquiryEntryGuardianMobile(enquiryEntryObject.getString("guardianMobile"));
            enquiryEntry.setEnquiryEntryAdmissionFor(enquiryEntryObject.getString("kidClassName"));
            enquiryEntry.setEnquiryEntryAdmissionYear(enquiryEntryObject.getString("year"));
            enquiryEntry.setEnquiryEntrySource(enquiryEntryObject.getString("source"));
            enquiryEntry.setEnquiryEntryAdditionalNote(enquiryEntryObject.getString("additionalNote"));
            // A missing status is stored as 0.
            if(enquiryEntryObject.get("status")!=null)
                enquiryEntry.setEnquiryEntryStatus(enquiryEntryObject.getInt("status"));
            else
                enquiryEntry.setEnquiryEntryStatus(0);

            // Without an explicit enquiry date, the Parse creation time is used as the enquiry
            // date.
            if(enquiryEntryObject.get("enquiryDate")!=null)
            {
                enquiryEntry.setEnquiryEntryDate(enquiryEntryObject.getDate("enquiryDate"));
            }
            else
            {
                enquiryEntry.setEnquiryEntryDate(enquiryEntryObject.getCreatedAt());
            }

            // The list is copied into a String array only when present; when it is absent, an
            // existing row keeps its previous array.
            if(enquiryEntryObject.get("enquiryFor")!=null)
            {
                List<String> selectedEnquiryFor=enquiryEntryObject.getList("enquiryFor");
                String[] enquiryFor=new String[selectedEnquiryFor.size()];
                for(int i=0;i<selectedEnquiryFor.size();i++)
                {
                    enquiryFor[i]=selectedEnquiryFor.get(i);
                }
                enquiryEntry.setEnquiryEntryFor(enquiryFor);
            }
            // Guarded on its own, so an unreadable appReference leaves only that field unchanged
            // and does not abort the upsert.
            try {
                enquiryEntry.setEnquiryIsApp(enquiryEntryObject.getBoolean("appReference"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            enquiryEntry.setFamilyId(enquiryEntryObject.getString("familyId"));
            // Same copy pattern as enquiryFor: when the server has no lost reasons, an existing
            // row keeps the stored ones.
            if(enquiryEntryObject.get("lostReasons")!=null)
            {
                List<String> selectedLostReasons=enquiryEntryObject.getList("lostReasons");
                String[] lostReasons=new String[selectedLostReasons.size()];
                for(int i=0;i<selectedLostReasons.size();i++)
                {
                    lostReasons[i]=selectedLostReasons.get(i);
                }
                enquiryEntry.setLostReasons(lostReasons);
            }
            enquiryEntry.setAssignedTo(enquiryEntryObject.getString("assignedTo"));
            enquiryEntry.setAssignedBy(enquiryEntryObject.getString("assignedBy"));

            // Deleted on the server: an existing row is removed and a new one is never inserted,
            // yet the entry is still returned to the caller.
            if(enquiryEntryObject.get("isDeleted")!=null&&enquiryEntryObject.getBoolean("isDeleted"))
            {
                if(!isNew)
                {
                    deleteEnquiryEntry(enquiryEntry);
                }
            }
            else
            {
                if(isNew)
                {
                    createEnquiryEntry(enquiryEntry);
                }
                else
                {
                    updateEnquiryEntry(enquiryEntry);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return enquiryEntry;
    }

    /**
     * Returns the first enquiry whose column equals the string value, or null.
     */
    public static EnquiryEntry getEnquiryEntryFromDB(String entryKey, String key) throws SQLException {
        Dao<EnquiryEntry, Integer> dao = databaseHelper.getEnquiryEntryDao();
        List<EnquiryEntry> objectList = dao.queryForEq(entryKey, key);
        if (objectList != null && objectList.size() > 0) {
            return objectList.get(0);
        }
        return null;
    }
    /**
     * Same lookup for integer columns such as a local numeric key.
     */
    public static EnquiryEntry getEnquiryEntryFromDB(String entryKey, int key) throws SQLException {
        Dao<EnquiryEntry, Integer> dao = databaseHelper.getEnquiryEntryDao();
        List<EnquiryEntry> objectList = dao.queryForEq(entryKey, key);
        if (objectList != null && objectList.size() > 0) {
            return objectList.get(0);
        }
        return null;
    }

    /**
     * Insert errors are caught here without being printed, so callers see neither an exception nor
     * a message.
     */
    public static void createEnquiryEntry(EnquiryEntry enquiryEntry) throws SQLException {
        try {
            Dao<EnquiryEntry, Integer> dao = databaseHelper.getEnquiryEntryDao();
            dao.create(enquiryEntry);
        } catch (SQLException e) {
        }
    }

    /**
     * Errors are printed and absorbed, so the declared SQLException never reaches callers; the
     * delete below behaves the same way.
     */
    public static void updateEnquiryEntry(EnquiryEntry enquiryEntry) throws SQLException {
        try {
            Dao<EnquiryEntry, Integer> dao = databaseHelper.getEnquiryEntryDao();
            dao.update(enquiryEntry);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }
    public static void deleteEnquiryEntry(EnquiryEntry enquiryEntry) throws SQLException {
        try {
            Dao<EnquiryEntry, Integer> dao = databaseHelper.getEnquiryEntryDao();
            dao.delete(enquiryEntry);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }
    /**
     * Queries the "SchoolID" column and returns null, not an empty list, when the school has no
     * rows.
     */
    public static List<EnquiryEntry> getEnquiryEntryForGivenSchoolId(String schoolId) throws SQLException {
        Dao<EnquiryEntry, Integer> dao = databaseHelper.getEnquiryEntryDao();
        List<EnquiryEntry> enquiryEntryList = dao.queryForEq("SchoolID",schoolId);
        if(enquiryEntryList != null && enquiryEntryList.size() > 0)
        {
            return enquiryEntryList;
        }
        return null;
    }
    /**
     * Fetches every template of a user from Parse and upserts each one through
     * createTemplateFromParse. Nothing local is pruned, so a template removed on the server
     * without an isDeleted flag stays on the device.
     */
    public static void getEnquiryTemplateFromParseAndAddInSQl(String userId) {
        List<ParseObject> parseObjects = null;
        try {
            parseObjects = ParseUtil.getParseObjects("Template", "userId", userId);
            if (parseObjects != null && parseObjects.size() > 0 && databaseHelper != null) {
                for (ParseObject event : parseObjects) {
                    try {
                        createTemplateFromParse(event);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same upsert pattern as enquiries, with the text read from the "templateSting" key. Unlike
     * the enquiry path, a deleted template goes to deleteTemplate whether or not a local row
     * existed.
     */
    public static Template createTemplateFromParse(ParseObject templateObject) {
        Template template = null;
        try {
            template = getTemplateFromDB("objectId", templateObject.getObjectId());
            boolean isNew = false;
            if (template == null) {
                template = new Template();
                isNew = true;
            }
            template.setCreatedAt(templateObject.getCreatedAt());
            template.setTemplateObjectId(templateObject.getObjectId());
            template.setTemplateString(templateObject.getString("templateSting"));
            template.setTemplateUserId(templateObject.getString("userId"));
            template.setTemplateSchoolId(templateObject.getString("schoolId"));
            template.setTemplateTitle(templateObject.getString("templateTitle"));
            // The flag is copied before the branch below, so the returned object shows it even
            // when the row is then removed.
            template.setTemplateDeleted(templateObject.getBoolean("isDeleted"));


            if(templateObject.get("isDeleted")!=null && templateObject.getBoolean("isDeleted")){
                deleteTemplate(template);
            }
            else {
                if (isNew) {
                    createTemplate(template);
                } else {
                    updateTemplate(template);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();

        }
        return template;
    }

    /**
     * First template whose column matches, or null.
     */
    public static Template getTemplateFromDB(String entryKey, String key) throws SQLException {
        Dao<Template, Integer> dao = databaseHelper.getTemplateDao();
        List<Template> objectList = dao.queryForEq(entryKey, key);
        if (objectList != null && objectList.size() > 0) {
            return objectList.get(0);
        }
        return null;
    }

    /**
     * Like the other template writers, this prints a failed write and does not rethrow it.
     */
    public static void createTemplate(Template template) throws SQLException {
        try {
            Dao<Template, Integer> dao = databaseHelper.getTemplateDao();
            dao.create(template);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateTemplate(Template template) throws SQLException {
        try {
            Dao<Template, Integer> dao = databaseHelper.getTemplateDao();
            dao.update(template);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    public static void deleteTemplate(Template template) throws SQLException {
        try {
            Dao<Template, Integer> dao = databaseHelper.getTemplateDao();
            dao.delete(template);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }

    /**
     * Reads every template row, with no user filter, and keeps those not flagged deleted. It
     * returns null only when the table is empty, and an empty list when every row is flagged.
     */
    public static List<Template> getTemplateForGivenUserId() throws SQLException {
        Dao<Template, Integer> dao = databaseHelper.getTemplateDao();
        List<Template> templateList = dao.queryForAll();
        if (templateList != null && templateList.size() > 0) {
            List<Template> finalList = new ArrayList<>();
            for(Template template: templateList){
                if(!template.getTemplateDeleted()){
                    finalList.add(template);
                }
            }
            return finalList;
        }
        return null;
    }


    /**
     * Starts a background download of the "logo" file and returns at once; the stored School
     * changes later, when the callback runs. A null argument or a missing logo file does nothing.
     */
    public static void downloadSchoolLogo(ParseObject eventParseObject)
    {
        if(eventParseObject != null)
        {
            try
            {
                final ParseObject object = eventParseObject;
                final ParseFile fileObject = (ParseFile)eventParseObject.get("logo");
                if(fileObject != null)
                {
                    fileObject.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] data, ParseException e) {
                            // On success the bytes are decoded to a Bitmap and re-encoded as PNG
                            // before storage, with the file URL stored next to them.
                            if (e == null) {
                                Log.d("test", "We've got data in data.");
                                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                                try
                                {
                                    // The School is looked up again inside the callback because
                                    // the download finishes after this method has returned.
                                    School currentSchool = getSchoolFromDB(object.getObjectId());
                                    if(currentSchool != null)
                                    {
                                        currentSchool.setLogoImage(getBitmapAsByteArray(bmp));
                                        currentSchool.setLogoUrl(fileObject.getUrl());
                                        // Passing the ParseObject makes updateSchool also copy its
                                        // other fields through FormSchoolObject in the same write.
                                        updateSchool(currentSchool, object);
                                    }
                                } catch (SQLException e1) {
                                    e1.printStackTrace();
                                }

                            } else {
                                // A download error is only logged, and the School row is left
                                // unchanged.
                                Log.d("test", "There was a problem downloading the data.");
                            }
                        }
                    });
                }
            }catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pages through EnquiryForTagMap objects for the given enquiry ids and stores each one through
     * createEnquiryForTagMapFromParse. A page with 1000 or more objects is taken to mean more
     * remain, and the offset grows by 1000. A shorter or empty page ends the loop.
     */
    public static void getEnquiryForTagMapFromParseAndAddInSQl(final List<String> enquiryObjectIDs)
    {
        boolean moreObjectsRemaining = true;
        int skip = 1000;
        while(moreObjectsRemaining)
        {
            List<ParseObject> parseObjects = null;
            try {
                parseObjects = new ArrayList<>();
                parseObjects = ParseUtil.getParseObjects("EnquiryForTagMap", "enquiryId", enquiryObjectIDs, skip);
                if (parseObjects != null && parseObjects.size() > 0 && databaseHelper != null) {
                    for (ParseObject event : parseObjects) {
                        try {
                            createEnquiryForTagMapFromParse(event);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(parseObjects != null && parseObjects.size() >= 1000)
                {
                    moreObjectsRemaining = true;
                    skip = skip + 1000;
                }
                else
                {
                    moreObjectsRemaining = false;
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // Leaving the loop on a Parse error keeps a failing request from repeating
                // forever; later pages are then not synced in this call.
                break;
            }
        }
    }

    /**
     * Upserts one tag link keyed by "objectId", reading its deletion state from the "deleted" key.
     * A deleted link is flagged and passed to deleteEnquiryForTagMap whether or not a local row
     * existed. Any other link has the flag cleared and is created or updated.
     */
    public static EnquiryForTagMap createEnquiryForTagMapFromParse(ParseObject enquiryForTagObject) {
        EnquiryForTagMap tagMap = null;
        try {
            tagMap = getEnquiryForTagMapFromDB("objectId", enquiryForTagObject.getObjectId());
            boolean isNew = false;
            if(tagMap == null)
            {
                tagMap = new EnquiryForTagMap();
                isNew = true;
            }

            tagMap.setEnquiryTagMapObjectId(enquiryForTagObject.getObjectId());
            tagMap.setEnquiryTagMapEnquiryId(enquiryForTagObject.getString("enquiryId"));
            tagMap.setEnquiryTagMapTagId(enquiryForTagObject.getString("tagId"));
            tagMap.setEnquiryTagMapTagType(enquiryForTagObject.getString("tagType"));

            if(enquiryForTagObject.getBoolean("deleted"))
            {
                tagMap.setEnquiryTagMapDeleted(true);
                deleteEnquiryForTagMap(tagMap);
            }
            else
            {
                tagMap.setEnquiryTagMapDeleted(false);
                if(isNew)
                {
                    createEnquiryForTagMap(tagMap);
                }
                else
                {
                    updateEnquiryForTagMap(tagMap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return tagMap;
    }
    /**
     * First tag link whose column matches, or null.
     */
    public static EnquiryForTagMap getEnquiryForTagMapFromDB(String entryKey, String key) throws SQLException {
        Dao<EnquiryForTagMap, Integer> dao = databaseHelper.getEnquiryForTagMapDao();
        List<EnquiryForTagMap> objectList = dao.queryForEq(entryKey, key);
        if(objectList != null && objectList.size() > 0)
        {
            return objectList.get(0);
        }
        return null;
    }
    /**
     * Returns every matching row, flagged-deleted ones included, as the DAO gives it, with no null
     * mapping.
     */
    public static List<EnquiryForTagMap> getEnquiryForTagsMapFromDB(String entryKey, String key) throws SQLException {
        Dao<EnquiryForTagMap, Integer> dao = databaseHelper.getEnquiryForTagMapDao();
        return dao.queryForEq(entryKey, key);
    }
    /**
     * Matches both column values with AND, then drops rows flagged deleted in memory. It returns
     * null when nothing remains, for example when the only two matches are both flagged.
     */
    public static List<EnquiryForTagMap> getEnquiryForTagMapsFromDB(String entryKey1, String key1,String entryKey2, String key2) throws SQLException {
        Dao<EnquiryForTagMap, Integer> dao = databaseHelper.getEnquiryForTagMapDao();
        QueryBuilder<EnquiryForTagMap,Integer> queryBuilder = dao.queryBuilder();
        Where<EnquiryForTagMap,Integer> where = queryBuilder.where();
        where.eq(entryKey1, key1);
        where.and();
        where.eq(entryKey2, key2);
        List<EnquiryForTagMap> objectList = dao.query(queryBuilder.prepare());
        List<EnquiryForTagMap> finalTagList = new ArrayList<>();
        for(int i=0; objectList.size()>i;i++){
            if(!objectList.get(i).getEnquiryTagMapDeleted()){
                finalTagList.add(objectList.get(i));
            }

        }
        if(finalTagList != null && finalTagList.size() > 0)
        {
            return finalTagList;
        }
        return null;
    }
    /**
     * Failed writes on tag links are printed and absorbed, as in update and delete below.
     */
    public static void createEnquiryForTagMap(EnquiryForTagMap tagMap) throws SQLException {
        try {
            Dao<EnquiryForTagMap, Integer> dao = databaseHelper.getEnquiryForTagMapDao();
            dao.create(tagMap);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateEnquiryForTagMap(EnquiryForTagMap tagMap) throws SQLException {
        try {
            Dao<EnquiryForTagMap, Integer> dao = databaseHelper.getEnquiryForTagMapDao();
            dao.update(tagMap);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }
    public static void deleteEnquiryForTagMap(EnquiryForTagMap tagMap) throws SQLException {
        try {
            Dao<EnquiryForTagMap, Integer> dao = databaseHelper.getEnquiryForTagMapDao();
            dao.delete(tagMap);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }

    /**
     * Full tag sync for one school. It fetches the school's non-deleted tags, upserts each one,
     * then deletes the school's local tags whose ids were not returned. Example: local tags X and
     * Y with a fetch returning only X delete Y. An empty fetch skips pruning entirely.
     */
    public static void getTagListsFromParseAndAddInSQl(String schoolId)
    {
        List<ParseObject> parseObjects = null;
        List<String> parseTagIds = new ArrayList<>();
        try
        {
            parseObjects = ParseUtil.getParseObjects("Tags", "schoolId", schoolId,"isDeleted",false);
            if(parseObjects != null && parseObjects.size() > 0 && databaseHelper != null)
            {
                for(ParseObject object : parseObjects)
                {
                    try
                    {
                        // The id is recorded before the upsert, so a tag whose upsert throws is
                        // still counted as present and is not pruned.
                        parseTagIds.add(object.getObjectId());
                        createTagListsFromParse(object);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                if(parseTagIds.size() > 0)
                {
                    List<Tags> tagsList = getTagListsForGivenSchoolId(schoolId);
                    if(tagsList != null && tagsList.size() > 0)
                    {
                        for(Tags tags : tagsList)
                        {
                            if(!parseTagIds.contains(tags.getTagListsObjectId()))
                            {
                                deleteTagLists(tags);
                            }
                        }
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Incremental tag sync for several schools at once, filtered by updatedAt against the given
     * date. Nothing is pruned here, so deletions reach the device only as isDeleted flags on
     * changed tags.
     */
    public static void getTagListsFromParseAndAddInSQl(List<String> schlID,Date date)
    {
        List<ParseObject> parseObjects = null;
        try
        {
            parseObjects = ParseUtil.getParseObjects("Tags", "schoolId", schlID,"updatedAt",date);
            if(parseObjects != null && parseObjects.size() > 0 && databaseHelper != null)
            {
                for(ParseObject event : parseObjects)
                {
                    try
                    {

                        createTagListsFromParse(event);
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts one tag keyed by "objectId". A tag flagged isDeleted on the server goes to
     * deleteTagLists; any other tag has its deleted flag cleared before it is created or updated.
     */
    public static Tags createTagListsFromParse(ParseObject tagListsObject) {
        Tags tagLists = null;
        try {
            tagLists = getTagListsFromDB("objectId", tagListsObject.getObjectId());
            boolean isNew = false;
            if(tagLists == null)
            {
                tagLists = new Tags();
                isNew = true;
            }

            tagLists.setTagListsObjectId(tagListsObject.getObjectId());
            tagLists.setTagListsSchoolId(tagListsObject.getString("schoolId"));
            tagLists.setTagListsFieldName(tagListsObject.getString("fieldName"));
            tagLists.setTagListsTagName(tagListsObject.getString("tagName"));

            if(tagListsObject.getBoolean("isDeleted")) {
                deleteTagLists(tagLists);
            }
            else {
                tagLists.setTagIsDeleted(false);
                if (isNew) {
                    createTagLists(tagLists);
                } else {
                    updateTagLists(tagLists);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return tagLists;
    }
    /**
     * First tag whose column matches, or null.
     */
    public static Tags getTagListsFromDB(String entryKey, String key) throws SQLException {
        Dao<Tags, Integer> dao = databaseHelper.getTagListsDao();
        List<Tags> objectList = dao.queryForEq(entryKey, key);
        if(objectList != null && objectList.size() > 0)
        {
            return objectList.get(0);
        }
        return null;
    }

    public static void createTagLists(Tags tagLists) throws SQLException {
        try {
            Dao<Tags, Integer> dao = databaseHelper.getTagListsDao();
            dao.create(tagLists);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateTagLists(Tags tagLists) throws SQLException {
        try {
            Dao<Tags, Integer> dao = databaseHelper.getTagListsDao();
            dao.update(tagLists);
        } catch (SQLException e) {
            e.printStackTrace();

        }

    }

    public static void deleteTagLists(Tags tagLists) throws SQLException {
        try {
            Dao<Tags, Integer> dao = databaseHelper.getTagListsDao();
            dao.delete(tagLists);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }

    /**
     * Queries the "schoolId" column, returning null when empty; the full tag sync prunes against
     * this list.
     */
    public static List<Tags> getTagListsForGivenSchoolId(String schoolId) throws SQLException {
        Dao<Tags, Integer> dao = databaseHelper.getTagListsDao();
        List<Tags> tagsList = dao.queryForEq("schoolId",schoolId);
        if(tagsList != null && tagsList.size() > 0)
        {
            return tagsList;
        }
        return null;
    }
    /**
     * Matches the field name across every school.
     */
    public static List<Tags> getTagListsForGivenField(String fieldName) throws SQLException {
        Dao<Tags, Integer> dao = databaseHelper.getTagListsDao();
        List<Tags> tagsList = dao.queryForEq("fieldName",fieldName);
        if(tagsList != null && tagsList.size() > 0)
        {
            return tagsList;
        }
        return null;
    }

    /**
     * Returns the school's live tags for one field. Rows flagged deleted are removed from the
     * table as a side effect of this read. The result is null when no row matched, and an empty
     * list when every match was flagged.
     */
    public static List<Tags> getTagListsForGivenField(String fieldName, String schoolId) throws SQLException {
        Dao<Tags, Integer> dao = databaseHelper.getTagListsDao();
        QueryBuilder<Tags,Integer> queryBuilder = dao.queryBuilder();
        Where<Tags,Integer> where = queryBuilder.where();
        where.eq("fieldName",fieldName);
        where.and();
        where.eq("schoolId",schoolId);
        List<Tags> objectList = dao.query(queryBuilder.prepare());

        if(objectList != null && objectList.size() > 0)
        {
            List<Tags> finalTagList = new ArrayList<>();
            for(Tags tags : objectList)
            {
                if(!tags.getTagIsDeleted())
                {
                    finalTagList.add(tags);
                }
                else
                {
                    deleteTagLists(tags);
                }
            }
            return finalTagList;
        }
        return null;
    }

    //Scripts
    public static void createTagListsIfNotExist(final String schoolId)
    {
        // Builds 23 new Tags objects for the school: 3 year ranges, 6 "enquiryfor" values and 14
        // sources. Existing tags are not looked up first, so each call saves another full set.
        List<ParseObject> tagsList = new ArrayList<>();
        ArrayList<String> yearTags=new ArrayList<String>();
        yearTags.add("2018-2019");
        yearTags.add("2019-2020");
        yearTags.add("2020-2021");
        for(String year:yearTags){
            ParseObject object=new ParseObject("Tags");
            object.put("fieldName","year");
            object.put("tagName",year);
            object.put("schoolId",schoolId);
            // Each object gets its own ACL with public read and write for the school's admin role;
            // for example, schoolId "S1" gives the role "S1_Admin".
            ParseACL acl=new ParseACL();
            acl.setRoleWriteAccess(schoolId+"_Admin",true);
            acl.setPublicReadAccess(true);
            object.setACL(acl);
            tagsList.add(object);
        }

        ArrayList<String> enquiryForTags=new ArrayList<String>();
        enquiryForTags.add("Playgroup");
        enquiryForTags.add("Nursery");
        enquiryForTags.add("LKG");
        enquiryForTags.add("UKG");
        enquiryForTags.add("Daycare");
        enquiryForTags.add("Summer Camp");

        for(String tag:enquiryForTags){
            ParseObject object=new ParseObject("Tags");
            object.put("fieldName","enquiryfor");
            object.put("tagName",tag);
            object.put("schoolId",schoolId);
            ParseACL acl=new ParseACL();
            acl.setRoleWriteAccess(schoolId+"_Admin",true);
            acl.setPublicReadAccess(true);
            object.setACL(acl);
            tagsList.add(object);
        }

        ArrayList<String> sourceTags=new ArrayList<String>();
        sourceTags.add("Employee Referral");
        sourceTags.add("Parent Referral");
        sourceTags.add("Events");
        sourceTags.add("Advertisement");
        sourceTags.add("ColdCall");
        sourceTags.add("Online Advertisement");
        sourceTags.add("EmailCampaign");
        sourceTags.add("Others");
        sourceTags.add("Facebook");
        sourceTags.add("Pole Advertisement");
        sourceTags.add("Reference");
        sourceTags.add("Newspaper");
        sourceTags.add("Banners");
        sourceTags.add("Website");


        for(String tag:sourceTags){
            ParseObject object=new ParseObject("Tags");
            object.put("fieldName","source");
            object.put("tagName",tag);
            object.put("schoolId",schoolId);
            ParseACL acl=new ParseACL();
            acl.setRoleWriteAccess(schoolId+"_Admin",true);
            acl.setPublicReadAccess(true);
            object.setACL(acl);
            tagsList.add(object);
        }
        // saveAll sends every object in one blocking call. On success, the full tag sync pulls the
        // tags into the local table and prunes local tags the server did not return. A save
        // failure is printed, and the local sync is skipped.
        try {
            ParseObject.saveAll(tagsList);
            getTagListsFromParseAndAddInSQl(schoolId);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves six EnquiryFollowup messages for the branch on the server, at 0, 3, 7, 15, 30 and 60
     * days after an enquiry, with follow-up numbers 0 to 5. Only the first is flagged as the
     * default message. No ACL is set and nothing is stored locally. The save blocks, and a Parse
     * error is printed.
     */
    public static void Follup(String branchId){
        List<ParseObject> objectList = new ArrayList<>();
        ParseObject parseObject = new ParseObject("EnquiryFollowup");
        parseObject.put("message","Welcome to Little Acorns Preschool, Let's cherish the early years memories together. ");
        parseObject.put("noofDaysFromEnquiry",0);
        parseObject.put("followupNumber",0);
        parseObject.put("isDefaultMessage",true);
        parseObject.put("schoolId",branchId);
        objectList.add(parseObject);

        ParseObject parseObject1 = new ParseObject("EnquiryFollowup");
        parseObject1.put("message","We differentiate Education & Knowledge. Little Acorns Preschool ");
        parseObject1.put("noofDaysFromEnquiry",3);
        parseObject1.put("followupNumber",1);
        parseObject1.put("schoolId",branchId);
        objectList.add(parseObject1);

        ParseObject parseObject2 = new ParseObject("EnquiryFollowup");
        parseObject2.put("message","Play is the Highest Form of Research - Albert Einstein, Little Acorns Preschool. ");
        parseObject2.put("noofDaysFromEnquiry",7);
        parseObject2.put("followupNumber",2);
        parseObject2.put("schoolId",branchId);
        objectList.add(parseObject2);

        ParseObject parseObject3 = new ParseObject("EnquiryFollowup");
        parseObject3.put("message","Awarded Best Preschool Curriculum. Little Acorns Preschool  ");
        parseObject3.put("noofDaysFromEnquiry",15);
        parseObject3.put("followupNumber",3);
        parseObject3.put("schoolId",branchId);
        objectList.add(parseObject3);

        ParseObject parseObject4 = new ParseObject("EnquiryFollowup");
        parseObject4.put("message","Little Acorns Pre-School believes, education of a small child, does not aim at preparing for school, but for life. ");
        parseObject4.put("noofDaysFromEnquiry",30);
        parseObject4.put("followupNumber",4);
        parseObject4.put("schoolId",branchId);
        objectList.add(parseObject4);

        ParseObject parseObject5 = new ParseObject("EnquiryFollowup");
        parseObject5.put("message","15 Years, 2 Countries, 650+ Centres, 1,00,000+ Student Alumnia, Little Acorns Pre-School. ");
        parseObject5.put("noofDaysFromEnquiry",60);
        parseObject5.put("followupNumber",5);
        parseObject5.put("schoolId",branchId);
        objectList.add(parseObject5);

        try {
            ParseObject.saveAll(objectList);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts one reminder by "objectId". There is no deletion flag here, so removals on the
     * server are not applied by this method. Errors are printed, and the possibly unsaved entry is
     * still returned.
     */
    public static EnquiryReminder createEnquiryReminderParse(ParseObject reminderParseObj)
    {
        EnquiryReminder reminderEntry = null;
        try
        {
            reminderEntry = getEnquiryReminderFromDB("objectId", reminderParseObj.getObjectId());
            boolean isNew = false;
            if(reminderEntry == null)
            {
                reminderEntry = new EnquiryReminder();
                isNew = true;
            }

            reminderEntry.setEnquiryReminderObjectId(reminderParseObj.getObjectId());
            reminderEntry.setEnquiryReminderCreatedAt(reminderParseObj.getCreatedAt());
            reminderEntry.setEnquiryReminderSchoolId(reminderParseObj.getString("schoolId"));
            reminderEntry.setReminderDateTime(reminderParseObj.getDate("reminderDateTime"));
            reminderEntry.setEnquiryReminderBody(reminderParseObj.getString("body"));
            reminderEntry.setEnquiryReminderTitle(reminderParseObj.getString("title"));
            reminderEntry.setReminderEnquiryId(reminderParseObj.getString("enquiryId"));
            reminderEntry.setEnquiryReminderCreatedBy(reminderParseObj.getString("createdBy"));

            if(isNew)
            {
                createEnquiryReminder(reminderEntry);
            }
            else
            {
                updateEnquiryReminder(reminderEntry);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return reminderEntry;
    }

    /**
     * First reminder whose column matches, or null.
     */
    public static EnquiryReminder getEnquiryReminderFromDB(String columnName, String objectId) throws SQLException
    {
        Dao<EnquiryReminder, Integer> dao = databaseHelper.getEnquiryReminderDao();
        List<EnquiryReminder> objectList = dao.queryForEq(columnName, objectId);
        if(objectList != null && objectList.size() > 0)
        {
            return objectList.get(0);
        }
        return null;
    }

    /**
     * Failed writes on reminders are printed and absorbed, as in the update below.
     */
    public static void createEnquiryReminder(EnquiryReminder enquiryReminder) throws SQLException
    {
        try {
            Dao<EnquiryReminder, Integer> dao = databaseHelper.getEnquiryReminderDao();
            dao.create(enquiryReminder);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateEnquiryReminder(EnquiryReminder enquiryReminder) throws SQLException
    {
        try {
            Dao<EnquiryReminder, Integer> dao = databaseHelper.getEnquiryReminderDao();
            dao.update(enquiryReminder);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }

    /**
     * All reminders whose column equals the value, or null when there are none.
     */
    public static List<EnquiryReminder> getAllReminder(String columnName, String objectId) throws SQLException {
        Dao<EnquiryReminder, Integer> dao = databaseHelper.getEnquiryReminderDao();
        List<EnquiryReminder> reminderList = dao.queryForEq(columnName, objectId);
        if(reminderList != null && reminderList.size() > 0)
        {
            return reminderList;
        }
        return null;
    }

    /**
     * Looks up by the local "id" column, not by the Parse object id.
     */
    public static EnquiryReminder getReminder(int id) throws SQLException {
        Dao<EnquiryReminder, Integer> dao = databaseHelper.getEnquiryReminderDao();
        List<EnquiryReminder> reminderList = dao.queryForEq("id", id);
        if(reminderList != null && reminderList.size() > 0)
        {
            return reminderList.get(0);
        }
        return null;
    }

    /**
     * Every reminder row, or null when the table is empty.
     */
    public static List<EnquiryReminder> getAllReminder() throws SQLException {
        Dao<EnquiryReminder, Integer> dao = databaseHelper.getEnquiryReminderDao();
        List<EnquiryReminder> reminderList = dao.queryForAll();
        if(reminderList != null && reminderList.size() > 0)
        {
            return reminderList;
        }
        return null;
    }

    /**
     * Returns one school's reminders on the calendar day of tmpcal, latest first.
     */
    public static List<EnquiryReminder> GetRemindersForParticularDay(Calendar tmpcal,String schoolId) throws SQLException {
        QueryBuilder<EnquiryReminder, Integer> queryBuilder = databaseHelper.getEnquiryReminderDao().queryBuilder();
        // The Calendar passed in is changed in place and is not restored. After the call it reads
        // 23:59:59.999 on the same day. For example, a calendar at 14:30 gives a window from
        // 00:00:00.000 to 23:59:59.999 of that date, and the caller's calendar is left at the end.
        tmpcal.set(Calendar.HOUR_OF_DAY, 0);
        tmpcal.set(Calendar.MINUTE, 0);
        tmpcal.set(Calendar.SECOND, 0);
        tmpcal.set(Calendar.MILLISECOND, 0);
        Date startDate = tmpcal.getTime();
        tmpcal.set(Calendar.HOUR_OF_DAY, 23);
        tmpcal.set(Calendar.MINUTE, 59);
        tmpcal.set(Calendar.SECOND, 59);
        tmpcal.set(Calendar.MILLISECOND, 999);
        Date endDate = tmpcal.getTime();
        // between() is inclusive at both ends, so a reminder at exactly 00:00:00 or in the last
        // second, 23:59:59, is included.
        queryBuilder.where().between("reminderDateTime", startDate, endDate);
        // Passing false makes the order descending, so a reminder at 18:00 comes before one at
        // 09:00.
        queryBuilder.orderBy("reminderDateTime", false);
        PreparedQuery<EnquiryReminder> preparedQuery = queryBuilder.prepare();
        List<EnquiryReminder> eventList = databaseHelper.getEnquiryReminderDao().query(preparedQuery);
        if(eventList != null)
        {
            List<EnquiryReminder> enquiryReminderList = new ArrayList<>();
            for(EnquiryReminder enquiryReminder : eventList)
            {
                // The school is compared in memory after the day query, so reminders with a null
                // school id are always dropped.
                if(enquiryReminder.getEnquiryReminderSchoolId()!= null&& enquiryReminder.getEnquiryReminderSchoolId().equals(schoolId)){
                    enquiryReminderList.add(enquiryReminder);
                }
            }
            // An empty list, not null, means no reminder of this school fell on that day.
            return enquiryReminderList;
        }
        return eventList;
    }

    /**
     * Upserts one note by "objectId" and copies systemLog as a boolean. There is no deletion
     * handling, and errors are printed while the entry is still returned.
     */
    public static EnquiryNotes createEnquiryNotesParse(ParseObject notesParseObj)
    {
        EnquiryNotes notesEntry = null;
        try
        {
            notesEntry = getEnquiryNotesFromDB("objectId", notesParseObj.getObjectId());
            boolean isNew = false;
            if(notesEntry == null)
            {
                notesEntry = new EnquiryNotes();
                isNew = true;
            }

            notesEntry.setEnquiryNotesObjectId(notesParseObj.getObjectId());
            notesEntry.setEnquiryNotesCreatedAt(notesParseObj.getCreatedAt());
            notesEntry.setEnquiryNotesSchoolId(notesParseObj.getString("schoolId"));
            notesEntry.setEnquiryNotesCreatedBy(notesParseObj.getString("createdBy"));
            notesEntry.setEnquiryNotesMessage(notesParseObj.getString("noteMessage"));
            notesEntry.setEnquiryNotesTitle(notesParseObj.getString("title"));
            notesEntry.setEnquiryNotesEnquiryId(notesParseObj.getString("enquiryId"));
            notesEntry.setEnquiryNotesSystemLog(notesParseObj.getBoolean("systemLog"));

            if(isNew)
            {
                createEnquiryNotes(notesEntry);
            }
            else
            {
                updateEnquiryNotes(notesEntry);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return notesEntry;
    }

    /**
     * First note whose column matches, or null.
     */
    public static EnquiryNotes getEnquiryNotesFromDB(String columnName, String objectId) throws SQLException
    {
        Dao<EnquiryNotes, Integer> dao = databaseHelper.getEnquiryNotesDao();
        List<EnquiryNotes> objectList = dao.queryForEq(columnName, objectId);
        if(objectList != null && objectList.size() > 0)
        {
            return objectList.get(0);
        }
        return null;
    }

    /**
     * Failed writes on notes are printed and absorbed, as in the update below.
     */
    public static void createEnquiryNotes(EnquiryNotes notesEntry) throws SQLException
    {
        try {
            Dao<EnquiryNotes, Integer> dao = databaseHelper.getEnquiryNotesDao();
            dao.create(notesEntry);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateEnquiryNotes(EnquiryNotes notesEntry) throws SQLException
    {
        try {
            Dao<EnquiryNotes, Integer> dao = databaseHelper.getEnquiryNotesDao();
            dao.update(notesEntry);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }

    /**
     * Notes whose column equals the value, or null when there are none.
     */
    public static List<EnquiryNotes> getAllNotes(String columnName, String objectId) throws SQLException {
        Dao<EnquiryNotes, Integer> dao = databaseHelper.getEnquiryNotesDao();
        List<EnquiryNotes> notesList = dao.queryForEq(columnName, objectId);
        if(notesList != null && notesList.size() > 0)
        {
            return notesList;
        }
        return null;
    }

    /**
     * Every note row, or null when the table is empty.
     */
    public static List<EnquiryNotes> getAllNotes() throws SQLException {
        Dao<EnquiryNotes, Integer> dao = databaseHelper.getEnquiryNotesDao();
        List<EnquiryNotes> notesList = dao.queryForAll();
        if(notesList != null && notesList.size() > 0)
        {
            return notesList;
        }
        return null;
    }

    /**
     * Below API 23 (M) the overlay permission is granted at install, so true is returned without a
     * check. From M on, Settings reports whether the user has allowed drawing over other apps.
     */
    public static boolean canDrawOverlays(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.canDrawOverlays(context);
        }
    }

    /**
     * Upserts one follow-up log entry by "objectId". Errors are printed, and the possibly unsaved
     * entry is returned.
     */
    public static EnquiryFollowupLog createEnquiryFollowupLogParse(ParseObject followupParseObj)
    {
        EnquiryFollowupLog followupEntry = null;
        try
        {
            followupEntry = getEnquiryFollowupLogFromDB("objectId", followupParseObj.getObjectId());
            boolean isNew = false;
            if(followupEntry == null)
            {
                followupEntry = new EnquiryFollowupLog();
                isNew = true;
            }

            followupEntry.setObjectId(followupParseObj.getObjectId());
            followupEntry.setCreatedAt(followupParseObj.getCreatedAt());
            followupEntry.setContact(followupParseObj.getString("contact"));
            followupEntry.setDuration(followupParseObj.getInt("duration"));
            followupEntry.setFollowupType(followupParseObj.getInt("followupType"));
            if (followupParseObj.get("status")!=null)
                followupEntry.setStatus(Integer.parseInt(followupParseObj.getString("status")));
            if (followupParseObj.get("smsRequestId")!=null)
                followupEntry.setSmsRequestId(followupParseObj.getString("smsRequestId"));
            followupEntry.setSchoolId(followupParseObj.getString("schoolId"));
            followupEntry.setCreatedBy(followupParseObj.getString("createdBy"));
            followupEntry.setEnquiryId(followupParseObj.getString("enquiryId"));


            if(isNew)
            {
                createEnquiryFollowupLog(followupEntry);
            }
            else
            {
                updateEnquiryFollowupLog(followupEntry);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return followupEntry;
    }

    /**
     * First follow-up log whose column matches, or null.
     */
    public static EnquiryFollowupLog getEnquiryFollowupLogFromDB(String columnName, String objectId) throws SQLException
    {
        Dao<EnquiryFollowupLog, Integer> dao = databaseHelper.getEnquiryFollowupLogDao();
        List<EnquiryFollowupLog> objectList = dao.queryForEq(columnName, objectId);
        if(objectList != null && objectList.size() > 0)
        {
            return objectList.get(0);
        }
        return null;
    }

    public static void createEnquiryFollowupLog(EnquiryFollowupLog followupEntry) throws SQLException
    {
        try {
            Dao<EnquiryFollowupLog, Integer> dao = databaseHelper.getEnquiryFollowupLogDao();
            // createIfNotExists checks the row's id first and returns the existing row without
            // inserting when that id is already stored.
            dao.createIfNotExists(followupEntry);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateEnquiryFollowupLog(EnquiryFollowupLog followupEntry) throws SQLException
    {
        try {
            Dao<EnquiryFollowupLog, Integer> dao = databaseHelper.getEnquiryFollowupLogDao();
            dao.update(followupEntry);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }

    /**
     * Logs whose column equals the value, or null when there are none.
     */
    public static List<EnquiryFollowupLog> getAllEnquiryFollowupLog(String columnName, String objectId) throws SQLException {
        Dao<EnquiryFollowupLog, Integer> dao = databaseHelper.getEnquiryFollowupLogDao();
        List<EnquiryFollowupLog> followupList = dao.queryForEq(columnName, objectId);
        if(followupList != null && followupList.size() > 0)
        {
            return followupList;
        }
        return null;
    }

    public static List<EnquiryFollowupLog> getAllEnquiryFollowupLog() throws SQLException {
        Dao<EnquiryFollowupLog, Integer> dao = databaseHelper.getEnquiryFollowupLogDao();
        List<EnquiryFollowupLog> followupList = dao.queryForAll();
        if(followupList != null && followupList.size() > 0)
        {
            return followupList;
        }
        return null;
    }

    /**
     * Requires enquiry id, contact and SMS request id to match together, and returns the first
     * such log or null.
     */
    public static EnquiryFollowupLog getAllEnquiryFollowupLog(String enquiryId,String contact,String smsRequestId) throws SQLException{
        Dao<EnquiryFollowupLog, Integer> dao = databaseHelper.getEnquiryFollowupLogDao();
        QueryBuilder<EnquiryFollowupLog,Integer> queryBuilder = dao.queryBuilder();
        Where<EnquiryFollowupLog,Integer> where = queryBuilder.where();
        where.eq("enquiryId",enquiryId);
        where.and();
        where.eq("contact",contact);
        where.and();
        where.eq("smsRequestId",smsRequestId);
        List<EnquiryFollowupLog> objectList = dao.query(queryBuilder.prepare());
        if(objectList != null && objectList.size() > 0)
        {
            return objectList.get(0);
        }
        return null;
    }
    /**
     * Upserts one SMS message by "objectId", mapping the server's "requestId" to the local request
     * id. There is no deletion handling.
     */
    public static SMSMessages createSMSMessagesParse(ParseObject SMSParseObj)
    {
        SMSMessages smsEntry = null;
        try
        {
            smsEntry = getSMSMessagesFromDB("objectId", SMSParseObj.getObjectId());
            boolean isNew = false;
            if(smsEntry == null)
            {
                smsEntry = new SMSMessages();
                isNew = true;
            }

            smsEntry.setObjectId(SMSParseObj.getObjectId());
            smsEntry.setCreatedAt(SMSParseObj.getCreatedAt());
            smsEntry.setSmsRequestId(SMSParseObj.getString("requestId"));
            smsEntry.setSMSMessage(SMSParseObj.getString("message"));


            if(isNew)
            {
                createSMSMessages(smsEntry);
            }
            else
            {
                updateSMSMessages(smsEntry);
            }

        } catch (Exception e) {
            e.printStackTrace();

        }
        return smsEntry;
    }

    /**
     * First SMS message whose column matches, or null.
     */
    public static SMSMessages getSMSMessagesFromDB(String columnName, String objectId) throws SQLException
    {
        Dao<SMSMessages, Integer> dao = databaseHelper.getSmsMessagesDao();
        List<SMSMessages> objectList = dao.queryForEq(columnName, objectId);
        if(objectList != null && objectList.size() > 0)
        {
            return objectList.get(0);
        }
        return null;
    }

    public static void createSMSMessages(SMSMessages smsEntry) throws SQLException
    {
        try {
            Dao<SMSMessages, Integer> dao = databaseHelper.getSmsMessagesDao();
            // As with follow-up logs, createIfNotExists returns an existing row with the same id
            // instead of inserting a second one.
            dao.createIfNotExists(smsEntry);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateSMSMessages(SMSMessages smsEntry) throws SQLException
    {
        try {
            Dao<SMSMessages, Integer> dao = databaseHelper.getSmsMessagesDao();
            dao.update(smsEntry);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }

    /**
     * Messages whose column equals the value, or null when there are none.
     */
    public static List<SMSMessages> getAllSMSMessages(String columnName, String objectId) throws SQLException
    {
        Dao<SMSMessages, Integer> dao = databaseHelper.getSmsMessagesDao();
        List<SMSMessages> smsList = dao.queryForEq(columnName, objectId);
        if(smsList != null && smsList.size() > 0)
        {
            return smsList;
        }
        return null;
    }

    public static List<SMSMessages> getAllSMSMessages() throws SQLException {
        Dao<SMSMessages, Integer> dao = databaseHelper.getSmsMessagesDao();
        List<SMSMessages> smsList = dao.queryForAll();
        if(smsList != null && smsList.size() > 0)
        {
            return smsList;
        }
        return null;
    }

    /**
     * Upserts one visitor by "objectId", copying visiting purposes only when present. A visitor
     * flagged isDeleted is passed to deleteVisitor whether or not a local row existed.
     */
    public static Visitor createVisitorParse(ParseObject visitorParseObject)
    {
        Visitor visitorEntry = null;
        try
        {
            visitorEntry = getVisitorFromDB("objectId", visitorParseObject.getObjectId());
            boolean isNew = false;
            if(visitorEntry == null)
            {
                visitorEntry = new Visitor();
                isNew = true;
            }

            visitorEntry.setObjectId(visitorParseObject.getObjectId());
            visitorEntry.setCreatedAt(visitorParseObject.getCreatedAt());
            visitorEntry.setName(visitorParseObject.getString("name"));
            visitorEntry.setPhoneNumber(visitorParseObject.getString("phoneNumber"));
            visitorEntry.setEmail(visitorParseObject.getString("email"));
            visitorEntry.setNote(visitorParseObject.getString("note"));
            visitorEntry.setContactPerson(visitorParseObject.getString("contactPerson"));
            visitorEntry.setSchoolId(visitorParseObject.getString("schoolId"));
            if(visitorParseObject.get("visitingPurpose")!=null)
            {
                List<String> selectedVisitingPurpose=visitorParseObject.getList("visitingPurpose");
                String[] visitingPurpose=new String[selectedVisitingPurpose.size()];
                for(int i=0;i<selectedVisitingPurpose.size();i++)
                {
                    visitingPurpose[i]=selectedVisitingPurpose.get(i);
                }
                visitorEntry.setVisitingPurpose(visitingPurpose);
            }

            if(visitorParseObject.get("isDeleted")!=null&&visitorParseObject.getBoolean("isDeleted"))
            {
                deleteVisitor(visitorEntry);
            }
            else
            {
                if(isNew)
                {
                    createVisitor(visitorEntry);
                }
                else
                {
                    updateVisitor(visitorEntry);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();

        }
        return visitorEntry;
    }

    /**
     * First visitor whose column matches, or null.
     */
    public static Visitor getVisitorFromDB(String columnName, String objectId) throws SQLException
    {
        Dao<Visitor, Integer> dao = databaseHelper.getVisitorDao();
        List<Visitor> objectList = dao.queryForEq(columnName, objectId);
        if(objectList != null && objectList.size() > 0)
        {
            return objectList.get(0);
        }
        return null;
    }

    public static void createVisitor(Visitor visitorEntry) throws SQLException
    {
        try {
            Dao<Visitor, Integer> dao = databaseHelper.getVisitorDao();
            dao.create(visitorEntry);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void updateVisitor(Visitor visitorEntry) throws SQLException
    {
        try {
            Dao<Visitor, Integer> dao = databaseHelper.getVisitorDao();
            dao.update(visitorEntry);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }
    public static void deleteVisitor(Visitor visitorEntry) throws SQLException
    {
        try {
            Dao<Visitor, Integer> dao = databaseHelper.getVisitorDao();
            dao.delete(visitorEntry);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }

    /**
     * Visitors whose column equals the value, or null when there are none.
     */
    public static List<Visitor> getAllVisitor(String columnName, String objectId) throws SQLException
    {
        Dao<Visitor, Integer> dao = databaseHelper.getVisitorDao();
        List<Visitor> visitorList = dao.queryForEq(columnName, objectId);
        if(visitorList != null && visitorList.size() > 0)
        {
            return visitorList;
        }
        return null;
    }

    /**
     * Every visitor row, or null when the table is empty.
     */
    public static List<Visitor> getVisitor() throws SQLException {
        Dao<Visitor, Integer> dao = databaseHelper.getVisitorDao();
        List<Visitor> visitorList = dao.queryForAll();
        if(visitorList != null && visitorList.size() > 0)
        {
            return visitorList;
        }
        return null;
    }

    /**
     * Upserts one enquiry question, then reads it back by "objectId", so the caller receives the
     * stored row. A deleted question yields null: an existing row is removed, a new one is never
     * inserted, and the read-back finds nothing.
     */
    public static EnquiryQuestions createEnquiryQuestionFromParse(ParseObject questionObject) {
        EnquiryQuestions enquiryQuestion = null;
        try {
            enquiryQuestion = getEnquiryQuestionFromDB("objectId", questionObject.getObjectId());
            boolean isNew = false;
            if (enquiryQuestion == null) {
                enquiryQuestion = new EnquiryQuestions();
                isNew = true;
            }
            enquiryQuestion.setObjectId(questionObject.getObjectId());
            enquiryQuestion.setCreatedAt(questionObject.getCreatedAt());
            enquiryQuestion.setInstituteId(questionObject.getString("instituteId"));
            enquiryQuestion.setSchoolId(questionObject.getString("schoolId"));
            enquiryQuestion.setQuestion(questionObject.getString("question"));
            enquiryQuestion.setQuestionHint(questionObject.getString("questionHint"));
            enquiryQuestion.setObjectType(questionObject.getInt("objectType"));
            enquiryQuestion.setOrder(questionObject.getInt("order"));
            enquiryQuestion.setQuestionType(questionObject.getInt("questionType"));
            enquiryQuestion.setDataType(questionObject.getString("dataType"));
            enquiryQuestion.setDatabaseFieldName(questionObject.getString("databaseFieldName"));
            enquiryQuestion.setDatabaseTableName(questionObject.getString("databaseTableName"));
            enquiryQuestion.setFranchiseId(questionObject.getString("franchiseId"));

            if(questionObject.get("choice")!=null)
            {
                List<String> selectedChoice=questionObject.getList("choice");
                String[] choices=new String[selectedChoice.size()];
                for(int i=0;i<selectedChoice.size();i++)
                {
                    choices[i]=selectedChoice.get(i);
                }
                enquiryQuestion.setChoice(choices);
            }
            // isMandatory is read in its own try, so a failure leaves only that flag unchanged and
            // the rest of the question still syncs.
            try {
                enquiryQuestion.setMandatory(questionObject.getBoolean("isMandatory"));

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (questionObject.get("isDeleted") != null && questionObject.getBoolean("isDeleted"))
            {
                if(!isNew)
                {
                    deleteEnquiryQuestions(enquiryQuestion);
                }
            }
            else {
                if (isNew)
                {
                    createEnquiryQuestions(enquiryQuestion);
                }
                else
                {
                    updateEnquiryQuestions(enquiryQuestion);
                }
            }
            // The read-back replaces the in-memory object, so a failed insert also ends in null.
            enquiryQuestion = getEnquiryQuestionFromDB("objectId", questionObject.getObjectId());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return enquiryQuestion;
    }

    public ParseObject getParseObjectFromEnquiryQuestion(EnquiryQuestions enquiryQuestions) {
        return new ParseObject("EnquiryQuestions");
    }

    public static EnquiryQuestions getEnquiryQuestionFromDB(String columnName, String objectId) throws SQLException
    {
        Dao<EnquiryQuestions, Integer> dao = databaseHelper.getEnquiryQuestionsDao();
        List<EnquiryQuestions> objectList = dao.queryForEq(columnName, objectId);
        if(objectList != null && objectList.size() > 0)
        {
            return objectList.get(0);
        }
        return null;
    }


    /**
     * Never returns null: no questions, or a query error, give an empty list. Otherwise the
     * school's questions come back sorted by "order".
     */
    public static List<EnquiryQuestions> getEnquiryQuestionsFroSchool(String schoolId) {
        List<EnquiryQuestions> enquiryQuestionsList = new ArrayList<>();
        try {
            List<EnquiryQuestions> schoolQuestionList = getEnquiryQuestionsForGivenKeys("schoolId", schoolId);

            if(schoolQuestionList != null && schoolQuestionList.size() > 0)
            {
                enquiryQuestionsList.addAll(schoolQuestionList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return enquiryQuestionsList;
    }

    /**
     * Insert errors on questions are dropped without being printed.
     */
    public static void createEnquiryQuestions(EnquiryQuestions questionObject) throws SQLException {
        try {
            Dao<EnquiryQuestions, Integer> dao = databaseHelper.getEnquiryQuestionsDao();
            dao.create(questionObject);
        } catch (SQLException e) {
        }
    }

    public static void updateEnquiryQuestions(EnquiryQuestions questionObject) throws SQLException {
        try {
            Dao<EnquiryQuestions, Integer> dao = databaseHelper.getEnquiryQuestionsDao();
            dao.update(questionObject);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }
    public static void deleteEnquiryQuestions(EnquiryQuestions questionObject) throws SQLException {
        try {
            Dao<EnquiryQuestions, Integer> dao = databaseHelper.getEnquiryQuestionsDao();
            dao.delete(questionObject);
        } catch (SQLException e) {
            e.printStackTrace();

        }
    }

    /**
     * Returns matching questions sorted by "order" ascending, exactly as the DAO returns them.
     */
    public static List<EnquiryQuestions> getEnquiryQuestionsForGivenKeys(String key, String value) throws SQLException {
        QueryBuilder<EnquiryQuestions, Integer> queryBuilder = databaseHelper.getEnquiryQuestionsDao().queryBuilder();

        Where<EnquiryQuestions, Integer> where = queryBuilder.where();
        where.eq(key, value);

        queryBuilder.orderBy("order", true);

        PreparedQuery<EnquiryQuestions> preparedQuery = queryBuilder.prepare();
        return databaseHelper.getEnquiryQuestionsDao().query(preparedQuery);
    }

    /**
     * With both conditions met, returns the match with the lowest order, or null.
     */
    public static EnquiryQuestions getEnquiryQuestionForGivenKeys(String key1, String value1, String key2, String value2) throws SQLException {
        QueryBuilder<EnquiryQuestions, Integer> queryBuilder = databaseHelper.getEnquiryQuestionsDao().queryBuilder();

        Where<EnquiryQuestions, Integer> where = queryBuilder.where();
        where.eq(key1, value1).and().eq(key2, value2);

        queryBuilder.orderBy("order", true);

        PreparedQuery<EnquiryQuestions> preparedQuery = queryBuilder.prepare();
        List<EnquiryQuestions> questionList = databaseHelper.getEnquiryQuestionsDao().query(preparedQuery);
        if(questionList != null && questionList.size() > 0)
        {
            return questionList.get(0);
        }
        return null;
    }

    /**
     * First teacher whose column matches, or null.
     */
    public static Teacher getTeacherFromDB(String teacherKey, String teacherValue)throws SQLException
    {
        Dao<Teacher, Integer> teacherDao = databaseHelper.getTeacherDao();
        List<Teacher> teacherList = teacherDao.queryForEq(teacherKey,teacherValue);
        if(teacherList != null && teacherList.size() > 0)
        {
            return teacherList.get(0);
        }
        return null;
    }

    /**
     * Returns all teachers; queryForAll yields a list, so an empty table gives an empty list.
     */
    public static List<Teacher> getTeachersFromDB()throws SQLException
    {
        Dao<Teacher, Integer> teacherDao = databaseHelper.getTeacherDao();
        List<Teacher> teacherList = teacherDao.queryForAll();
        if(teacherList != null)
        {
            return teacherList;
        }
        return null;
    }

    /**
     * Uses the "SchoolID" column and returns null when the school has no teachers.
     */
    public static List<Teacher> getTeachersForSchoolIdFromDB(String schoolId)throws SQLException
    {
        Dao<Teacher, Integer> teacherDao = databaseHelper.getTeacherDao();
        List<Teacher> teacherList = teacherDao.queryForEq("SchoolID", schoolId);
        if(teacherList != null && teacherList.size() > 0)
        {
            return teacherList;
        }
        return null;
    }

    /**
     * Creates, updates or removes one teacher according to the "deleted" key. Unlike most sync
     * helpers here, SQL errors propagate to the caller.
     */
    public static Teacher createTeacher(ParseObject teacherParseObject)throws SQLException
    {
        if(teacherParseObject != null)
        {
            boolean isTeacherDeleted = teacherParseObject.getBoolean("deleted");
            Teacher teacher = getTeacherFromDB("objectId", teacherParseObject.getObjectId());
            if(!isTeacherDeleted) {
                if (teacher == null) {
                    teacher = new Teacher();
                    Dao<Teacher, Integer> teacherDao = databaseHelper.getTeacherDao();
                    teacherDao.create(FormTeacherObject(teacher, teacherParseObject));
                }
                else {
                    Dao<Teacher, Integer> teacherDao = databaseHelper.getTeacherDao();
                    teacherDao.update(FormTeacherObject(teacher, teacherParseObject));
                }
                // FormTeacherObject filled this same instance before the write, so the returned
                // teacher carries the server fields.
                return teacher;
            }
            else
            {
                if(teacher != null)
                {
                    Dao<Teacher, Integer> teacherDao = databaseHelper.getTeacherDao();
                    teacherDao.delete(teacher);
                }
            }
        }
        return null;
    }

    public static void refreshTeacher(Teacher teacher) throws SQLException {
        Dao<Teacher, Integer> teacherDao = databaseHelper.getTeacherDao();
        teacherDao.refresh(teacher);
    }

    /**
     * Scalar fields are overwritten on every call. The photo URL, class rooms and feature
     * permissions are copied only when present and non-empty, so an empty list on the server keeps
     * the old local array.
     */
    private static Teacher FormTeacherObject(Teacher teacher, ParseObject parseTeacher) {
        teacher.setObjectId(parseTeacher.getObjectId());
        teacher.setCreatedAt(parseTeacher.getCreatedAt());
        teacher.setUpdatedAt(parseTeacher.getUpdatedAt());
        teacher.setName(parseTeacher.getString("Name"));
        teacher.setParseTeacherTagId(parseTeacher.getString("tagId"));
        teacher.setEmail(parseTeacher.getString("EMail"));
        teacher.setPhoneNumber(parseTeacher.getString("PhoneNumber"));
        teacher.setSchoolID(parseTeacher.getString("SchoolID"));
        teacher.setInstituteId(parseTeacher.getString("instituteId"));
        teacher.setRole(parseTeacher.getInt("Role"));
        teacher.setDesignation(parseTeacher.getString("designation"));
        if (parseTeacher.get("Photo") != null)
            teacher.setProfileImageUrl(parseTeacher.getParseFile("Photo").getUrl());
        if(parseTeacher.get("ClassRooms") != null)
        {
            List<String> parseRooms = parseTeacher.getList("ClassRooms");
            if(parseRooms!=null&&parseRooms.size()>0)
            {
                String[] classRooms=new String[parseRooms.size()];
                for(int i=0;i<parseRooms.size();i++)
                {
                    classRooms[i]=parseRooms.get(i);
                }
                teacher.setClassrooms(classRooms);
            }
        }
        if(parseTeacher.get("featurePermissions")!=null)
        {
            List<Number> parsePermissions=parseTeacher.getList("featurePermissions");
            if(parsePermissions!=null&&parsePermissions.size()>0)
            {
                Integer[] permissions = new Integer[parsePermissions.size()];
                for(int i=0;i<parsePermissions.size();i++)
                {
                    // Each Number from Parse is cast to Integer as it is copied.
                    permissions[i]=(Integer)parsePermissions.get(i);
                }
                teacher.setFeaturePermissions(permissions);
            }
        }
        return teacher;
    }

    /**
     * Every album row, including every image of every album, as the DAO returns them.
     */
    public static List<Album> getAllAlbumEntries() throws SQLException
    {
        Dao<Album, Integer> albumIntegerDao = databaseHelper.getAlbumDao();
        return albumIntegerDao.queryForAll();
    }

    /**
     * Returns the existing row instead of inserting when one with the same id is already stored.
     */
    public static Album createAlbum(Album album) throws SQLException {
        Dao<Album, Integer> albumIntegerDao = databaseHelper.getAlbumDao();
        return albumIntegerDao.createIfNotExists(album);

    }

    /**
     * Returns an album's rows that have an image or thumbnail path longer than five characters,
     * dropping rows whose thumbnail path repeats an earlier one. Example: rows with thumbnails t1,
     * t1 and t2 give two rows. Rows with a null thumbnail share that value, so only the first of
     * them is kept. The result is an empty list, never null.
     */
    public static List<Album> getAlbumForGivenId(String albumId) throws SQLException {
        Dao<Album, Integer> albumIntegerDao = databaseHelper.getAlbumDao();
        List<Album> albumList = albumIntegerDao.queryForEq("albumId", albumId);
        List<String> albumPathList = new ArrayList<>();
        List<Album> finalAlbumList = new ArrayList<>();
        if(albumList != null && albumList.size() > 0)
        {
            for(Album album : albumList)
            {
                if((album.getImagePath() != null && album.getImagePath().length() > 5) || (album.getThumbnailPath() != null && album.getThumbnailPath().length() > 5))
                {
                    if(!albumPathList.contains(album.getThumbnailPath()))
                    {
                        finalAlbumList.add(album);
                        albumPathList.add(album.getThumbnailPath());
                    }
                    else
                    {
                        Log.d("ALBUM", "Not adding into filtered album");
                    }
                }
            }
        }
        return finalAlbumList;
    }

    /**
     * One IN query over all the given album ids.
     */
    public static List<Album> getAllAlbumsGivenIds(List<String> albumIds) throws SQLException
    {
        QueryBuilder<Album, Integer> queryBuilder = databaseHelper.getAlbumDao().queryBuilder();
        queryBuilder.where().in("albumId", albumIds);
        return queryBuilder.query();
    }

    /**
     * Returns every row of the album without the path filtering of getAlbumForGivenId, or null
     * when it has none.
     */
    public static List<Album> getAllAlbumsGivenId(String albumId) throws SQLException {
        Dao<Album, Integer> albumIntegerDao = databaseHelper.getAlbumDao();
        List<Album> albumList = albumIntegerDao.queryForEq("albumId", albumId);
        if(albumList.size() > 0)
        {
            return albumList;
        }
        return null;
    }

    /**
     * Finds a row by its Parse object id; insertAlbum and FormAlbum use this to decide between
     * insert, update and delete.
     */
    public static Album getAllAlbumsGivenObjectId(String objectId) throws SQLException {
        Dao<Album, Integer> albumIntegerDao = databaseHelper.getAlbumDao();
        List<Album> albumList = albumIntegerDao.queryForEq("objectId", objectId);
        if(albumList.size() > 0)
        {
            return albumList.get(0);
        }
        return null;
    }

    /**
     * Matches the local "id" column.
     */
    public static Album getAllAlbumsGivenId(int id) throws SQLException {
        Dao<Album, Integer> albumIntegerDao = databaseHelper.getAlbumDao();
        List<Album> albumList = albumIntegerDao.queryForEq("id", id);
        if(albumList.size() > 0)
        {
            return albumList.get(0);
        }
        return null;
    }

    /**
     * Applies a list of album objects in order. A deleted object removes its local row if one
     * exists, and any other goes through FormAlbum, so FormAlbum never receives a deleted object
     * from this loop.
     */
    public static void insertAlbum(List<ParseObject> albumParseList) throws SQLException
    {
        for(final ParseObject albumObj : albumParseList)
        {
            if(albumObj.get("isDeleted") != null && albumObj.getBoolean("isDeleted"))
            {
                Album album = getAllAlbumsGivenObjectId(albumObj.getObjectId());
                if(album != null)
                {
                    deleteAlbum(album);
                }
            }
            else
            {
                FormAlbum(albumObj);
            }
        }
    }

    /**
     * Upserts one album row by "objectId", storing file URLs only. Type defaults to 1 when absent,
     * and order is set only when present, so an existing row keeps its previous order.
     */
    public static Album FormAlbum(ParseObject albumObj) throws SQLException
    {
        String albumIdVal = albumObj.getString("albumId");
        Album album = getAllAlbumsGivenObjectId(albumObj.getObjectId());
        boolean isNewCreated = false;
        if(album == null)
        {
            album = new Album();
            isNewCreated = true;
        }
        album.setAlbumId(albumIdVal);
        album.setObjectId(albumObj.getObjectId());
        album.setCreatedAt(albumObj.getCreatedAt());
        if(albumObj.get("thumbnailImage") != null)
            album.setThumbnailPath(albumObj.getParseFile("thumbnailImage").getUrl());
        if(albumObj.get("image") != null)
            album.setImagePath(albumObj.getParseFile("image").getUrl());
        int albumType = 1;
        if(albumObj.get("type") != null)
            albumType = albumObj.getNumber("type").intValue();
        if(albumObj.get("order") != null)
        {
            album.setOrder(albumObj.getInt("order"));
        }
        album.setAlbumType(albumType);

        Dao<Album, Integer> albumIntegerDao = databaseHelper.getAlbumDao();
        // An existing row flagged deleted is removed; otherwise a new row is inserted or the
        // existing one updated.
        if(albumObj.get("isDeleted") != null && albumObj.getBoolean("isDeleted") && !isNewCreated)
            albumIntegerDao.delete(album);
        else if(isNewCreated)
            albumIntegerDao.create(album);
        else albumIntegerDao.update(album);
        return album;
    }

    public static void deleteAlbum(Album album) throws SQLException {
        Dao<Album, Integer> albumIntegerDao = databaseHelper.getAlbumDao();
        albumIntegerDao.delete(album);
    }

    public static void updateAlbum(Album album) throws SQLException {
        Dao<Album, Integer> albumIntegerDao = databaseHelper.getAlbumDao();
        albumIntegerDao.update(album);
    }
}
