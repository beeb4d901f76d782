/*
 * Carries one question, with its hint, number and flags, together with its answer held in separate
 * typed fields for text, number, yes or no, dates, choices and an attached file. It is
 * Serializable, so it can be passed whole.
 */
package com.obtavia.enquiry.model;

import android.net.Uri;
import android.text.InputType;

import com.parse.ParseFile;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomEnquiryObject implements Serializable {

    public static final String CUSTOM_ENQUIRY_OBJECT = "CustomEnquiryObject";

    public int questionType;
    public String question;
    public String questionHint;

    public String answerText;

    public float answerNumber;
    public boolean answerBool;
    public Date answerDate;
    public Date fromDate;
    public Date toDate;

    public String fileName;

    public int questionNumber;

    public ParseFile parseFile;
    public int objectState;
    public boolean fileState;

    public EnquiryQuestions enquiryQuestions;

    /**
     * Defaults to plain text input that allows several lines.
     */
    public int textInputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

    public boolean isHeader;
    public boolean isMandatory;

    public List<Object> choices;
    public List<Object> answerChoices;
    public int fileUploadProgress;
    public Uri fileUri;
    public File localFile;
    public String fileLocalPath;


    /**
     * The lists start empty rather than null, so entries can be added straight away; both flags
     * start false and objectState at 0.
     */
    public CustomEnquiryObject(){
        this.choices = new ArrayList();
        this.answerChoices = new ArrayList<>();
        this.isHeader = false;
        this.isMandatory = false;
        this.objectState = 0;
        this.fileState = false;
    }
}
