package com.talnedor

import android.os.Looper
import backend.BackendServer
import org.robolectric.Shadows.shadowOf
import java.nio.file.Files

/** Shared by the tests: lets posted work (network answers, ads) reach the main looper, and runs the backend stand-in. */
object TestSupport {
    fun idle(rounds: Int = 20) = repeat(rounds) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The stand-in on the port of the app's base_url setting, with its data in a new folder. */
    fun startServer(update: String? = null, privacyPage: String? = null): BackendServer {
        val dir = Files.createTempDirectory("backend")
        update?.let { Files.writeString(dir.resolve("update.json"), it) }
        privacyPage?.let { Files.writeString(dir.resolve("privacy-policy.html"), it) }
        return BackendServer.start(8089, dir)
    }
}
