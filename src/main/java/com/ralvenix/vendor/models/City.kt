/*
 * Mutable data class for a city; city_id is a String, not an Int.
 */
package com.ralvenix.vendor.models

data class City(var city_id: String,
                var city_name: String,
                var state_name: String
)
