/*
 * Companion vars hold the API base, update-JSON and image base addresses, and appUrl is prefixed
 * to endpoint paths.
 */
package com.ralvenix.vendor.constants

class AppConstant {
    companion object{
        var appUrl = "https://api.vendor-app.example/"
        var updateappUrl = "https://www.vendor-app.example/app/provider/app_json.json"
        var imgUrl = "https://s3.amazonaws.com/vendor-app-bucket/"
    }
}
