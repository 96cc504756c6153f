/*
 * Holds a push-notification key string and two fixed notification ids.
 */
package com.ralvenix.vendor.app

object Config {

    val PUSH_NOTIFICATION = "pushNotification"
    val NOTIFICATION_ID = 100
    val NOTIFICATION_ID_BIG_IMAGE = 101

}
