/*
 * Holds one frame's identifier, image reference, JSON text and a list of text overlays, all
 * serializable.
 */
package com.talnedor.pojos

import java.io.Serializable
import java.util.ArrayList

class FrameItem : Serializable {
    var frameId = ""
    var frameImage = ""
    var textItemsList: ArrayList<TextItem> = ArrayList()
    var frameJson=""
}
