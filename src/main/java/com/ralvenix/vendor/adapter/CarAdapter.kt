/*
 * Supplies Detail entries to an AdapterView as item_cab rows labelled with the model name, plus
 * the registration when there is one. details must be non-null whenever the adapter is queried,
 * and item ids are positions.
 */
package com.ralvenix.vendor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.ralvenix.vendor.R
import com.ralvenix.vendor.models.Detail

class CarAdapter(var context :Context, var details: ArrayList<Detail>?): BaseAdapter(){
    override fun getView(position: Int, view: View?, parent: ViewGroup?): View {

        val itemView = LayoutInflater.from(context).inflate(R.layout.item_cab, null)
        val textView = itemView.findViewById<TextView>(R.id.cabItem)
        // An empty reg_number shows just the name. Otherwise, model "Sedan" with reg "AB12" gives
        // "Sedan (AB12)".
        if(details!![position].reg_number.equals("")){
            textView.text = details!![position].model_name
        }else{
            textView.text = details!![position].model_name+" ("+details!![position].reg_number+")"
        }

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
