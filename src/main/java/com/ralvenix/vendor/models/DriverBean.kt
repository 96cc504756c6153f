/*
 * Mutable data class holding one driver's id, name, contact, image and is_verify flag.
 */
package com.ralvenix.vendor.models

data class DriverBean(var driver_id: Int, var name: String, var mobilenumber: String,
                      var driverImg: String, var is_verify: Int)
