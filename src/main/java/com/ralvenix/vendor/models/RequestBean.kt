/*
 * Holds one request's id, description, pickup address, driver, cab and payment amounts, every
 * field a mutable string.
 */
package com.ralvenix.vendor.models

data class RequestBean(
    var request_id: String,
    var subdescription: String,
    var pickup_address: String,
    var driver: String,
    var cab: String,
    var total_amount: String,
    var advance_amount: String,
    var balance_amount: String,
    var provider_rate: String,
    var ralvenix_amount: String
)
