package com.ralvenix.vendor.webservice

/**
 * The calls every web service client offers; each answers the response body, or null on failure.
 */
interface WebServiceInterface {
    fun getService(mUrl: String): String?
    fun postService(mUrl: String, mJson: String): String?
    fun deleteService(mUrl: String, mJson: String): String?
}
