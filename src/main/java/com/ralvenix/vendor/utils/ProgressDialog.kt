package com.ralvenix.vendor.utils

import android.content.Context

/**
 * The indeterminate "Please wait..." dialog the screens show while a request runs.
 */
class ProgressDialog(context: Context) : android.app.ProgressDialog(context)
