package com.obtavia.enquiry.stickylistview;

/**
 * A ListAdapter that also gives each row a section header (getHeaderView, getHeaderId). It takes
 * both members from the served library's interface, so its adapters can be set on the library's
 * se.emilsjolander.stickylistheaders.StickyListHeadersListView.
 */
public interface StickyListHeadersAdapter extends se.emilsjolander.stickylistheaders.StickyListHeadersAdapter {
}
