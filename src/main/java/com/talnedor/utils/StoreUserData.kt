/*
 * Wraps one private SharedPreferences file, named from the package name, in typed getters and
 * setters. Every method reopens that file into pref before using it. Setters write with apply, so
 * the disk write happens in the background. Doubles are kept as strings and parsed back. Getters
 * return fixed defaults for missing keys.
 */
package com.talnedor.utils

import android.content.Context
import android.content.SharedPreferences

class StoreUserData(val parentActivity:Context) {


    /**
     * Preferences file name from the package name, e.g. "com.Birthday.app" gives
     * "com_talnedor_app".
     */
    val APP_KEY=parentActivity.packageName.replace(Regex("\\."),"_").toLowerCase()
    /**
     * Stays unset until some method runs; reading it before any call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var pref: SharedPreferences

    fun setString(key: String, value: String) {
        pref = parentActivity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putString(key, value)
        edit.apply()
    }



    fun setInt(key: String, value: Int) {
        pref = parentActivity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putInt(key, value)
        edit.apply()
    }
    fun setLong(key: String, value:Long) {
        pref = parentActivity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putLong(key, value)
        edit.apply()
    }
    fun setBoolean(key: String, value: Boolean) {
        pref = parentActivity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putBoolean(key, value)
        edit.apply()
    }
    /**
     * Stored as its text form, e.g. 2.5 becomes "2.5", so the value lives under a string entry and
     * is read back only through getDouble.
     */
    fun setDouble(key: String, value: Double) {
        pref = parentActivity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE)
        val edit = pref.edit()
        edit.putString(key, value.toString())
        edit.apply()
    }
    fun getDouble(key: String):Double? {
        pref = parentActivity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE)
        var double: Double?=null
        if (pref.getString(key, "")!!.isNotEmpty()) {
            double = pref.getString(key, "")!!.toDouble()
        }
        return double
    }
    fun getLong(key: String): Long {

        pref = parentActivity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE)
        // A missing key yields 0, which looks the same as a stored 0; is_exist tells the two
        // apart.
        return pref.getLong(key, 0)
    }
    fun getInt(key: String): Int {

        pref = parentActivity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE)
        // A missing key yields -1, so a stored -1 cannot be told from absence without is_exist.
        return pref.getInt(key, -1)
    }

    fun getBoolean(key: String): Boolean {
        pref = parentActivity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE)
        return pref.getBoolean(key,false)
    }


    fun getString(key: String): String? {
        pref = parentActivity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE)
        // A missing key yields an empty string rather than null.
        return pref.getString(key, "")
    }


    fun is_exist(key: String): Boolean {
        pref = parentActivity.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE)
        return pref.contains(key)
    }

    /**
     * Uses the passed context instead of parentActivity and removes every key in the file,
     * asynchronously through apply.
     */
    fun clearData(context:Context){
        context.getSharedPreferences(APP_KEY, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
