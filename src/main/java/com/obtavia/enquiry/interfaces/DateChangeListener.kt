/*
 * Callback interface that passes a clicked date to implementers as a ThreeTenBP LocalDate.
 */
package com.obtavia.enquiry.interfaces

import org.threeten.bp.LocalDate

interface DateChangeListener {

    fun onClickDate(date: LocalDate)
}
