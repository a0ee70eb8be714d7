package com.talnedor.utils

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import com.talnedor.pojos.FrameItem
import org.json.JSONObject

/**
 * State shared by the template list, the editor and the saved screen for the frame being edited.
 */
object FrameUtils {
    /**
     * Key of the frame in new_frames.json.
     */
    var FRAME_NAME = ""

    /**
     * Number of photo slots (c1, c2…) of the frame.
     */
    var MASK_COUNT = 0

    /**
     * Entry i is the picked image URI of slot i, "" while the slot is empty.
     */
    val IMAGE_URI_LIST = ArrayList<String>()

    /**
     * Slot the next picked image goes to; -1 when none.
     */
    var SELECTED_INDEX = -1
    var STATUSBAR_HEIGHT = 0
    var frameWidth = 0
    var frameHeight = 0

    /**
     * Counts the objects of the square geometry ("s") whose type "t" is a photo slot, such as "c1".
     */
    fun getFrameMaskCount(frameItem: FrameItem): Int {
        val objects = JSONObject(frameItem.frameJson).getJSONArray("s")
        var count = 0
        for (i in 0 until objects.length()) {
            if (objects.getJSONObject(i).getString("t").startsWith("c")) {
                count++
            }
        }
        return count
    }

    /**
     * Resource id of the drawable with that name, 0 when there is none.
     */
    fun getDrawable(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    /**
     * The frame takes the given part of each side of the card: "1", "1" gives the card's own size,
     * so square and portrait geometry are fractions of a 1:1 or 9:16 frame.
     */
    fun calculateFrameSize(width: Int, height: Int, widthPart: String, heightPart: String) {
        frameWidth = (width * widthPart.toFloat()).toInt()
        frameHeight = (height * heightPart.toFloat()).toInt()
    }

    /**
     * Places a view of a RelativeLayout by fractions of the frame: with frameWidth 1000, w 0.5 and
     * x 0.25 it is 500 wide with a left margin of 250.
     */
    fun maskSize(view: View, x: Double, y: Double, w: Double, h: Double) {
        val params = RelativeLayout.LayoutParams((frameWidth * w).toInt(), (frameHeight * h).toInt())
        params.setMargins((frameWidth * x).toInt(), (frameHeight * y).toInt(), 0, 0)
        view.layoutParams = params
    }

    /**
     * Forgets the frame and the picked images, so the next editor visit starts empty.
     */
    fun clearData() {
        FRAME_NAME = ""
        MASK_COUNT = 0
        IMAGE_URI_LIST.clear()
        SELECTED_INDEX = -1
    }
}
