/*
 * Shows an optional ProgressBar from the moment a filter starts until it reports its result count.
 * With no bar set, it behaves as a plain AutoCompleteTextView.
 */
package com.ralvenix.vendor.utils

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar

/**
 * An AutoCompleteTextView that shows a progress bar while its adapter's filter runs.
 */
class LoadingAutoCompleteTextView(context: Context, attrs: AttributeSet?) : AutoCompleteTextView(context, attrs) {
    private var loadingIndicator: ProgressBar? = null

    fun setLoadingIndicator(progressBar: ProgressBar) {
        loadingIndicator = progressBar
    }

    override fun performFiltering(text: CharSequence?, keyCode: Int) {
        // The bar is shown before super starts the filter, so it is visible for the whole filter
        // run.
        loadingIndicator?.visibility = View.VISIBLE
        super.performFiltering(text, keyCode)
    }

    override fun onFilterComplete(count: Int) {
        loadingIndicator?.visibility = View.GONE
        super.onFilterComplete(count)
    }
}
