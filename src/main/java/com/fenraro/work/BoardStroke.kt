/*
 * Holds one whiteboard stroke, made of its color, width and a flat list of point values, and
 * converts it to and from compact JSON with the keys c, w and p.
 */
package com.fenraro.work

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BoardStroke(val color: Int, val width: Float, val pts: List<Float>) {
    fun toJson(): String {
        val a = JSONArray(); pts.forEach { a.put(it.toDouble()) }
        return JSONObject().put("c", color).put("w", width.toDouble()).put("p", a).toString()
    }
    companion object {
        /**
         * Throws JSONException when c, w or p is missing or of the wrong type; width and points go
         * through Double before becoming Float again.
         */
        @Throws(JSONException::class)
        fun parse(s: String): BoardStroke {
            val j = JSONObject(s)
            val a = j.getJSONArray("p")
            return BoardStroke(j.getInt("c"), j.getDouble("w").toFloat(),
                (0 until a.length()).map { a.getDouble(it).toFloat() })
        }
    }
}
