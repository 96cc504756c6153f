package com.ralvenix.vendor.models

import android.location.Address

class GeoSearchResult(val address: Address) {

    /**
     * Lines are joined with no separator, and a non-null feature name prefixes them.
     */
    override fun toString(): String {
        var addressText = ""

        if (address.featureName != null) {
            addressText = address.featureName + ", "
        }

        for (i in 0..address.maxAddressLineIndex) {
            addressText += address.getAddressLine(i)
        }

        return addressText
    }

    fun getTwoLineAddress(): String {
        var addressText = ""
        addressText += address.getAddressLine(0) + "\n"

        for (i in 1..address.maxAddressLineIndex) {
            addressText += address.getAddressLine(i) + ", "
        }
        // Drop the trailing separator: ", " after the later lines, or the newline after a lone first line
        return addressText.removeSuffix(", ").removeSuffix("\n")
    }
}
