/*
 * Plain holder pairing a title with a block of text.
 */
package com.obtavia.enquiry.model;

public class CardTextBlock {

    public String title;
    public String textBlock;
}
