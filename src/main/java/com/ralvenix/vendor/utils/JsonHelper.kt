package com.ralvenix.vendor.utils

import org.json.JSONArray

object JsonHelper {
    /**
     * Reads a JSON array of flat objects into one map of string values per object.
     */
    fun fromJsonMap(json: String): List<Map<String, String>> {
        val array = JSONArray(json)
        val list = ArrayList<Map<String, String>>()
        for (i in 0 until array.length()) {
            val item = array.getJSONObject(i)
            val map = HashMap<String, String>()
            for (key in item.keys()) {
                map[key] = item.getString(key)
            }
            list.add(map)
        }
        return list
    }
}
