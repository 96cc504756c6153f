/*
 * Holds one account record as a mutable data class, alongside a Boolean isexpand flag and a
 * RequestBean that may be null.
 */
package com.ralvenix.vendor.models

/**
 * Generated equals, hashCode and copy cover every constructor property, so toggling isexpand alone
 * changes equality.
 */
data class AccountBean(var id: Int,
                       var provider_id: Int,
                       var amount: Double,
                       var type: String,
                       var reference_no: String,
                       var transaction_id: String,
                       var transaction_type: Int,
                       var description: String,
                       var created_by: String,
                       var created_type: String,
                       var updated_at: String,var isexpand: Boolean,var requestBean: RequestBean?)
