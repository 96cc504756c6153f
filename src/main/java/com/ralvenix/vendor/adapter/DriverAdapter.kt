/*
 * Lists drivers in a BaseAdapter-backed widget, each row a single label built from the driver's
 * name and mobile number. Each getView call inflates a fresh item_cab row and ignores the passed
 * view. Every member dereferences drivers with !!, so it must be non-null before the widget asks
 * for rows.
 */
package com.ralvenix.vendor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.ralvenix.vendor.R
import com.ralvenix.vendor.models.Driver

import java.util.ArrayList

class DriverAdapter(var context: Context, var drivers: ArrayList<Driver>?) : BaseAdapter() {
    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        val inflater = LayoutInflater.from(context)
        val itemView = inflater.inflate(R.layout.item_cab, null)
        val textName = itemView.findViewById<TextView>(R.id.cabItem)
        // An empty mobile shows only the name; otherwise name A with mobile 123 shows "A (123)".
        if (drivers!![position].driverMobile.length == 0) {
            textName.text = drivers!![position].name
        } else {
            textName.text = drivers!![position].name + " (" + drivers!![position].driverMobile + ")"
        }
        return itemView
    }

    override fun getItem(i: Int): Any {
        return drivers!![i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getCount(): Int {
        return drivers!!.size
    }

}
