/*
 * Mutable data class for one cab entry; is_verify is an Int, not a Boolean.
 */
package com.ralvenix.vendor.models

data class Detail(var cab_id: Int,
                  var cab_model_id: Int,
                  var model_name: String,
                  var reg_number: String,
                  var is_verify: Int)
