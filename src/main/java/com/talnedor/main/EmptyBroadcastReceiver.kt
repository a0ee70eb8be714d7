package com.talnedor.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver that ignores every broadcast it gets.
 */
class EmptyBroadcastReceiver : BroadcastReceiver() {
    /**
     * Both arguments may be null. Neither is read.
     */
    override fun onReceive(context: Context?, intent: Intent?) {}
}
