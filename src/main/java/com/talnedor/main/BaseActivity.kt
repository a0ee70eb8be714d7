/*
 * Base activity that gives subclasses a StoreUserData instance, a self reference and helpers that
 * share an image file through an ACTION_SEND intent. onCreate must run before any helper, since
 * the lateinit activity is used for install checks and snack bars. The generic helper opens a
 * chooser over any app. The Facebook, Instagram and WhatsApp helpers first check the package with
 * Utils.isAppInstalled, pin the intent to it, and show a snack bar when it is missing or launching
 * throws. Each helper wraps the path with Uri.fromFile. Message text comes from Utils.subject,
 * contentString and BITLY_LINK, except Facebook, which takes the caller's content.
 */
package com.talnedor.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.talnedor.utils.StoreUserData
import com.talnedor.utils.Utils

import java.io.File

open class BaseActivity : AppCompatActivity() {

    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var storeUserData: StoreUserData
    /**
     * Set to this, so the Utils calls have a context.
     */
    lateinit var activity: AppCompatActivity
    var mLastClickTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = this
        storeUserData = StoreUserData(activity)
    }

    fun shareToAll(view: View, filePath: String) {
        try {
            val intentShareFile = Intent()
            intentShareFile.action = Intent.ACTION_SEND
            intentShareFile.putExtra(Intent.EXTRA_SUBJECT, Utils.subject)
            // The body is contentString, then BITLY_LINK, then a space and two newlines.
            intentShareFile.putExtra(Intent.EXTRA_TEXT, Utils.contentString + Utils.BITLY_LINK + " \n\n")
            intentShareFile.type = "image/*"
            intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filePath)))

            // Any app that accepts image sends may answer. A launch failure shows the
            // not-installed message in the catch.
            startActivity(Intent.createChooser(intentShareFile, "Share Birthday wishes"))
        } catch (e: Exception) {
            Utils.showSnackBar(activity, view, "Application not installed in device.")
            e.printStackTrace()
        }
    }

    fun shareToFacebook(view: View, content: String, filePath: String) {
        try {
            // When the check fails, nothing is started and only the snack bar appears.
            if (Utils.isAppInstalled(activity, "com.facebook.katana")) {
                val intentShareFile = Intent()
                intentShareFile.action = Intent.ACTION_SEND
                intentShareFile.setPackage("com.facebook.katana")
                intentShareFile.putExtra(Intent.EXTRA_TEXT, content)
                intentShareFile.type = "image/*"
                intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filePath)))

                // With setPackage applied, the chooser lists only targets in that package.
                startActivity(Intent.createChooser(intentShareFile, "Share Birthday wishes"))
            } else
                Utils.showSnackBar(activity, view, "You need to first install Facebook app to share content on Facebook.")
        } catch (e: Exception) {
            Utils.showSnackBar(activity, view, "You need to first install Facebook app to share content on Facebook.")
            e.printStackTrace()
        }
    }

    fun shareToInstagram(view: View, filePath: String) {
        try {
            if (Utils.isAppInstalled(activity, "com.instagram.android")) {
                val intent: Intent = Intent(Intent.ACTION_SEND)
                intent.setPackage("com.instagram.android")
                intent.type = "image/*"
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filePath)))
                intent.putExtra(Intent.EXTRA_SUBJECT, Utils.subject)
                intent.putExtra(Intent.EXTRA_TEXT, Utils.contentString + Utils.BITLY_LINK + " \n\n");
                startActivity(Intent.createChooser(intent, "Share Birthday wishes"));
            } else
                Utils.showSnackBar(activity, view, "You need to first install Instagram app to share content on Instagram.")
        } catch (e: Exception) {
            // The same install message is shown for any exception, not only a missing app.
            Utils.showSnackBar(activity, view, "You need to first install Instagram app to share content on Instagram.")
            e.printStackTrace()
        }
    }

    fun shareToWhatsApp(view: View, filePath: String) {
        try {
            if (Utils.isAppInstalled(activity, "com.whatsapp")) {
                val intentShareFile = Intent()
                intentShareFile.action = Intent.ACTION_SEND
                intentShareFile.setPackage("com.whatsapp")
                intentShareFile.putExtra(Intent.EXTRA_SUBJECT, Utils.subject)
                intentShareFile.putExtra(Intent.EXTRA_TEXT, Utils.contentString + Utils.BITLY_LINK + " \n\n")
                intentShareFile.type = "text/plain"
                intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(filePath)))
                intentShareFile.type = "*/*"
                startActivity(Intent.createChooser(intentShareFile, "Share Birthday wishes"))
            } else
                Utils.showSnackBar(activity, view, "You need to first install Whatsapp app to share content on Whatsapp.")
        } catch (e: Exception) {
            // Any exception, including a failed launch, shows the install message.
            Utils.showSnackBar(activity, view, "You need to first install Whatsapp app to share content on Whatsapp.")
            e.printStackTrace()
        }
    }

}
