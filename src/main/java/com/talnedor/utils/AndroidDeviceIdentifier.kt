package com.talnedor.utils

import android.content.Context
import android.provider.Settings
import java.util.UUID

object AndroidDeviceIdentifier {
    private const val KEY_DEVICE_ID = "KEY_DEVICE_ID"

    /**
     * The system's ANDROID_ID; when there is none, a random UUID made once and kept in the app's
     * preferences.
     */
    fun getUniqueDeviceIdentifier(context: Context): String {
        val androidId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        if (androidId != null) {
            return androidId
        }
        val storeUserData = StoreUserData(context)
        val storedId = storeUserData.getString(KEY_DEVICE_ID)
        if (!storedId.isNullOrEmpty()) {
            return storedId
        }
        val newId = UUID.randomUUID().toString()
        storeUserData.setString(KEY_DEVICE_ID, newId)
        return newId
    }
}
