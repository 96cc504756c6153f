/*
 * Shows booking rows in a RecyclerView and sends taps on a row's buttons to a
 * CancelBookingCallBack. onCreateViewHolder inflates item_booking, and BookingViewHolder looks up
 * its views once. onBindViewHolder fills those views from mList and picks the duty label and the
 * visibility of the options view from request_status_id. Both buttons go through onRowButtonClick,
 * which tells them apart by view id and passes the row's request_id to the callback.
 */
package com.ralvenix.vendor.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralvenix.vendor.R
import com.ralvenix.vendor.models.FeatureBookingBean
import kotlinx.android.synthetic.main.item_booking.view.*

class BookingListAdapter(var context: Context, var mList: List<FeatureBookingBean>, var cancelbookingcallback:CancelBookingCallBack?):RecyclerView.Adapter<BookingListAdapter.BookingViewHolder>(){


    // Implemented by the host. cancelBooking gets a row's request_id from the options view.
    // dutyBooking also gets that row's request_status_id, the same value that picked the Start or
    // End duty label.
    interface CancelBookingCallBack {

        fun cancelBooking(requestId:Long)
        fun dutyBooking(requestId:Long, requestStatus:Long)
        }

    override fun onBindViewHolder(holder: BookingViewHolder, position: Int) {
        // request_type is wrapped in a font tag so only that word is orange. The SPANNABLE buffer
        // type keeps the styling in the text.
        holder.item_info.setText(
                Html.fromHtml("<font color='#F77D0A'>" + mList[position].request_type + "</font> from "
                        + mList[position].source_city + " to " + mList[position].destination_city), TextView.BufferType.SPANNABLE)
        holder.cab_info.text = "Cab : " + mList[position].cab_type + " (" + mList[position].vechilePlateNum + ")"
        holder.vendor_rate.text = "Vendor Rate : "+context.getString(R.string.rs) + " " + mList[position].provider_rate.toString()
        holder.newbookingdate.text  = mList[position].start_date  +" "+ mList[position].pickup_time
        holder.status.text = "Status : "+ mList[position].status_name
        // color_code must be a string that Color.parseColor accepts, such as "#RRGGBB"; otherwise
        // it throws IllegalArgumentException.
        holder.status.setTextColor(Color.parseColor(mList[position].color_code))
        holder.drivername.text = "Driver name : "+ mList[position].driverName
        holder.drivermobile.text = "Driver mobile : "+ mList[position].driverMob
        holder.kmlimit.text = "KM Limit : "+ mList[position].approx_km
        holder.included.text =  "("+ mList[position].fareType+")"
        holder.extras.text =  "Extra RPK : "+context.getString(R.string.rs) + " " + mList[position].p_rpk

        // Status id 2 shows "Start duty" together with the options view; every other id shows "End
        // duty" and hides it. Both branches set visibility, so a recycled holder never keeps the
        // state of its previous row.
        if(mList[position].request_status_id==2L) {
            holder.dutystatus.text =  "Start duty"
            holder.textViewOptions.visibility = View.VISIBLE
        } else {
            holder.textViewOptions.visibility = View.GONE
            holder.dutystatus.text =  "End duty"
        }
        // The row position is kept in the tag for the click handlers
        holder.textViewOptions.tag = position
        holder.dutystatus.tag = position
        // The listeners are set again on every bind. The tag is read when the click happens, so it
        // yields the position of the latest bind of this holder.
        holder.dutystatus.setOnClickListener {
            val position = it.getTag() as Int
            onRowButtonClick(it, position)
        }

        holder.textViewOptions.setOnClickListener {
            val position = it.getTag() as Int
            onRowButtonClick(it, position)
        }

    }

    // Dispatches on the id of the clicked view; a view with any other id does nothing.
    // cancelbookingcallback must be non-null when a button is tapped, or the !! throws. The result
    // is always true.
    private fun onRowButtonClick(item: View, position: Int): Boolean {
        when (item.id) {
            R.id.textViewOptions -> {
                cancelbookingcallback!!.cancelBooking(mList[position].request_id)
            }
            R.id.dutystatus -> {
                cancelbookingcallback!!.dutyBooking(mList[position].request_id,mList[position].request_status_id)
            }
        }
        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_booking, parent, false)
        return BookingViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    // Caches the row's views through the synthetic item_booking accessors, so binding does not
    // search the layout again.
    public class BookingViewHolder(view:View):RecyclerView.ViewHolder(view){
       var dutystatus = view.dutystatus
        var item_info=view.item_info
        var cab_info = view.cab_info
        var newbookingdate = view.newbookingdate
        var drivername = view.drivername
        var drivermobile = view.drivermobile
        var kmlimit = view.kmlimit
        var vendor_rate = view.vendor_rate
        var extras = view.extras
        var included = view.included
        var status =view.status
        var textViewOptions=view.textViewOptions
    }
}
