/*
 * Shows a privacy policy page fetched from the server as HTML in a WebView, with a progress bar,
 * an empty view with a retry button, and a top banner shown while offline. onCreate first sets
 * `activity`, then the toolbar and retry button, and then starts the request and sets up the
 * banner. getPrivacyPolicy runs the request, and its callbacks either pass the HTML to
 * loadStringInWebView or show a message through showHideEmptyView. The isSnackBarVisible flag
 * decides whether hideShowSnackBarUI animates the banner in or out. onDestroy unregisters
 * mNetworkReceiver.
 */
package com.talnedor.main

import android.animation.Animator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateInterpolator

import com.talnedor.R
import com.talnedor.retrofit.RetrofitHelper
import com.talnedor.utils.Utils

import kotlinx.android.synthetic.main.activity_webview.*

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Response

class WebViewActivity : BaseActivity() {

    /**
     * Read by hideShowSnackBarUI: true fades the banner in and false slides it out. setupSnackBar
     * sets it from the network state, and a tap on the banner clears it.
     */
    private var isSnackBarVisible: Boolean = false
    /**
     * Read only when the server answers with status false: 0 picks the no-internet message and any
     * other value picks the generic one.
     */
    private var mStatusCode = -1
    private var mNetworkReceiver: BroadcastReceiver? = null
    private val broadcastReceiver: BroadcastReceiver = EmptyBroadcastReceiver()


