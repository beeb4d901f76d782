/*
 * Callback that receives the object id of each enquiry whose mark is tapped.
 */
package com.obtavia.enquiry.adapter;

public interface LeadsObject {
    public void setLeadObjectId(String enquiryEntryObjectId);
}
