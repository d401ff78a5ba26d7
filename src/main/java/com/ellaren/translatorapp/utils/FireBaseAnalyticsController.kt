/*
 * Logs a select-content analytics event carrying an item id, item name and content type.
 */
package com.ellaren.translatorapp.utils

import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics

class FireBaseAnalyticsController(context: Context?) {

    /**
     * A null context throws NullPointerException here, when the object is constructed.
     */
    private val firebaseAnalytics = FirebaseAnalytics.getInstance(context!!)

    fun setFireBaseAnalytics(id: String, name: String, contentType: String) {
        firebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.SELECT_CONTENT, bundleOf(
                FirebaseAnalytics.Param.ITEM_ID to id,
                FirebaseAnalytics.Param.ITEM_NAME to name,
                FirebaseAnalytics.Param.CONTENT_TYPE to contentType
            )
        )
    }
}
