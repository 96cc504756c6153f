/*
 * Carries a provider record like Provider, but with a city name beside the city id, two document
 * strings, and no pincode.
 */
package com.ralvenix.vendor.models

/**
 * Every property is a non-null var, so each must be given at construction, and the generated
 * equals compares all eleven.
 */
data class ProviderBean(var provider_id: Int,
                        var name: String,
                        var email: String,
                        var mobile: String,
                        var agency_name: String,
                        var address: String,
                        var cityName: String,
                        var cityId: Int,
                        var document_one: String,
                        var document_two: String,
                        var is_verify: Int)
