/*
 * Stores app flags and strings in one private preferences file opened at construction, and all
 * setters share a single Editor. The billing flag is saved synchronously with commit, while the
 * other setters use apply, which writes asynchronously.
 */
package com.ellaren.translatorapp.utils

import android.content.Context

class SharedPreferences(context: Context) {
    var myPreferences = "myPrefs"
    var sharedPreferences: android.content.SharedPreferences
    var editor: android.content.SharedPreferences.Editor
    fun setAppBilling(appBilling: Boolean) {
        editor.putBoolean("appBilling", appBilling)
        editor.commit()
    }

    val appBilling: Boolean
        get() = sharedPreferences.getBoolean("appBilling", false)

    fun setSplashFlag(value: Boolean) {
        editor.putBoolean("flag", value)
        editor.apply()
    }

    val splashFlag: Boolean
        get() = sharedPreferences.getBoolean("flag", true)

    fun setDialogFlag(value: Boolean) {
        editor.putBoolean("dialogFlag", value)
        editor.apply()
    }

    fun getDialogFlag() : Boolean{
        return sharedPreferences.getBoolean("dialogFlag", true)
    }

    fun setValueString(name: String, value: String) {
        editor.putString(name, value)
        editor.apply()
    }

    fun getValueString(name: String): String? {
        // A missing key yields an empty string, not null.
        return sharedPreferences.getString(name, "")
    }

    /**
     * Runs after myPreferences is set, because initializers and init blocks run in declaration
     * order.
     */
    init {
        sharedPreferences = context.getSharedPreferences(myPreferences, Context.MODE_PRIVATE)
        editor = sharedPreferences.edit()
    }
}
