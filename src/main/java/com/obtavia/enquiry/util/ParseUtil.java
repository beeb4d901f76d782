/*
 * Static helpers that wrap Parse queries and Glide image loads. Each query helper builds a
 * ParseQuery on the given class name, adds equality, containment, date or ordering constraints,
 * and calls find(), which blocks the calling thread until the server answers. All query helpers
 * but getStaffFromParse and the first getEnquiryQuestions catch ParseException, return null for
 * OBJECT_NOT_FOUND and rethrow every other code. The two image helpers hand the request to Glide
 * and return at once, and Glide delivers the image to the ImageView later.
 */
package com.obtavia.enquiry.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.obtavia.enquiry.model.School;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ParseUtil
{
    /**
     * Matches objects where field equals value and the flag column either equals conditionValue or
     * is absent. For example, with whereCondition "active" and conditionValue true, rows with
     * active true or no active column match, while rows with active false are excluded.
     */
    public static final List<ParseObject> getParseObjects(String className, String field, String value, String whereCondition, boolean conditionValue) throws ParseException {
        List<ParseQuery<ParseObject>> querylist = new ArrayList<>();
        ParseQuery<ParseObject> questionQuery1 = new ParseQuery<>(className);
        questionQuery1.whereEqualTo(field, value);
        questionQuery1.whereEqualTo(whereCondition, conditionValue);

        ParseQuery<ParseObject> questionQuery2 = new ParseQuery<>(className);
        questionQuery2.whereEqualTo(field, value);
        questionQuery2.whereDoesNotExist(whereCondition);

        querylist.add(questionQuery1);
        querylist.add(questionQuery2);

        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        // ParseQuery.or combines the two branches into one query, so an object matching either
        // branch is returned once.
        questionQuery = ParseQuery.or(querylist);
        // Caps the combined result at 1000 objects, and further matches are not returned by this
        // call.
        questionQuery.setLimit(1000);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            // Nothing found is reported as an empty result.
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                // Any error code other than OBJECT_NOT_FOUND reaches the caller unchanged.
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * Same two-branch flag match as the first overload, with an extra date filter on the combined
     * query.
     */
    public static final List<ParseObject> getParseObjects(String className, String field, String value, String dateCriteria,Date dateValue, String whereCondition, boolean conditionValue) throws ParseException {

        List<ParseQuery<ParseObject>> querylist = new ArrayList<>();
        ParseQuery<ParseObject> questionQuery1 = new ParseQuery<>(className);
        questionQuery1.whereEqualTo(field, value);
        questionQuery1.whereEqualTo(whereCondition, conditionValue);

        ParseQuery<ParseObject> questionQuery2 = new ParseQuery<>(className);
        questionQuery2.whereEqualTo(field, value);
        questionQuery2.whereDoesNotExist(whereCondition);

        querylist.add(questionQuery1);
        querylist.add(questionQuery2);

        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery = ParseQuery.or(querylist);
        questionQuery.setLimit(1000);
        // The date filter is added after the or is built, so it applies to both branches together,
        // and it is strict: an object whose dateCriteria equals dateValue is not returned.
        questionQuery.whereGreaterThan(dateCriteria, dateValue);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }


    /**
     * Same flag logic as the first overload, but field only has to match one entry of the value
     * list instead of a single value.
     */
    public static final List<ParseObject> getParseObjectsList(String className, String field, List<String> value,String whereCondition, boolean conditionValue) throws ParseException {

        List<ParseQuery<ParseObject>> querylist = new ArrayList<>();
        ParseQuery<ParseObject> questionQuery1 = new ParseQuery<>(className);
        questionQuery1.whereContainedIn(field, value);
        questionQuery1.whereEqualTo(whereCondition, conditionValue);

        ParseQuery<ParseObject> questionQuery2 = new ParseQuery<>(className);
        questionQuery2.whereContainedIn(field, value);
        questionQuery2.whereDoesNotExist(whereCondition);

        querylist.add(questionQuery1);
        querylist.add(questionQuery2);

        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery = ParseQuery.or(querylist);
        questionQuery.setLimit(1000);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * Plain equality lookup on one field, capped at 1000 results.
     */
    public static final List<ParseObject> getParseObjects(String className, String field, String value) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery.whereEqualTo(field, value);
        questionQuery.setLimit(1000);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * Returns only the first object of the result, or null when nothing matches or the server
     * reports OBJECT_NOT_FOUND.
     */
    public static final ParseObject getParseObject(String className, String objectId, String objectValue) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        // No ordering is set, so when several objects match, the one returned is whichever the
        // server lists first.
        questionQuery.whereEqualTo(objectId, objectValue);
        List<ParseObject> objects;

        try {
            objects = questionQuery.find();
            // An empty list is turned into null, so callers test for null and never receive an
            // empty result.
            if (objects != null && objects.size() > 0) {
                return objects.get(0);
            } else {
                return null;
            }
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }


    /**
     * Fetches every object whose objectId column holds one of the listed values, capped at 1000.
     */
    public static final List<ParseObject> getParseObjects(String className, String objectId, List<String> objects) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery.whereContainedIn(objectId, objects);
        questionQuery.setLimit(1000);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * No constraint and no limit are set, so this returns whatever page of the whole class the
     * server sends by default.
     */
    public static final List<ParseObject> getParseObjects(String className) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);

        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * When fromDate is null the date filter is skipped, so only the containment constraint
     * applies.
     */
    public static final List<ParseObject> getParseObjects(String className, String field, List<String> value, String fromDateField, Date fromDate) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery.whereContainedIn(field, value);
        // For example, passing null returns all listed matches, while passing a date returns only
        // those with fromDateField strictly later.
        if (fromDate != null) {
            questionQuery.whereGreaterThan(fromDateField, fromDate);
        }
        questionQuery.setLimit(1000);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }


    /**
     * Both containment constraints apply together, so an object must match a value from each list.
     */
    public static final List<ParseObject> getParseObjects(String className, String field, List<String> field1Value, String field2, List<String> field2Value) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);

        questionQuery.whereContainedIn(field, field1Value);
        questionQuery.whereContainedIn(field2, field2Value);

        questionQuery.setLimit(1000);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }


    /**
     * Requires field to equal fieldValue and field2 to differ from field2Value.
     */
    public static final List<ParseObject> getParseObjects(String className, String field, String fieldValue, String field2, String field2Value) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery.whereEqualTo(field, fieldValue);
        questionQuery.whereNotEqualTo(field2, field2Value);
        // The column name isDeleted is fixed here whatever className is passed, unlike
        // getSchoolParseObjects, which filters on deleted.
        questionQuery.whereNotEqualTo("isDeleted", true);
        questionQuery.setLimit(1000);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * Queries the School class directly and excludes rows whose deleted column is true; no limit
     * is set.
     */
    public static final List<ParseObject> getSchoolParseObjects(String field, String id) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>("School");
        questionQuery.whereEqualTo(field, id);
        questionQuery.whereNotEqualTo("deleted", true);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * Excludes objects whose flag equals conditionValue instead of matching it, and returns
     * results oldest first by createdAt.
     */
    public static final List<ParseObject> getParseObjects(String className, String field, List<String> value, String whereCondition, boolean conditionValue) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery.whereContainedIn(field, value);
        questionQuery.whereNotEqualTo(whereCondition, conditionValue);
        // addAscendingOrder appends a sort key rather than replacing existing ones; it is the only
        // key here.
        questionQuery.addAscendingOrder("createdAt");
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * The limit is the caller's count, and a skip is added only from 2000 upward.
     */
    public static final List<ParseObject> getParseObjects(String className, String field, List<String> value, int count) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery.whereContainedIn(field, value);
        questionQuery.setLimit(count);
        // For example, count 1500 gives limit 1500 and skip 0, count 2000 gives limit 2000 and
        // skip 1000, and count 3000 gives limit 3000 and skip 2000.
        if (count >= 2000)
            questionQuery.setSkip(count - 1000);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * Sorts ascending by the column named in the ascending parameter; no limit is set.
     */
    public static final List<ParseObject> getParseObjects(String className, String field, String value, String ascending) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery.whereEqualTo(field, value);
        questionQuery.orderByAscending(ascending);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    public static final List<ParseObject> getParseObjects(String className, String field, String value, String ascending, Date date) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery.whereEqualTo(field, value);
        questionQuery.orderByAscending(ascending);

        // Only objects updated strictly after date are returned, on top of the equality match and
        // sort.
        questionQuery.whereGreaterThan("updatedAt", date);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * Plain equality lookup with no limit or ordering.
     */
    public static final List<ParseObject> getParseObjectsbyInstituteId(String className, String field, String value) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery.whereEqualTo(field, value);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * Shows the placeholderDrawable resource when loading starts, the error resource on failure,
     * and the loaded drawable on success.
     */
    public static void loadImage(Context context, String url, final ImageView imageView, final int error, final int placeholderDrawable) {
        try {
            Glide.with(context)
                    .load(url)
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            imageView.setImageDrawable(resource);
                        }

                        @Override
                        public void onLoadStarted(Drawable placeholder) {
                            super.onLoadStarted(placeholder);
                            // The placeholder Drawable passed in by Glide is ignored, and the
                            // caller's resource id is shown instead.
                            imageView.setImageResource(placeholderDrawable);
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                            // The errorDrawable from Glide is likewise ignored in favour of the
                            // caller's error resource.
                            imageView.setImageResource(error);
                        }
                    });
        } catch (OutOfMemoryError e) {
            // Only an OutOfMemoryError thrown before into() returns is caught here; errors inside
            // callbacks that run afterwards are outside this try block.
            e.printStackTrace();
        }
    }

    /**
     * Loads the url as an animated GIF with memory and disk caching turned off, so each call
     * fetches the image from its source.
     */
    public static void loadImageGifWithSkipCaches(Context context, String url, final ImageView imageView) {

        Glide.with(context)
                .asGif()
                .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE))
                .load(url)
                .into(imageView);
    }

    /**
     * Fetches staff whose id is in staffIdsList or whose subjectId column equals instituteId,
     * optionally limited to changes after lastUpdatedAt.
     */
    public static final List<ParseObject> getStaffFromParse(String staffClass, String staffId, List<String> staffIdsList, String subjectId, String instituteId, Date lastUpdatedAt) throws ParseException {
        ParseQuery<ParseObject> finalQuery1 = new ParseQuery<>(staffClass);
        finalQuery1.whereContainedIn(staffId, staffIdsList);
        // The updatedAt filter is added to each branch separately, so it applies to both sides of
        // the or.
        if (lastUpdatedAt != null)
            finalQuery1.whereGreaterThan("updatedAt", lastUpdatedAt);

        ParseQuery<ParseObject> finalQuery2 = new ParseQuery<>(staffClass);
        finalQuery2.whereEqualTo(subjectId, instituteId);
        if (lastUpdatedAt != null)
            finalQuery2.whereGreaterThan("updatedAt", lastUpdatedAt);


        List<ParseQuery<ParseObject>> queries = new ArrayList<>();
        queries.add(finalQuery1);
        queries.add(finalQuery2);

        ParseQuery finalQuery = new ParseQuery<>(staffClass);
        // An object matching either branch is returned once, capped at 1000.
        finalQuery = ParseQuery.or(queries);
        finalQuery.setLimit(1000);
        // Unlike most helpers, OBJECT_NOT_FOUND is not caught here, so every ParseException
        // reaches the caller.
        return finalQuery.find();
    }

    /**
     * Looks up questions by the school's branch id stored in schoolId, sorted by the order column;
     * a null lastUpdated returns all of them up to 1000.
     */
    public static final List<ParseObject> getEnquiryQuestions(School school, Date lastUpdated) throws ParseException {

        ParseQuery<ParseObject> questionQuery = new ParseQuery<>("EnquiryQuestions");
        questionQuery.whereEqualTo("schoolId", school.getBranchId());
        if (lastUpdated != null) {
            questionQuery.whereGreaterThan("updatedAt", lastUpdated);
        }
        questionQuery.setLimit(1000);
        questionQuery.orderByAscending("order");
        // No ParseException is caught here, so OBJECT_NOT_FOUND also reaches the caller.
        return questionQuery.find();
    }

    /**
     * Filters only on schoolId and sorts by the column named in order; no limit is set.
     */
    public static final List<ParseObject> getEnquiryQuestions(String className, String instituteId, String schoolId, String order) throws ParseException {
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>(className);
        questionQuery.whereEqualTo("schoolId", schoolId);
        questionQuery.orderByAscending(order);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                return null;
            }
        }
    }

    /**
     * Changes the caller's calendar: it ends at 23:59:59.999 of the same day.
     */
    public static final List<ParseObject> getTasksForTheDay(String schoolId, Calendar calendar) throws ParseException {
        // Moves the calendar to midnight in its own time zone; for example, 14:30 becomes
        // 00:00:00.000 of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 00);
        calendar.set(Calendar.MINUTE, 00);
        calendar.set(Calendar.SECOND, 00);
        calendar.set(Calendar.MILLISECOND, 0);
        Date startDate = calendar.getTime();

        // The same calendar is then moved to the last millisecond of that day; startDate was
        // already copied out by getTime, so it keeps the midnight value.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        Date endDate = calendar.getTime();

        // Reminders are matched by schoolId and a reminderDateTime inside the day, capped at 1000.
        ParseQuery<ParseObject> questionQuery = new ParseQuery<>("EnquiryReminder");
        questionQuery.whereEqualTo("schoolId", schoolId);
        // Both bounds are inclusive, so every reminder from 00:00:00.000 to 23:59:59.999 of that
        // calendar day matches.
        questionQuery.whereGreaterThanOrEqualTo("reminderDateTime", startDate);
        questionQuery.whereLessThanOrEqualTo("reminderDateTime", endDate);
        questionQuery.setLimit(1000);
        try {
            return questionQuery.find();
        } catch (ParseException e) {
            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                throw e;
            } else {
                // Null instead of a list when the server reports OBJECT_NOT_FOUND, as in the other
                // helpers.
                return null;
            }
        }
    }
}
