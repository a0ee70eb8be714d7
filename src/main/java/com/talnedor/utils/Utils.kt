/*
 * Static helpers in a companion object wrap Android platform calls: hiding and showing the
 * keyboard, converting dp to pixels, naming the device, checking connectivity and installed
 * packages, reading assets, and launching browser, store, share and email screens. Each helper
 * takes its Context or Activity from the caller. The only shared state is the mutable tempBitmap
 * field and the update data read through MyApplication. The email path runs openEmailWithUri,
 * which builds a report body with getDeviceName and, if its first launch fails, calls
 * getEmailIntent for each matching handler. showForceUpdateDialog wires its buttons to openBrowser
 * or rateApp, and several helpers catch exceptions and only print the stack trace.
 */
package com.talnedor.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.talnedor.MyApplication
import com.talnedor.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException

/**
 * Has no instance members; everything sits in the companion object, so callers use Utils.name
 * without constructing it.
 */
class Utils {

    companion object {
        /**
         * ORIENTATION_PORTRAIT and IMAGE_SELECT share 0, and ORIENTATION_SQUARE and IMAGE_SAVE
         * share 1, so compare these only against constants from the same group.
         */
        val ORIENTATION_PORTRAIT = 0
        val IMAGE_SELECT = 0
        /**
         * Mutable and process-wide; nothing here assigns or clears it, so whichever code sets it
         * also decides when the bitmap is released.
         */
        var tempBitmap: Bitmap? = null

        val FAB_SHOW_LIMIT = 16
        val TOOLTIP_IMAGE_PICK = "TOOLTIP_IMAGE_PICK"
        val TOOLTIP_ORIENTATION = "TOOLTIP_ORIENTATION"

        /**
         * Each of these string constants has a value equal to its own name; changing a value
         * changes every lookup keyed by it, while renaming only the constant does not.
         */
        val IS_RATE_SELECTED = "IS_RATE_SELECTED"
        val IS_SHARE_SELECTED = "IS_SHARE_SELECTED"
        val STORY_SAVED_COUNT = "STORY_SAVED_COUNT"
        val APP_OPEN_COUNT = "APP_OPEN_COUNT"

        val ACTION_CHECK_COUNT = "ACTION_CHECK_COUNT"
        val ACTION_SAVED = "ACTION_SAVED"

        /**
         * showForceUpdateDialog returns early only when the type equals UPDATE_NORMAL, so
         * UPDATE_FORCE or any other value shows the dialog.
         */
        val UPDATE_NORMAL = "UPDATE_NORMAL"
        val UPDATE_FORCE = "UPDATE_FORCE"

        val KEY_IS_INSTALL_SEND = "KEY_IS_INSTALL_SEND"
        val ACTION_UPDATE_SAVED = "ACTION_UPDATE_SAVED"
        val IS_SHOW_TOOLTIPS_SAVED = "IS_SHOW_TOOLTIPS_SAVED"
        val IMAGE_SAVE = 1
        val SQUARE_RATIO = 1f
        /**
         * 0.5625 is 9/16, the width-to-height ratio for a portrait frame, against 1 for a square.
         */
        val PORTRAIT_RATIO = 0.5625f

        val ORIENTATION_SQUARE = 1
        /**
         * subject, contentString and BITLY_LINK feed shareApp only; the link is joined directly
         * after contentString, with nothing between the two.
         */
        val subject = "Birthday Greeting - WishJoy"
        val contentString = "Create wonderful birthday greeting photo frame with this app! Install now."
        val BITLY_LINK = "http://bit.ly/Birthday_Greeting"

        /**
         * Empty input gives ""; otherwise only the first character is uppercased and the rest is
         * kept, so "acme x1" becomes "Acme x1" and "Acme" is returned unchanged.
         */
        private fun capitalize(string: String): String {
            if (TextUtils.isEmpty(string)) {
                return ""
            }
            val firstChar = string[0]
            return if (Character.isUpperCase(firstChar)) {
                string
            } else Character.toUpperCase(firstChar).toString() + string.substring(1)
        }

        fun closeKeyboard(activity: Activity, view: View){
            val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            // HIDE_NOT_ALWAYS leaves the keyboard open if it was shown with SHOW_FORCED.
            inputMethodManager.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }

        fun convertDpToPixel(dp: Int, context: Context): Int {
            val resources = context.resources
            val metrics = resources.displayMetrics
            // 160 dpi is the baseline density, so 16 dp at 480 dpi gives 16 * 3 = 48 px; toInt
            // truncates, so 1 dp at 120 dpi gives 0.
            val px = dp * (metrics.densityDpi / 160f)
            return px.toInt()
        }

        fun getDeviceName(): String {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            // The prefix test ignores case, so maker "acme" with model "ACME X1" returns "ACME
            // X1", while model "X1" returns "Acme X1".
            return if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                capitalize(model)
            } else capitalize(manufacturer) + " " + model
        }

