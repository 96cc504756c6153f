/*
 * Mutable data class pairing a numeric cab_model_id with its model_name.
 */
package com.ralvenix.vendor.models

data class CabModel(var cab_model_id: Int,
                    var model_name: String)
