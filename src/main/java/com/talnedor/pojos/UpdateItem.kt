/*
 * Nests serializable holders: the top level keeps a server time and status flag, data wraps
 * update, which keeps a url, version number, type and show_on.
 */
package com.talnedor.pojos

import java.io.Serializable

class UpdateItem : Serializable {
    var server_time: Long = 0
    var status: Boolean = false
    /**
     * Starts as a fresh instance, so data.update can be read before anything is assigned.
     */
    var data = DataBean()

    class DataBean : Serializable {
        var update = UpdateBean()

        class UpdateBean : Serializable {
            var url: String = ""
            var cur_ver: Int = 0
            var type: String = ""
            var show_on: String = ""
        }
    }
}
