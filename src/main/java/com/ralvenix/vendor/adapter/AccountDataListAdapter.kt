/*
 * Binds a list of account transactions to rows of a RecyclerView. Each row shows a description
 * with transaction id, a colored amount and a date. Rows of transaction type 0 also get a toggle
 * that opens a detail panel when the item carries a requestBean. The expand flag lives on each
 * AccountBean, so the open or closed state survives view recycling and is restored on every bind.
 * AccountViewHolder looks up each row's views once when the row is inflated, and onBindViewHolder
 * reuses those references on each bind.
 */
package com.ralvenix.vendor.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ralvenix.vendor.R
import com.ralvenix.vendor.models.AccountBean

class AccountDataListAdapter(var context: Context, var mList: List<AccountBean>) : RecyclerView.Adapter<AccountDataListAdapter.AccountViewHolder>() {
    /**
     * Every view state is set on both branches, because a recycled holder still carries the text,
     * visibility and icon of the item it showed before.
     */
    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        // Type 0 puts the id on its own line under the description. Any other type keeps it on the
        // same line after a space.
        if (mList[position].transaction_type == 0) {
            holder.item_info.text = mList[position].description + "\n#" + mList[position].transaction_id
        } else {
            holder.item_info.text = mList[position].description + " #" + mList[position].transaction_id
        }
        // Zero counts as non-negative and gets the success color. For example, an amount of -150
        // is shown in the error color as the rs string, a space and -150.
        if (mList[position].amount >= 0) {
            holder.totalamount.setTextColor(context.resources.getColor(R.color.colorSuccess))
        } else {
            holder.totalamount.setTextColor(context.resources.getColor(R.color.colorError))
        }
        holder.totalamount.text = context.getString(R.string.rs) + " " + mList[position].amount.toString()
        holder.newbookingdate.text = mList[position].updated_at
        // Only type 0 rows can expand. For other types the toggle is hidden, but the panel
        // visibility below still follows the bean's flag and requestBean.
        if (mList[position].transaction_type != 0) {
            holder.togglebtn.visibility = View.GONE
        } else {
            holder.togglebtn.visibility = View.VISIBLE
        }

        // The click handler reads the row's position from this tag, so rebinding a recycled holder
        // points the listener at the new item.
        holder.togglebtn.tag = position

        // Detail lines are filled only when a requestBean is present, and the panel and arrow follow
        // the item's expand flag; otherwise the panel is collapsed.
        holder.togglebtn.setImageResource(if (mList[position].isexpand) R.drawable.baseline_keyboard_arrow_up_black_24 else R.drawable.baseline_keyboard_arrow_down_black_24)
        if (mList[position].requestBean != null) {
            holder.expandId.visibility = if (mList[position].isexpand) View.VISIBLE else View.GONE
            holder.totalamountItem.text = "Total Amount: " + context.getString(R.string.rs) + " " + mList[position].requestBean!!.total_amount
            holder.balanceItem.text = "Balance Amount: " + context.getString(R.string.rs) + " " + mList[position].requestBean!!.balance_amount
            holder.advanceItem.text = "Advance Amount: " + context.getString(R.string.rs) + " " + mList[position].requestBean!!.advance_amount
            holder.pickup_address.text = "Pickup Address: " + mList[position].requestBean!!.pickup_address
            holder.cabItem.text = "Cab: " + mList[position].requestBean!!.cab
            holder.driverItem.text = "Driver: " + mList[position].requestBean!!.driver
            holder.shareItem.text = "Your Share Amount: " + context.getString(R.string.rs) + " " + mList[position].requestBean!!.provider_rate
            holder.ralvenixItem.text = "Ralvenix Balance Share Amount: " + context.getString(R.string.rs) + " " + mList[position].requestBean!!.ralvenix_amount
        } else {
            holder.expandId.visibility = View.GONE
        }
        // A new listener replaces the old one on every bind. It flips the bean's isexpand flag and
        // updates the panel and arrow directly, without a rebind.
        holder.togglebtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val pos = v!!.tag as Int
                if (!mList[pos].isexpand) {
                    mList[pos].isexpand = true
                    // Expanding a row without a requestBean only changes the flag and arrow, and
                    // the panel stays hidden.
                    if (mList[pos].requestBean != null) {
                        holder.expandId.visibility = View.VISIBLE
                    }
                    holder.togglebtn.setImageResource(R.drawable.baseline_keyboard_arrow_up_black_24)
                } else {
                    mList[pos].isexpand = false
                    holder.expandId.visibility = View.GONE
                    holder.togglebtn.setImageResource(R.drawable.baseline_keyboard_arrow_down_black_24)

                }
            }

        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView itself,
        // while parent still supplies the layout params.
        return AccountViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_account_data, parent, false))
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    public class AccountViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item_info: TextView = view.findViewById(R.id.item_info)
        var totalamount: TextView = view.findViewById(R.id.totalamount)
        var newbookingdate: TextView = view.findViewById(R.id.newbookingdate)
        var togglebtn: ImageView = view.findViewById(R.id.togglebtn)
        var expandId: LinearLayout = view.findViewById(R.id.expandId)
        var pickup_address: TextView = view.findViewById(R.id.pickup_address)
        var cabItem: TextView = view.findViewById(R.id.cabItem)
        var driverItem: TextView = view.findViewById(R.id.driverItem)
        var totalamountItem: TextView = view.findViewById(R.id.totalamountItem)
        var advanceItem: TextView = view.findViewById(R.id.advanceItem)
        var balanceItem: TextView = view.findViewById(R.id.balanceItem)
        var shareItem: TextView = view.findViewById(R.id.shareItem)
        var ralvenixItem: TextView = view.findViewById(R.id.ralvenixItem)
    }
}
