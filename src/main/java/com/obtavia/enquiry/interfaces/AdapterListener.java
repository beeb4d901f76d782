/*
 * A single no-argument callback method for implementing classes.
 */
package com.obtavia.enquiry.interfaces;

public interface AdapterListener {

    void questionObjectListener();
}
