/*
 * Shows the terms page in a WebView and returns the user's choice to the caller as an "isAgree"
 * boolean extra. Both buttons stay hidden until onPageFinished, which also hides the progress bar,
 * so the user cannot answer before the page has loaded. Either button sets RESULT_OK and finishes.
 * The caller can tell agree from decline only by the extra, because the result code is the same
 * for both.
 */
package com.ralvenix.vendor.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar

import com.ralvenix.vendor.R

class TermsAndConditionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_condition)
        findViewById<Button>(R.id.decline).visibility = View.GONE
        findViewById<Button>(R.id.agree).visibility = View.GONE
        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                findViewById<ProgressBar>(R.id.progressbar).visibility = View.GONE
                findViewById<Button>(R.id.decline).visibility = View.VISIBLE
                findViewById<Button>(R.id.agree).visibility = View.VISIBLE
            }
        }

        findViewById<Button>(R.id.decline).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val mIntent = Intent()
                mIntent.putExtra("isAgree", false)
                setResult(Activity.RESULT_OK, mIntent)
                finish()
            }

        })

        findViewById<Button>(R.id.agree).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val mIntent = Intent()
                mIntent.putExtra("isAgree", true)
                setResult(Activity.RESULT_OK, mIntent)
                finish()
            }

        })

        // Loading starts only after the client and both listeners are attached, so the
        // page-finished callback that reveals the buttons is not missed.
        findViewById<WebView>(R.id.webview).loadUrl("https://www.termsportal.example/sla")
    }
}
