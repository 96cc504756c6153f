/*
 * Binds DriverBean entries to RecyclerView rows showing name, mobile number, a verification label
 * and a profile picture. onBindViewHolder fills a row, stores the row position in the edit
 * control's tag and wires its click to doEdit. doEdit reads that tag back and reports the driver's
 * id through CustomClickListener. The picture is loaded with Glide from the image base URL plus
 * "driver/" and the file name.
 */
package com.ralvenix.vendor.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ralvenix.vendor.R
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.models.DriverBean

import de.hdodenhof.circleimageview.CircleImageView

class DriverListAdapter(
    var context: Context,
    var mList: List<DriverBean>,
    var customClickListener: CustomClickListener?
) : RecyclerView.Adapter<DriverListAdapter.DriverViewHolder>() {

    /**
     * Receives the driver_id of the row whose edit control was tapped.
     */
    interface CustomClickListener {
        fun onClick(driverId: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DriverViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_list_driver, parent, false)
        return DriverViewHolder(v)
    }

    override fun onBindViewHolder(holder: DriverViewHolder, position: Int) {
        holder.item_data.text = mList.get(position).name
        holder.item_info.text = mList.get(position).mobilenumber

        // Any non-zero is_verify hides the edit control for this row; zero shows it.
        if (mList.get(position).is_verify != 0) {
            holder.editView.visibility = View.GONE
        } else {
            holder.editView.visibility = View.VISIBLE
        }

        // Code 2 shows "Verified" in the success colour and 1 "Not Verified" in the error colour;
        // any other code clears the label.
        verificationStatus(mList.get(position).is_verify, holder)

        // Only a non-null, non-empty file name starts a load, and the same default drawable serves
        // as placeholder and error image.
        if (mList.get(position).driverImg != null && !mList.get(position).driverImg.equals("")) {
            Glide.with(context)
                .load(AppConstant.imgUrl + "driver/" + mList.get(position).driverImg)
                .thumbnail(0.5f)
                .apply(
                    RequestOptions().placeholder(R.drawable.if_profle_1055000)
                        .error(R.drawable.if_profle_1055000)
                )
                .into(holder.driver_profile)
        } else {
            // Clearing cancels any load still pending on this recycled view, so an older request
            // cannot later replace the default picture.
            Glide.with(context).clear(holder.driver_profile)
            holder.driver_profile.setImageResource(R.drawable.if_profle_1055000)
        }

        // The position is captured at bind time, and doEdit looks it up in mList when the control
        // is tapped.
        holder.editView.tag = position

        holder.editView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                doEdit(view)
            }
        })
    }

    /**
     * Codes 1 and 2 set both colour and text; any other code clears only the text and leaves the
     * colour from the row's last binding.
     */
    private fun verificationStatus(verificationCode: Int, holder: DriverViewHolder) {
        when (verificationCode) {
            2 -> {
                holder.verificationStatus.setTextColor(context.getResources().getColor(R.color.colorSuccess))
                holder.verificationStatus.text = "Verified"
            }
            1 -> {
                holder.verificationStatus.setTextColor(context.getResources().getColor(R.color.colorError))
                holder.verificationStatus.text = "Not Verified"
            }
            else -> holder.verificationStatus.text = ""
        }
    }

    /**
     * Expects the Int tag set in onBindViewHolder; a missing or non-Int tag, or a null
     * customClickListener, throws here.
     */
    fun doEdit(view: View) {
        val itemId = view.tag as Int?
        customClickListener!!.onClick(mList.get(itemId!!).driver_id)
    }

    override fun getItemCount(): Int = mList.size

    /**
     * Looks up the five views once per inflated row, so each binding only sets their contents.
     */
    class DriverViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var item_data = view.findViewById<TextView>(R.id.item_data)
        var item_info = view.findViewById<TextView>(R.id.item_info)
        var editView = view.findViewById<TextView>(R.id.editView)
        var verificationStatus = view.findViewById<TextView>(R.id.verificationStatus)
        var driver_profile = view.findViewById<CircleImageView>(R.id.driver_profile)
    }
}
