/*
 * Mutable data class carrying one booking request's ids, status and colour, schedule, route,
 * rates, cab type, driver details and fare fields as plain values.
 */
package com.ralvenix.vendor.models

/**
 * Equality, hashing, toString and copy are generated from all twenty constructor properties; dates
 * and times stay as strings, not parsed types.
 */
data class FeatureBookingBean(var request_id: Long,  var request_status_id: Long,
                              var status_name: String, var color_code: String,
                              var start_date: String, var pickup_time: String,
                              var request_type: String, var approx_km: Int,
                              var pickup_address: String, var provider_rate: Int,
                              var walker_rate: Int, var source_city: String,
                              var cab_type: String, var destination_city: String,
                              var upperCategoryOrder: Int, var driverName: String,
                              var driverMob: String, var vechilePlateNum: String,
                              var fareType: String, var p_rpk: String)
