/*
 * Binds a list of VendorBean bookings into RecyclerView rows inflated from item_vendor, showing
 * route, cab type, rate and dates, and forwards the two button taps to a BookingCallBack. Each
 * row's buttons carry their adapter position as a view tag, so the listeners look up the clicked
 * row's bean in mList. The accept tap is gated by amount, minamount and allow_min_balance_duty.
 * Listeners read these fields at click time, so new values take effect on the next tap without a
 * rebind, while a changed mList needs a notify call.
 */
package com.ralvenix.vendor.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.ralvenix.vendor.R
import com.ralvenix.vendor.models.VendorBean

class VendorListAdapter(var context: Context, var mList: List<VendorBean>, var amount: Double, var minamount: Double, var allow_min_balance_duty: Int, var bookingCallBack: BookingCallBack?) : RecyclerView.Adapter<VendorListAdapter.VendorViewHolder>() {

    /**
     * The host implements this, and the adapter calls it only from the row click listeners.
     */
    interface BookingCallBack {
        fun alertAmount()

        /**
         * Called only when accepting is allowed, and handed the adapter's current balance values
         * for the host's confirmation step.
         */
        fun alertBeforeAccepting(vendorBean: VendorBean, allow_min_balance_duty: Int, minamount: Double, amount: Double)

        fun faredetails(vendorBean: VendorBean)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VendorViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_vendor, parent, false)
        return VendorViewHolder(v)
    }
    override fun onBindViewHolder(holder: VendorViewHolder, position: Int) {

        // Only the request type is wrapped in a font tag and coloured, and the SPANNABLE buffer
        // type keeps that span. For example, "One Way", "A", "B" shows as "One Way from A to B"
        // with "One Way" coloured.
        holder.item_info.setText(Html.fromHtml("<font color='#F77D0A'>"+mList[position].request_type+"</font>" +" from "+mList[position].source_city + " to "+mList[position].destination_city), TextView.BufferType.SPANNABLE)
        holder.cab_info.setText(mList[position].cab_type)
        holder.totalamount.setText(context.getString(R.string.rs) + " " + mList[position].provider_rate.toString())
        // The match ignores case, so "Round Trip" also shows the end date after the pickup time.
        if (mList[position].request_type.equals("round trip", ignoreCase = true)) {
            holder.newbookingdate.setText(mList[position].start_date + " " + mList[position].pickup_time + " to " + mList[position].end_date)
        } else {
            holder.newbookingdate.setText(mList[position].start_date + " " + mList[position].pickup_time)
        }
        // Holders are recycled, so each bind overwrites the tag and a click always reads the
        // position last bound to that row.
        holder.acceptbooking.setTag(position)
        holder.fare_details.setTag(position)

        holder.fare_details.setOnClickListener { v ->
            val index = v.getTag() as Int
            bookingCallBack!!.faredetails(mList[index])
        }
        holder.acceptbooking.setOnClickListener { v ->
            if (allow_min_balance_duty == 0 && amount >= minamount || allow_min_balance_duty == 1) {
                val index = v.getTag() as Int
                bookingCallBack!!.alertBeforeAccepting(mList[index], allow_min_balance_duty, minamount, amount)
            } else {
                bookingCallBack!!.alertAmount()
            }
        }
    }



    override fun getItemCount(): Int {
        return mList.size
    }
    /**
     * Looks up the row's views once per inflated row, so binding only sets their contents.
     */
    class VendorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item_info: TextView
        var cab_info: TextView
        var acceptbooking: Button
        var totalamount: TextView
        var newbookingdate: TextView
        var fare_details:TextView

        init {
            item_info = view.findViewById(R.id.item_info)
            cab_info = view.findViewById(R.id.cab_info)
            acceptbooking = view.findViewById(R.id.acceptbooking)
            totalamount = view.findViewById(R.id.totalamount)
            newbookingdate = view.findViewById(R.id.newbookingdate)
            fare_details=view.findViewById(R.id.fare_details)
        }

    }
}
