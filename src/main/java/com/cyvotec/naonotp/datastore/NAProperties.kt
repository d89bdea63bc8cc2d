/*
 * Persists settings in SharedPreferences through a singleton whose context must be assigned before
 * any call, because every method reads that lateinit field. otpList is computed: reading it parses
 * the JSON array stored under the otpList key into fresh NAOTPInfo objects, and assigning it
 * serializes the whole list back under that key. Editing the returned list therefore stores
 * nothing until the list is assigned again. The typed helpers use the default preferences file and
 * commit synchronously.
 */
package com.cyvotec.naonotp.datastore

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import org.json.JSONArray

object NAProperties
{
    @JvmStatic
    val shared = this;

    lateinit var context: Context

    var otpList: MutableList<NAOTPInfo>
        get()
        {
            val otpList = mutableListOf<NAOTPInfo>();
            // An empty default makes JSONArray throw at once, so on first run the getter returns
            // an empty list.
            val jsonObjectData = findProperty("otpList", "");

            try {
                val jsonArray = JSONArray(jsonObjectData)
                // With length 0 the range 0..-1 is empty, so the loop body never runs.
                for(i in 0.. (jsonArray.length()-1)){
                    val otpInfo = NAOTPInfo()
                    val jsonObject = jsonArray.getJSONObject(i)
                    otpInfo.parseJson(jsonObject)

                    otpList.add(otpInfo);
                }
            } catch (e : Exception) {
                // a missing or malformed stored list yields the entries read so far
            }

            return otpList;
        }
        set(otpList): Unit
        {
            try
            {
                val jsonArray = JSONArray();

                // Entries are written at their own indexes, so the stored order matches the list
                // order and the getter reads them back the same way.
                otpList.forEachIndexed { index, otpInfo ->
                    jsonArray.put(index, otpInfo.toJSONObject());
                }

                // The whole list replaces the previous value under the key in a single commit.
                addProperty("otpList", jsonArray.toString());
            }
            catch(e : Exception)
            {
                // the stored list is left unchanged when serialization fails
            }
        }

    // Reads from a named preferences file, not the default file behind addPropertyStringSet, so
    // the two string-set paths do not see each other's values.
    fun getPropertyStringSet(name:String = "com.cyvotec.naonotp", key:String): Set<String>
    {
        val set = context.getSharedPreferences(name, Context.MODE_PRIVATE).getStringSet(key, setOf());
        return set ?: setOf()
    }

    @JvmStatic
    fun setPropertyStringSet(name:String = "com.cyvotec.naonotp", key: String, value: Set<String>)
    {
        val editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
        editor.putStringSet(key, value);
        // commit writes synchronously and blocks the calling thread until the write finishes.
        editor.commit();
    }

    fun addBooleanProperty(key: String?, value: Boolean)
    {
        val editor = createSharedPreferences().edit()
        editor.putBoolean(key, value);
        editor.commit();
    }

    fun addIntProperty(key: String?, value: Int)
    {
        val editor = createSharedPreferences().edit()
        editor.putInt(key, value);
        editor.commit();
    }

    fun addLongProperty(key: String?, value: Long)
    {
        val editor = createSharedPreferences().edit()
        editor.putLong(key, value);
        editor.commit();
    }

    fun addProperty(key: String?, value: String)
    {
        val editor = createSharedPreferences().edit()
        editor.putString(key, value);
        editor.commit();
    }

    fun addPropertyStringSet(key: String?, value: Set<String>)
    {
        val editor = createSharedPreferences().edit()
        editor.putStringSet(key, value);
        editor.commit();
    }

    fun createSharedPreferences(): SharedPreferences
    {
        // Looked up again on each call; no helper keeps the instance.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    fun findBooleanProperty(key: String?, defaultValue: Boolean): Boolean
    {
        return createSharedPreferences().getBoolean(key, defaultValue);
    }

    fun findIntProperty(key: String?, defaultValue: Int): Int
    {
        return createSharedPreferences().getInt(key, defaultValue);
    }

    fun findLongProperty(key: String?, defaultValue: Long): Long
    {
        return createSharedPreferences().getLong(key, defaultValue);
    }

    fun findProperty(key: String?, defaultValue: String?): String
    {
        // A missing key with a null default yields an empty string instead of null.
        return createSharedPreferences().getString(key, defaultValue) ?: "";
    }

    fun findPropertyStringSet(key: String?): Set<String>
    {
        return createSharedPreferences().getStringSet(key, LinkedHashSet()) ?: LinkedHashSet();
    }

    fun removeProperty(key: String?)
    {
        val editor = createSharedPreferences().edit()
        editor.remove(key);
        editor.commit();
    }
}
