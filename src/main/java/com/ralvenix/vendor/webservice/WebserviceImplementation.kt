/*
 * Performs blocking HTTP requests with the Apache DefaultHttpClient and returns the response body
 * as a UTF-8 string. The public entry points delegate to private implementations, which relax the
 * calling thread's StrictMode policy, execute the request and read the whole entity stream into
 * memory. Errors are logged or printed and reach the caller as a null result rather than as
 * exceptions. The JSON-taking post and delete overrides return null without sending anything.
 */
package com.ralvenix.vendor.webservice

import android.os.Build
import android.os.StrictMode
import android.util.Log

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.UnknownHostException

import kotlin.text.Charsets

import org.apache.http.NameValuePair
import org.apache.http.client.entity.UrlEncodedFormEntity
import org.apache.http.client.methods.HttpGet
import org.apache.http.client.methods.HttpPost
import org.apache.http.impl.client.DefaultHttpClient

class WebserviceImplementation : WebServiceInterface {

    /**
     * This overload is not part of the interface. It sends nameValuePairs as a form-encoded POST
     * body and yields null on any failure.
     */
    fun postService(mUrl: String, nameValuePairs: List<NameValuePair>): String? {
        return postImplementation(mUrl, nameValuePairs)
    }

    private fun postImplementation(mUrl: String, nameValuePairs: List<NameValuePair>): String? {
        var result: String? = null
        var inputStream: InputStream? = null
        try {
            // http post
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                // On API levels above Gingerbread, the thread policy is replaced by one that
                // permits everything, so the request can run on whichever thread calls this,
                // including the main thread.
                val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
                StrictMode.setThreadPolicy(policy)
            }
            val httpclient = DefaultHttpClient()
            val httppost = HttpPost(mUrl)
            // The pairs are URL-encoded into a form body; for example, [a=1, b=x y] becomes
            // a=1&b=x+y.
            httppost.entity = UrlEncodedFormEntity(nameValuePairs)
            val response = httpclient.execute(httppost)
            val entity = response.entity

            inputStream = entity.content
        } catch (e: UnknownHostException) {
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // inputStream stays null if any step above failed, including an unknown host, so in that
        // case result stays null.
        if (inputStream != null) {
            try {
                val reader = BufferedReader(
                        InputStreamReader(inputStream, Charsets.UTF_8), 8192)
                // readText loads the entire body into one string; the 8192-character buffer only
                // affects how the stream is read in chunks.
                result = reader.use { it.readText() }

                try {
                    inputStream.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return result
    }

    /**
     * Delegates to getImplementation, which already catches its own failures, so callers receive
     * either the body, null, or the fixed failure text.
     */
    override fun getService(mUrl: String): String? {
        var response: String? = null

        try {
            response = getImplementation(mUrl)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return response

    }

    private fun getImplementation(mUrl: String): String? {
        var inputStream: InputStream? = null
        var result: String? = null
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
                StrictMode.setThreadPolicy(policy)
            }
            val httpclient = DefaultHttpClient()
            val httpGet = HttpGet(mUrl)

            val response = httpclient.execute(httpGet)
            val entity = response.entity
            inputStream = entity.content

            // A null content stream yields the fixed text "Did not work!" rather than null.
            if (inputStream == null) {
                return "Did not work!"
            }

            val reader = BufferedReader(
                    InputStreamReader(inputStream, Charsets.UTF_8), 8192)
            result = reader.use { it.readText() }
        } catch (e: Exception) {
            // Any failure during the request or the read returns null before the close below is
            // reached.
            Log.d("InputStream", e.localizedMessage)
            return null
        }

        try {
            // This is reached only after a successful read, so inputStream is non-null here.
            inputStream!!.close()
        } catch (e: Exception) {
            Log.d("InputStream", e.localizedMessage)
        }

        return result
    }

    /**
     * Returns null without making a request; only the NameValuePair overload actually sends a
     * POST.
     */
    override fun postService(mUrl: String, mJson: String): String? {
        return null
    }

    /**
     * Returns null without sending any request.
     */
    override fun deleteService(mUrl: String, mJson: String): String? {
        return null
    }
}
