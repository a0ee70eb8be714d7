package com.talnedor.screenshot

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.view.View
import com.talnedor.R
import java.io.File
import java.io.FileOutputStream

object ScreenshotUtils {

    /**
     * Draws the view into a bitmap of its size, less any part of it lying under a navigation bar of
     * navigationBarHeight pixels at the bottom of its window (0 when there is no bar). Parts the
     * view leaves transparent come out white, as JPEG keeps no transparency.
     */
    fun loadBitmapFromView(view: View, navigationBarHeight: Int): Bitmap {
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val height = Math.min(view.height, view.rootView.height - navigationBarHeight - location[1])
        val bitmap = Bitmap.createBitmap(view.width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        view.draw(canvas)
        return bitmap
    }

    /**
     * DCIM/<app_folder_name without spaces>, the folder the saved tab lists; created when missing.
     */
    fun getMainDirectoryName(context: Context): File {
        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            context.getString(R.string.app_folder_name).replace(" ", "").trim { it <= ' ' }
        )
        if (!directory.exists()) {
            directory.mkdirs()
        }
        return directory
    }

    /**
     * Writes the bitmap as a JPEG named fileName into directory and returns the file.
     */
    fun store(context: Context, bitmap: Bitmap, fileName: String, directory: File): File {
        val file = File(directory, fileName)
        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
        }
        return file
    }
}
