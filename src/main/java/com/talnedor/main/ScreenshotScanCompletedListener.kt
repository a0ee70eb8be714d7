/*
 * Receives media scanner completion callbacks and ignores both the path and the Uri.
 */
package com.talnedor.main

import android.media.MediaScannerConnection
import android.net.Uri

object ScreenshotScanCompletedListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {

    }
}