    /**
     * When offline, no request is made and the empty view is shown directly, so its text stays
     * whatever was set last. Otherwise the request runs asynchronously and both callbacks hide the
     * progress bar. The outer catch only logs failures that happen while the call is being built.
     */
    private fun getPrivacyPolicy() {
        try {
            if (!Utils.isNetworkAvailable(activity)) {
                progressBarPrivacy.visibility = View.GONE
                layout_empty_webView.visibility = View.VISIBLE
                return
            }
            val retrofitHelper = RetrofitHelper()
            layout_empty_webView.visibility = View.GONE
            val hashMap = retrofitHelper.fieldMap
            retrofitHelper.callApi(retrofitHelper.api().getData("pages/privacy-policy", hashMap), object : RetrofitHelper.ConnectionCallBack {
                override fun onSuccess(body: Response<ResponseBody>) {
                    // The progress bar is touched only if it is still found in the current content
                    // view when the callback arrives.
                    if (findViewById<View>(R.id.progressBarPrivacy) != null) {
                        progressBarPrivacy.visibility = View.GONE
                    }
                    try {

                        // A null or non-JSON body throws here. The catch shows the empty view.
                        val data = JSONObject(body.body()?.string())
                        // The body is expected to look like
                        // {"status":true,"data":{"content":"<p>…</p>"}}, and the content string is
                        // loaded. A missing key makes getBoolean or getJSONObject throw, so the
                        // catch below shows the generic message.
                        val status: Boolean = data.getBoolean("status")
                        if (status) {
                            val jsonObject: JSONObject = data.getJSONObject("data")
                            loadStringInWebView(jsonObject.getString("content"))
                        } else {
                            if (mStatusCode == 0) {
                                showHideEmptyView(true, getString(R.string.no_internet))
                            } else {
                                showHideEmptyView(true, getString(R.string.something_wrong))
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showHideEmptyView(true, getString(R.string.something_wrong))
                    }
                }

                // The status code picks the message: 0 shows no-internet, while for example 500
                // shows the generic one.
                override fun onError(statusCode: Int, errorMessage: String?) {
                    try {
                        if (findViewById<View>(R.id.progressBarPrivacy) != null) {
                            progressBarPrivacy.visibility = View.GONE
                        }
                        if (statusCode == 0) {
                            showHideEmptyView(true, getString(R.string.no_internet))
                        } else {
                            showHideEmptyView(true, getString(R.string.something_wrong))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The show path resets alpha to 0 and makes the banner visible before animating to full alpha
     * in 300 ms. setListener(null) removes the hide listener kept on this view's animator, so the
     * end of the show animation cannot make the banner INVISIBLE.
     */
    private fun hideShowSnackBarUI() {
        try {
            if (isSnackBarVisible) {
                layout_snack_check_internet_web.alpha = 0.0f
                layout_snack_check_internet_web.visibility = View.VISIBLE
                layout_snack_check_internet_web.animate().alpha(1f).translationY(0f).setListener(null).setInterpolator(AccelerateInterpolator()).setDuration(300).start()
            } else {
                // Fades out over 200 ms while moving up by a quarter of the banner's height, so an
                // 80 px banner ends at -20 px. The banner becomes INVISIBLE only when the
                // animation ends, so it keeps its layout space.
                layout_snack_check_internet_web.animate().alpha(0f).translationY(-layout_snack_check_internet_web.height * 0.25f).setDuration(200).setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(p0: Animator?) {}

                    override fun onAnimationEnd(p0: Animator?) {
                        layout_snack_check_internet_web.visibility = View.INVISIBLE
                    }

                    override fun onAnimationCancel(p0: Animator?) {}

                    override fun onAnimationStart(p0: Animator?) {}
                }).setInterpolator(AccelerateInterpolator()).start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * JavaScript is enabled before loading so that scripts in the server's HTML run. The content
     * is passed as a UTF-8 text/html string, not a URL.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun loadStringInWebView(data: String) {
        val settings = webViewPrivacy.settings
        settings.javaScriptEnabled = true
        webViewPrivacy.loadDataWithBaseURL("", data, "text/html", "UTF-8", "")
    }


    /**
     * Registers mNetworkReceiver for connectivity-change broadcasts, and unregisterNetworkChanges
     * undoes this.
     */
    private fun registerNetworkBroadcastForNougat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(mNetworkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            registerReceiver(mNetworkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    /**
     * The banner's starting state comes from the network check made when this runs.
     */
    private fun setupSnackBar() {
        try {
            isSnackBarVisible = !Utils.isNetworkAvailable(activity)
            hideShowSnackBarUI()
            layout_snack_check_internet_web.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    // Taps within 1000 ms of the last accepted tap are ignored. A tap at 5000 ms
                    // is accepted, one at 5600 ms is dropped, and one at 6100 ms is accepted. Only
                    // accepted taps update mLastClickTime.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()

                    // The banner hides at once, and the broadcast is posted one second later on
                    // the main thread's Handler.
                    isSnackBarVisible = false
                    hideShowSnackBarUI()
                    val handler = Handler()
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            val intent = Intent()
                            sendBroadcast(intent)
                        }
                    }, 1000)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The message is set only when showing the view, so hiding it leaves the old text in place.
     */
    private fun showHideEmptyView(isShow: Boolean, message: String) {
        if (isShow) {
            layout_empty_webView.visibility = View.VISIBLE
            textView_content_webView.setText(message)
        } else {
            layout_empty_webView.visibility = View.GONE
        }
    }

    private fun unregisterNetworkChanges() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. Catching it lets onDestroy finish.
            unregisterReceiver(mNetworkReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `activity` must be set before getPrivacyPolicy and setupSnackBar, because both pass it
        // to Utils.isNetworkAvailable.
        activity = this
        setContentView(R.layout.activity_webview)
        setSupportActionBar(toolBarWebView)
        textView_webView_title.text = getString(R.string.drawer_privacy_policy)
        // The action bar is non-null here because setSupportActionBar was called just above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle("")

        // Each retry tap shows the progress bar again and starts a fresh request.
        button_retry_webView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                progressBarPrivacy.visibility = View.VISIBLE
                getPrivacyPolicy()
            }
        })
        progressBarPrivacy.visibility = View.VISIBLE
        getPrivacyPolicy()
        setupSnackBar()
    }

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        const val TAG = "WebViewActivity"
    }
    override fun onDestroy() {
        // The receiver is unregistered before super.onDestroy tears the activity down.
        unregisterNetworkChanges()
        super.onDestroy()
    }
}
