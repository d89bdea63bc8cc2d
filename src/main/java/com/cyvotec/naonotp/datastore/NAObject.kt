/*
 * Base for JSON-backed models: subclasses parse JSON themselves, while both serializers reflect
 * every field through Gson.
 */
package com.cyvotec.naonotp.datastore

import com.google.gson.Gson
import org.json.JSONObject

abstract class NAObject{

     lateinit var  tag:String

    abstract fun parseJson(jsonOject:JSONObject)
    fun toJSONObject():JSONObject {
        return JSONObject(Gson().toJson(this))
    }
    fun toJSONObjectString():String {
        return Gson().toJson(this).toString()
    }
}
