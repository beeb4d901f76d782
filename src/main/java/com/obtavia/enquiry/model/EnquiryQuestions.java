/*
 * Describes one configurable enquiry question as an ORMLite row. The row holds the question text
 * and hint, a numeric question type and object type, an optional list of choices, a display order,
 * a mandatory flag, and strings naming a database table and field. School, institute and franchise
 * ids are each kept as separate nullable strings. Every accessor reads or writes exactly one
 * field, except getChoiceList, which builds a new list from the choices array.
 */
package com.obtavia.enquiry.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EnquiryQuestions implements Serializable {

    public static final String ENQUIRY_QUESTIONS = "EnquiryQuestions";
    public static final String ENQUIRY_QUESTIONS_OBJECT_ID = "objectId";
    public static final String ENQUIRY_QUESTIONS_CREATED_AT = "createdAt";
    public static final String ENQUIRY_QUESTIONS_TYPE = "questionType";
    public static final String ENQUIRY_QUESTIONS_CHOICE = "choice";
    public static final String ENQUIRY_QUESTIONS_QUESTION = "question";
    public static final String ENQUIRY_QUESTIONS_DATA_TYPE = "dataType";
    public static final String ENQUIRY_QUESTIONS_DATABASE_FIELD_NAME = "databaseFieldName";
    /**
     * The stored column is literally named order, the same spelling as the SQL keyword.
     */
    public static final String ENQUIRY_QUESTIONS_ORDER = "order";
    public static final String ENQUIRY_QUESTIONS_IS_MANDATORY = "isMandatory";
    public static final String ENQUIRY_QUESTIONS_OBJECT_TYPE = "objectType";
    public static final String ENQUIRY_QUESTIONS_DATABASE_TABLE_NAME = "databaseTableName";
    public static final String ENQUIRY_QUESTIONS_HINT = "questionHint";
    public static final String ENQUIRY_QUESTIONS_SCHOOL_ID = "schoolId";
    public static final String ENQUIRY_QUESTIONS_INSTITUTE_ID = "instituteId";
    public static final String ENQUIRY_QUESTIONS_FRANCHISE_ID = "franchiseId";

    /**
     * Generated by ORMLite on create and kept apart from objectId. It has no getter or setter.
     */
    @DatabaseField(generatedId = true)
    private
    Integer id;
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_OBJECT_ID)
    private String objectId;
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_CREATED_AT)
    private
    Date createdAt;
    /**
     * Boxed, so the column can be null, and getQuestionType then returns null rather than 0.
     */
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_TYPE)
    private Integer questionType;
    /**
     * Serialized as one blob in one column, like the other String[] fields in this package.
     * Elements cannot be queried individually.
     */
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_CHOICE, dataType = DataType.SERIALIZABLE)
    private String[] choice;
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_QUESTION)
    private String question;
    /**
     * This String field is a stored column named dataType. It has nothing to do with the DataType
     * enum used in the annotation on choice.
     */
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_DATA_TYPE)
    private String dataType;
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_DATABASE_FIELD_NAME)
    private String databaseFieldName;
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_ORDER)
    private Integer order;
    /**
     * Boxed Boolean, so getMandatory can return null when the column is empty. A caller that
     * unboxes the result must handle that case.
     */
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_IS_MANDATORY)
    private Boolean isMandatory;
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_OBJECT_TYPE)
    private Integer objectType;
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_DATABASE_TABLE_NAME)
    private String databaseTableName;
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_HINT)
    private String questionHint;
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_SCHOOL_ID)
    private String schoolId;
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_INSTITUTE_ID)
    private String instituteId;
    @DatabaseField(columnName = ENQUIRY_QUESTIONS_FRANCHISE_ID)
    private String franchiseId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Integer getQuestionType() {
        return questionType;
    }

    public void setQuestionType(Integer questionType) {
        this.questionType = questionType;
    }

    /**
     * Returns the stored array itself, so edits made through it change this object.
     */
    public String[] getChoice() {
        return choice;
    }

    /**
     * Never returns null: a null or empty choices array gives an empty list. Otherwise each string
     * is added in array order. For example, {"Yes", "No"} gives a new two-element list. The list
     * is typed as Object, and changing it does not affect the array.
     */
    public List<Object> getChoiceList() {
        List<Object> choiceList = new ArrayList<>();
        if (choice != null && choice.length > 0) {
            for (String aChoice : choice) {
                choiceList.add(aChoice);
            }
        }
        return choiceList;
    }

    /**
     * Keeps the caller's array by reference, with no copy made.
     */
    public void setChoice(String[] choice) {
        this.choice = choice;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDatabaseFieldName() {
        return databaseFieldName;
    }

    public void setDatabaseFieldName(String databaseFieldName) {
        this.databaseFieldName = databaseFieldName;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Boolean getMandatory() {
        return isMandatory;
    }

    /**
     * Takes a boxed value, so null can be stored and later read back as null.
     */
    public void setMandatory(Boolean mandatory) {
        isMandatory = mandatory;
    }

    public Integer getObjectType() {
        return objectType;
    }

    public void setObjectType(Integer objectType) {
        this.objectType = objectType;
    }

    public String getDatabaseTableName() {
        return databaseTableName;
    }

    public void setDatabaseTableName(String databaseTableName) {
        this.databaseTableName = databaseTableName;
    }

    public String getQuestionHint() {
        return questionHint;
    }

    public void setQuestionHint(String questionHint) {
        this.questionHint = questionHint;
    }

    public String getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(String schoolId) {
        this.schoolId = schoolId;
    }

    public String getInstituteId() {
        return instituteId;
    }

    public void setInstituteId(String instituteId) {
        this.instituteId = instituteId;
    }

    public String getFranchiseId() {
        return franchiseId;
    }

    public void setFranchiseId(String franchiseId) {
        this.franchiseId = franchiseId;
    }

}
