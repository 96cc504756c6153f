/*
 * Mutable data class for one driver entry, with is_verify held as an Int.
 */
package com.ralvenix.vendor.models

data class Driver(var driver_id: Int,
                  var  name: String,
                  var  driverMobile: String,
                  var  is_verify: Int)
