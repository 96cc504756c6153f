/*
 * Backs an autocomplete field with city suggestions fetched from the server. When the widget
 * filters, performFiltering passes the typed text to autocomplete, which queries the cities search
 * endpoint and turns each "data" entry into a City. publishResults then swaps resultList and
 * notifies the widget. getView shows each suggestion as "city, state". autocomplete is
 * synchronized, so overlapping filter runs query the server one at a time.
 */
package com.ralvenix.vendor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.ralvenix.vendor.R
import com.ralvenix.vendor.constants.AppConstant
import com.ralvenix.vendor.models.City
import com.ralvenix.vendor.webservice.WebserviceImplementation

import java.net.URLEncoder
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class GeoAutoCompleteAdapter(context: Context) : BaseAdapter(), Filterable {
    private val mContext: Context = context
    private var resultList: ArrayList<City> = ArrayList()

    override fun getCount(): Int {
        return resultList.size
    }

    override fun getItem(index: Int): City {
        return resultList[index]
    }

    /**
     * Reuses convertView when one is passed; for example, city Pune with state Maharashtra
     * displays "Pune, Maharashtra".
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            val inflater =
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(R.layout.geo_search_result, parent, false)
        }
        convertView!!.findViewById<TextView>(R.id.geo_search_result_text).text =
            getItem(
                position
            ).city_name + ", " + getItem(position).state_name
        return convertView
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getFilter(): Filter {

        return object : Filter() {
            /**
             * Filter calls this on a worker thread, so the blocking network call in autocomplete
             * stays off the UI thread.
             */
            override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {
                var filterResults = Filter.FilterResults()
                // A null constraint returns empty results with count 0, which publishResults
                // treats as no matches.
                if (constraint != null) {
                    val results = autocomplete(constraint.toString())
                    filterResults.values = results
                    filterResults.count = results.size
                }
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: Filter.FilterResults) {
                // Otherwise resultList keeps its earlier entries while the widget is told the data
                // is invalid.
                if (results.values != null && results.count > 0) {
                    resultList = results.values as ArrayList<City>
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }

    /**
     * The input is URL-encoded as UTF-8 before it is appended as the search parameter, so "New
     * Delhi" is sent as "New+Delhi".
     */
    @Synchronized
    private fun autocomplete(input: String): ArrayList<City> {
        var s =
            WebserviceImplementation().getService(AppConstant.appUrl + "v1/providers/cities?search=" + URLEncoder.encode(input, "UTF-8"))
        var loResponse = JSONObject(s)
        // A new list of its own: the adapter's list is replaced only in publishResults, on the UI thread.
        val cities = ArrayList<City>()

        // The response must hold a top-level "data" array, and each entry needs city_id, city_name
        // and state_name; a missing key throws JSONException. An empty array gives an empty list.
        var arr = loResponse.getJSONArray("data")
        for (a in 0 until arr.length()) {
            var loJsonObject = arr.getJSONObject(a)
            var city = City(
                loJsonObject.getString("city_id"),
                loJsonObject.getString("city_name"),
                loJsonObject.getString("state_name")
            )
            cities.add(city)
        }
        return cities
    }
}
