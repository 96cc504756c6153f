/*
 * Holds one request's record: identifiers, dates and pickup time, route cities and address,
 * distance, rates, fare details and instructions.
 */
package com.ralvenix.vendor.models

/**
 * All nineteen properties are mutable, non-null and have no defaults, so every value must be given
 * on construction; equality, hashing and copy cover all of them.
 */
data class VendorBean (var request_id: Long,var request_status_id: Long,var start_date: String,var end_date: String,var pickup_time: String,var request_type: String,
                       var approx_km: Int,var pickup_address: String,var provider_rate: Int,var walker_rate: Int,var source_city: String,var cab_type: String,var destination_city: String,var upperCategoryOrder: Int,
                       var fareType: String,var p_rpk: String,var provider_ta_da: Int,var provider_min_km: Int,var special_instructions: String)
