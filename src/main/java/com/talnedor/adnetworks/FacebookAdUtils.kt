/*
 * Wraps the Facebook Audience Network SDK for one full-screen interstitial and for banners that
 * retry themselves. initFullAd must run first: it creates the interstitial and relays its error,
 * load, display and dismiss callbacks to the optional CAdListener. isFullAdLoaded, loadFullAd and
 * showFullAd then act on that instance. Banners are added to a ConstraintLayout, retried through
 * one shared Handler, and cancelled and destroyed with onDestroyBannerAd.
 */
package com.talnedor.adnetworks

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import com.talnedor.R
import com.talnedor.utils.StoreUserData
import com.talnedor.utils.Utils
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

class FacebookAdUtils internal constructor(val context: Context) {

    /**
     * This is null until initFullAd runs. Before then the !! accesses throw NullPointerException,
     * which loadFullAd and showFullAd catch and print but isFullAdLoaded does not.
     */
    private var interstitialAd: InterstitialAd? = null
    private val storeUserData: StoreUserData = StoreUserData(context)
    private var adListener: CAdListener? = null
    /**
     * The no-argument constructor binds this to the Looper of the thread that builds the object,
     * so banner retries run on that thread.
     */
    private val handler = Handler()
    fun setAdListener(adListener: CAdListener?) {
        this.adListener = adListener
    }

    interface CAdListener {
        fun onAdShown()
        fun onAdLoaded()
        fun onAdFailed()
        fun onAdClosed()
    }

    fun initFullAd() {
        try {
            interstitialAd =
                InterstitialAd(context, context.getString(R.string.facebook_fullscreen_id))
            val interstitialAdListener: InterstitialAdListener = object : InterstitialAdListener {
                override fun onError(ad: Ad, adError: AdError) {
                    adListener?.onAdFailed()
                }

                override fun onAdLoaded(ad: Ad) {
                    adListener?.onAdLoaded()
                }

                // Clicks and impressions are not passed on to CAdListener.
                override fun onAdClicked(ad: Ad) {}
                override fun onLoggingImpression(ad: Ad) {}
                override fun onInterstitialDisplayed(ad: Ad) {
                    adListener?.onAdShown()
                }

                override fun onInterstitialDismissed(ad: Ad) {
                    adListener?.onAdClosed()
                }
            }
            interstitialAd!!.setAdListener(interstitialAdListener)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    val isFullAdLoaded: Boolean
        get() = interstitialAd!!.isAdLoaded

    fun loadBannerAd(viewGroup: ConstraintLayout) {
        try {
            // With no connection, no AdView is added. This also ends a retry chain, because a
            // retry that finds no network adds no banner and schedules no further retry.
            if (!Utils.isNetworkAvailable(context)) return
            val adView = AdView(
                context,
                context.getString(R.string.facebook_banner_id),
                AdSize.BANNER_HEIGHT_50
            )
            // The banner is attached before loading, so it is a child of the group while the
            // request is pending, and onDestroyBannerAd can find it.
            viewGroup.addView(adView)
            val adListener: AdListener = object : AdListener {
                override fun onError(ad: Ad, adError: AdError) {
                    // Retries every 30000 ms (30 s) while loading keeps failing. Each retry takes the
                    // failed banner away and goes through loadBannerAd again, including its network
                    // check. The retry is posted with the group as its token for onDestroyBannerAd.
                    handler.postAtTime({
                        viewGroup.removeView(adView)
                        adView.destroy()
                        loadBannerAd(viewGroup)
                    }, viewGroup, SystemClock.uptimeMillis() + 30000)
                }

                // A successful load schedules nothing, so only failures lead to retries.
                override fun onAdLoaded(ad: Ad) {}

                override fun onAdClicked(ad: Ad) {}
                override fun onLoggingImpression(ad: Ad) {}
            }
            adView.setAdListener(adListener)
            adView.loadAd()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun loadFullAd() {
        try {
            // The result arrives through the listener set in initFullAd, as onAdLoaded or
            // onAdFailed.
            interstitialAd!!.loadAd()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Cancels the group's pending banner retry and destroys every AdView child of the group but
     * leaves them attached to it.
     */
    fun onDestroyBannerAd(viewGroup: ViewGroup) {
        try {
            handler.removeCallbacksAndMessages(viewGroup)
            for (i in 0 until viewGroup.childCount) {
                if (viewGroup.getChildAt(i) is AdView) {
                    val adView = viewGroup.getChildAt(i) as AdView
                    adView.destroy()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun showFullAd() {
        try {
            // When nothing is loaded, the caller gets onAdFailed instead of no callback at all.
            if (interstitialAd!!.isAdLoaded) {
                interstitialAd!!.show()
            } else {
                adListener?.onAdFailed()
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