        /**
         * Builds a send-multiple intent aimed at one exact activity, used by openEmailWithUri's
         * fallback. The subject is the app name with selectionType in parentheses. Attachments are
         * added only when fileUris is non-empty, and the read-grant flag lets the receiver open
         * content URIs.
         */
        fun getEmailIntent(context: Context, packageName: String, resolveInfo: ResolveInfo, selectionType: String, email: String,
                           body: String, fileUris: ArrayList<Uri>): Intent{
            val emailNotificationIntent = Intent()
            emailNotificationIntent.component = ComponentName(packageName, resolveInfo.activityInfo.name)
            emailNotificationIntent.action = Intent.ACTION_SEND_MULTIPLE
            emailNotificationIntent.type = "text/plain"
            emailNotificationIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            emailNotificationIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + "(" + selectionType + ")")
            emailNotificationIntent.putExtra(Intent.EXTRA_TEXT, body)
            if (fileUris.size > 0) {
                emailNotificationIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
            }
            emailNotificationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            return emailNotificationIntent
        }

        fun getGson(): Gson{
            // A new instance is built on every call. Output keeps null fields, leaves HTML
            // characters unescaped, is indented, and starts with Gson's non-executable prefix,
            // which other JSON parsers must strip.
            return GsonBuilder().serializeNulls()
                .disableHtmlEscaping()
                .generateNonExecutableJson()
                .setLenient()
                .setPrettyPrinting()
                .create()
        }

        fun isAppInstalled(context: Context, packageName: String): Boolean {
            return try {
                // getPackageInfo throws NameNotFoundException for an unknown package, which
                // becomes false.
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                false
            }
        }

        fun isNetworkAvailable(context: Context?): Boolean {
            // A null context returns false before any system service is touched, and any exception
            // also yields false.
            if (context == null) return false
            return try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // True only when there is an active network and it reports connected.
                connectivityManager.activeNetworkInfo != null &&
                        connectivityManager.activeNetworkInfo.isConnected
            } catch (e: Exception) {
                false
            }

        }

        fun loadJSONFromAsset(context: Context, fileName: String): String? {
            return try {
                val inputStream = context.assets.open(fileName)
                // Reads the whole asset into one buffer sized by available() and decodes it as
                // UTF-8; an IOException, such as a missing file, returns null.
                val size = inputStream.available()
                val buffer = ByteArray(size)
                inputStream.read(buffer)
                inputStream.close()
                String(buffer, Charsets.UTF_8)
            } catch (ex: IOException) {
                ex.printStackTrace()
                null
            }
        }

        fun openBrowser(context: Context, url: String) {
            // Any failure to start, such as no activity for the URL, is printed and swallowed.
            try {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.data = Uri.parse(url)
                context.startActivity(browserIntent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun openEmailWithUri(context: Context, email: String, selectionType: String, message: String, fileUris: java.util.ArrayList<Uri>) {

            val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            emailIntent.type = "text/plain"
            // Restricts the intent to the Gmail package, so resolveActivity below returns null
            // when Gmail is absent.
            emailIntent.setPackage("com.google.android.gm")
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.app_name) + "(" + selectionType + ")")
            // The body is the caller's message, a blank line, then app name, device name, app
            // version, OS release and package id, one per line; the fallback reuses this same
            // body.
            var body = "$message\n\n"
            body += "App name: " + context.getString(R.string.app_name) + "\n"
            body += ("Phone Model : " + getDeviceName() + "\n")
            body += ("App Version : 1.3.1\n")
            body += ("Android OS : " + Build.VERSION.RELEASE + "\n")
            body += "Package ID: com.talnedor.greeting.photo.frame.wishes.name.wishjoy\n\n"
            emailIntent.putExtra(Intent.EXTRA_TEXT, body)
            if (fileUris.size > 0) {
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris)
            }
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            try {
                // The chooser itself always starts, so a missing Gmail is found here.
                if (emailIntent.resolveActivity(context.packageManager) == null) throw ActivityNotFoundException()
                context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.email_title)))
            }catch (ex: ActivityNotFoundException){
                // Fallback when Gmail is missing or the chooser cannot start: it queries every
                // ACTION_SEND text handler. Gmail-like packages are added as labeled initial
                // intents, each built by getEmailIntent with the same body and attachments.
                val packageManager = context.packageManager
                val testIntent = Intent(Intent.ACTION_SEND)
                testIntent.type = "text/plain"
                val resInfo = packageManager.queryIntentActivities(testIntent, 0)
                val intentList = ArrayList<LabeledIntent>()
                // The chooser wraps emailIntent again; packages matched below are shown as extra
                // labeled targets.
                val chooserIntent = Intent.createChooser(emailIntent, context.getString(R.string.email_title))
                for (i in resInfo.indices) {
                    val info = resInfo[i]
                    val packageName = info.activityInfo.packageName
                    if (packageName.contains("android.email")) {
                        // Retargets emailIntent itself; if several packages match, the last one
                        // wins because each call overwrites the package.
                        emailIntent.setPackage(packageName)
                    } else if (packageName.contains("android.gm")) {
                        val emailNotificationIntent = getEmailIntent(context, packageName, info, selectionType,
                            email, body, fileUris)
                        emailNotificationIntent.component = ComponentName(packageName, info.activityInfo.name)
                        intentList.add(LabeledIntent(emailNotificationIntent, packageName,
                            info.loadLabel(packageManager), info.icon))
                    }
                }
                val extraIntents = intentList.toTypedArray()
                // EXTRA_INITIAL_INTENTS places the labeled intents ahead of the chooser's regular
                // targets.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents)
                context.startActivity(chooserIntent)
            }
        }

        fun openKeyboard(activity: Activity){
            val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE)as InputMethodManager
            // toggleSoftInput hides the keyboard if it is already shown, so calling this twice
            // leaves it closed.
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }

        fun rateApp(context: Context, measurement: String) {
            // measurement is appended right after the package id, so the caller supplies its own
            // separator; an empty string gives the plain details link.
            val uri = Uri.parse("market://details?id=" + context.packageName + measurement)
            val playStoreIntent = Intent(Intent.ACTION_VIEW, uri)
            // From Lollipop on, NEW_DOCUMENT opens the store in its own recents entry; older
            // versions start a new cleared task instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                )
            } else {
                @Suppress("DEPRECATION")
                playStoreIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY or
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
            }
            try {
                context.startActivity(playStoreIntent)
            } catch (e: ActivityNotFoundException) {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + context.packageName + measurement)
                    )
                )
            }
        }

        fun shareApp(context: Context){
            try {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                // The text is contentString, then the link, then a space and two newlines.
                shareIntent.putExtra(Intent.EXTRA_TEXT, contentString+ BITLY_LINK +" \n\n")
                context.startActivity(Intent.createChooser(shareIntent, "choose one"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun showForceUpdateDialog(activity: AppCompatActivity) {
            try {
                // If the update data is missing and the chain throws, the catch below swallows it
                // and no dialog appears.
                if (MyApplication.instance.updateItem.data.update.type.equals(UPDATE_NORMAL)) {
                    return
                }
                val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_force_update, null)
                val builder = AlertDialog.Builder(activity)
                builder.setView(dialogView)
                val dialog = builder.create()
                // Not cancelable, so back or an outside tap cannot close it; only the two handlers
                // below dismiss it.
                dialog.setCancelable(false)
                dialog.show()
                val dm = DisplayMetrics()
                activity.windowManager.defaultDisplay.getMetrics(dm)
                val deviceWidth = dm.widthPixels
                val lp = WindowManager.LayoutParams()
                lp.copyFrom(dialog.window!!.attributes)
                // The width is 74% of the screen, e.g. 1080 px gives 799 px after truncation; it
                // is applied only after show().
                lp.width = (deviceWidth * 0.74f).toInt()
                dialog.window!!.attributes = lp
                val buttonForceUpdate = dialogView.findViewById<AppCompatButton>(R.id.button_force_update)
                buttonForceUpdate.setOnClickListener {
                    dialog.dismiss()
                    // A non-empty update URL opens in the browser; otherwise the store page opens
                    // with no measurement suffix.
                    if (MyApplication.instance.updateItem.data.update.url.length  > 0) {
                        openBrowser(activity, MyApplication.instance.updateItem.data.update.url)
                    } else {
                        rateApp(activity, "")
                    }
                }
                val textForceUpdateExit = dialogView.findViewById<AppCompatTextView>(R.id.textView_force_update_exit)
                textForceUpdateExit.setOnClickListener {
                    dialog.dismiss()
                    // Exit closes the dialog and finishes the hosting activity.
                    activity.finish()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun showSnackBar(context: Context, view: View, content: String){
            try {
                // Snackbar.make throws when the view has no suitable parent; the catch prints it
                // and shows nothing.
                val snackbar = Snackbar.make(view, content, Snackbar.LENGTH_LONG)
                snackbar.show()
            }catch (e: Exception){
                e.printStackTrace()
            }
        }

    }
}
