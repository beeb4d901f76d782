/*
 * Keeps the app's local SQLite data through ORMLite, with one table per entity class listed in
 * TABLES. The private constructor means the only instance comes from getHelper, which stores it in
 * a static field, so getHelper must be the first call. Opening the database for the first time
 * runs onCreate, which builds every table in list order. A higher DATABASE_VERSION runs onUpgrade,
 * which throws away all local rows. clearTable, dropAllTables and the DAO getters then work on
 * that one shared connection source.
 */
package com.obtavia.enquiry.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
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

import java.sql.SQLException;

/**
 * The app's one ORMLite database. getHelper hands out a single instance built on the application
 * context, so every caller shares the same connection.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Renaming the file makes the helper open a new, empty database, and the old file stays on
     * disk untouched.
     */
    private static final String DATABASE_NAME = "enquiry.db";
    /**
     * Raising this makes the platform call onUpgrade on the next open, which here deletes every
     * local row rather than migrating it.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Every table the app keeps; onCreate, clearTable and dropAllTables go through this list.
     */
    private static final Class<?>[] TABLES = {
            School.class,
            EnquiryEntry.class,
            Template.class,
            EnquiryForTagMap.class,
            Tags.class,
            EnquiryReminder.class,
            EnquiryNotes.class,
            EnquiryFollowupLog.class,
            SMSMessages.class,
            Visitor.class,
            EnquiryQuestions.class,
            Teacher.class,
            Album.class
    };

    private static DatabaseHelper helper;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The method is synchronized so that two threads hitting the first use cannot each build a
     * helper. After the first call, the context argument is ignored.
     */
    public static synchronized DatabaseHelper getHelper(Context context) {
        if (helper == null) {
            // The application context lives as long as the process, so the static field never pins
            // a finished activity.
            helper = new DatabaseHelper(context.getApplicationContext());
        }
        return helper;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> table : TABLES) {
                // onCreate cannot throw checked exceptions, so a failure is rethrown unchecked and
                // the database open fails with it.
                TableUtils.createTable(connectionSource, table);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Local rows are copies of Parse objects, so an upgrade drops them and they are synced again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            for (Class<?> table : TABLES) {
                // The true flag ignores errors, so a table that does not exist yet, such as an
                // entity newly added to TABLES, does not stop the loop.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // oldVersion and newVersion are never read, so any version change, in either direction,
        // ends with the same freshly built empty tables.
        onCreate(database, connectionSource);
    }

    /**
     * Deletes every row of every table and keeps the tables; used at logout and before a login's
     * first sync.
     */
    public void clearTable() {
        try {
            for (Class<?> table : TABLES) {
                // An SQLException ends the loop at that table and is only printed. Tables after it
                // in TABLES keep their rows, and the caller returns normally.
                TableUtils.clearTable(getConnectionSource(), table);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every table and creates them again empty, with the columns the entities have now.
     */
    public void dropAllTables() {
        // onUpgrade ignores its version numbers, so passing the current version twice is enough.
        // getWritableDatabase opens the database first, creating it if needed.
        onUpgrade(getWritableDatabase(), getConnectionSource(), DATABASE_VERSION, DATABASE_VERSION);
    }

    /**
     * ORMLite caches a DAO per class, so repeated getter calls are cheap. Integer must match the
     * type of the entity's id field.
     */
    public Dao<School, Integer> getBranchDao() throws SQLException {
        return getDao(School.class);
    }

    public Dao<EnquiryEntry, Integer> getEnquiryEntryDao() throws SQLException {
        return getDao(EnquiryEntry.class);
    }

    public Dao<Template, Integer> getTemplateDao() throws SQLException {
        return getDao(Template.class);
    }

    public Dao<EnquiryForTagMap, Integer> getEnquiryForTagMapDao() throws SQLException {
        return getDao(EnquiryForTagMap.class);
    }

    public Dao<Tags, Integer> getTagListsDao() throws SQLException {
        return getDao(Tags.class);
    }

    public Dao<EnquiryReminder, Integer> getEnquiryReminderDao() throws SQLException {
        return getDao(EnquiryReminder.class);
    }

    public Dao<EnquiryNotes, Integer> getEnquiryNotesDao() throws SQLException {
        return getDao(EnquiryNotes.class);
    }

    public Dao<EnquiryFollowupLog, Integer> getEnquiryFollowupLogDao() throws SQLException {
        return getDao(EnquiryFollowupLog.class);
    }

    public Dao<SMSMessages, Integer> getSmsMessagesDao() throws SQLException {
        return getDao(SMSMessages.class);
    }

    public Dao<Visitor, Integer> getVisitorDao() throws SQLException {
        return getDao(Visitor.class);
    }

    public Dao<EnquiryQuestions, Integer> getEnquiryQuestionsDao() throws SQLException {
        return getDao(EnquiryQuestions.class);
    }

    public Dao<Teacher, Integer> getTeacherDao() throws SQLException {
        return getDao(Teacher.class);
    }

    public Dao<Album, Integer> getAlbumDao() throws SQLException {
        return getDao(Album.class);
    }
}
