/*
 * Shows City entries in a list-style widget, one row per element with its city and state names.
 * getView reuses a recycled row when one is passed and reads the ViewHolder cached in its tag. It
 * inflates and tags a new row only when none is given. getCount, getItem and getItemId all index
 * straight into mList.
 */
package com.ralvenix.vendor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.ralvenix.vendor.R
import com.ralvenix.vendor.models.City

import java.util.ArrayList

class CityAdapter(var context: Context, var mList: ArrayList<City>) : BaseAdapter() {

    override fun getView(position: Int, view: View?, parent: ViewGroup?): View? {
        var cView = view
        val holder: ViewHolder
        // A null view means there is no recycled row; storing the holder in the tag lets later
        // calls skip the findViewById lookups.
        if (cView == null) {
            val mInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            cView = mInflater.inflate(R.layout.item_city, parent, false)
            holder = ViewHolder(cView!!)
            cView.tag = holder
        } else {
            holder = cView.tag as ViewHolder
        }
        holder.cityName.text = mList.get(position).city_name
        holder.stateName.text = mList.get(position).state_name
        return cView
    }

    override fun getItem(position: Int): Any {
        return mList[position]
    }

    /**
     * The id is just the row index, so row 3 has id 3 whatever City sits there.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return mList.size
    }

    private class ViewHolder(view: View) {
        val cityName = view.findViewById<TextView>(R.id.cityName)!!
        val stateName = view.findViewById<TextView>(R.id.stateName)!!
    }
}
