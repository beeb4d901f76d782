/*
 * Groups an enquiry note, a reminder and a creation date in public fields.
 */
package com.obtavia.enquiry.model;

import java.util.Date;

public class ReminderNoteObject {

    public EnquiryNotes enquiryNotes;
    public EnquiryReminder enquiryReminder;
    public Date createdAt;
}
