package com.ralvenix.vendor.models

import android.location.Address

class GeoSearchResult(val address: Address) {

    /**
     * Lines are joined with no separator, and a non-null feature name prefixes the full Address
     * string.
     */
    override fun toString(): String {
        var addressText = ""

        if (address.featureName != null) {
            addressText = address.toString() + ", "
        }

        for (i in 0 until address.maxAddressLineIndex) {
            addressText += address.getAddressLine(i)
        }

        return addressText
    }

    fun getAddress_2(): String {
        var addressText = ""
        addressText += address.getAddressLine(0) + "\n"

        for (i in 1 until address.maxAddressLineIndex) {
            addressText += address.getAddressLine(i) + ", "
        }
        // Drop the trailing two-character separator
        return addressText.substring(0, addressText.length - 2)
    }
}
