/*
 * Holds one provider record as a mutable Kotlin data class, with a numeric city id and an
 * is_verify value.
 */
package com.ralvenix.vendor.models

/**
 * Being a data class, its equals, hashCode and copy cover all nine properties, and each one can be
 * reassigned.
 */
data class Provider(var provider_id: Int,
                    var name: String,
                    var email: String,
                    var mobile: String,
                    var agency_name: String,
                    var address: String,
                    var pincode: String,
                    var city_id: Int,
                    var is_verify: Int)
