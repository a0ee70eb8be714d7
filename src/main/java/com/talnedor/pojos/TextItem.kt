/*
 * Mutable, serializable settings for one text overlay: content, size, color, rotation angle,
 * alignment, dimensions and font name.
 */
package com.talnedor.pojos

import android.graphics.Color
import java.io.Serializable

class TextItem: Serializable {
    var text: String = ""
    var textSize: Float = 14.0f
    var textColor: Int = Color.BLACK
    var angle: Float = 0.00f
    var textAlign: Int = 1
    var width: Int = 0
    var height: Int = 0
    var fontName: String = ""
}
