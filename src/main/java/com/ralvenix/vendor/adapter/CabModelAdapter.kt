/*
 * Supplies CabModel entries to an AdapterView such as a spinner, inflating an item_cab row that
 * shows the entry's model_name. details must be non-null whenever the adapter is queried, and item
 * ids are simply positions.
 */
package com.ralvenix.vendor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralvenix.vendor.R
import com.ralvenix.vendor.models.CabModel

class CabModelAdapter(var context :Context, var details: ArrayList<CabModel>?): BaseAdapter(){
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {

        val itemView = LayoutInflater.from(context).inflate(R.layout.item_cab, null)
        val textView = itemView.findViewById<TextView>(R.id.cabItem)
        textView.text = details!![position].model_name
        return itemView
    }

    override fun getItem(position: Int): Any {
      return  details!![position]
    }

    override fun getCount(): Int {
       return details!!.size
    }

    override fun getItemId(position: Int): Long {
       return position.toLong()
    }
}
