/*
 * Mutable holder for a filter's status flag, status value and name.
 */
package com.obtavia.enquiry.model;

public class FilterClass {

    public Boolean isStatus = false;
    public int statusValue = 0;
    public String name;

}
