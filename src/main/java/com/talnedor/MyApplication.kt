/*
 * Sets up the app process: it enables multidex, initializes the Audience Network SDK and the ad
 * helper, holds a StoreUserData and an UpdateItem that the rest of the app reads, and reports a
 * one-time install to the server. onCreate sets the static instance first, then creates
 * storeUserData before sendInstall runs, because sendInstall reads and writes a flag in it. The
 * three update checks read updateItem, which starts empty and is replaced elsewhere. Until it has
 * data they return false or an empty string.
 */
package com.talnedor

import android.content.Context
import android.os.StrictMode
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.talnedor.adnetworks.FacebookAdUtils
import com.talnedor.pojos.UpdateItem
import com.talnedor.retrofit.RetrofitHelper
import com.talnedor.utils.AndroidDeviceIdentifier
import com.talnedor.utils.StoreUserData
import com.talnedor.utils.Utils
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response

class MyApplication : MultiDexApplication() {
    lateinit var facebookAdUtils: FacebookAdUtils

    lateinit var storeUserData: StoreUserData

    /**
     * Starts as an empty UpdateItem, so the checks below report no update until another part of
     * the app assigns a filled one.
     */
    var updateItem: UpdateItem = UpdateItem()

    /**
     * The KEY_IS_INSTALL_SEND flag is set only when the server's JSON reply has status true. An
     * offline, failed or rejected attempt leaves it unset, so the request is sent again on a later
     * launch.
     */
    private fun sendInstall() {
        try {
            // With no network the request is skipped and the flag stays false.
            if (!Utils.isNetworkAvailable(this@MyApplication)) {
                return
            }
            if (!storeUserData.getBoolean(Utils.KEY_IS_INSTALL_SEND)) {
                val helper = RetrofitHelper()
                val hashMap = helper.fieldMap
                hashMap["unique_token"] =
                    AndroidDeviceIdentifier.getUniqueDeviceIdentifier(this@MyApplication)
                hashMap["version"] = "1.3.1"
                helper.callApi(helper.api().getData("install", hashMap), object : RetrofitHelper.ConnectionCallBack {
                    override fun onSuccess(response: Response<ResponseBody>) {
                        try {
                            var data: String? = null
                            if (response.body() != null) {
                                data = response.body()!!.string()
                            }
                            val jsonObject = JSONObject(data)
                            // getBoolean throws if "status" is missing or not a boolean, and the
                            // catch below then leaves the flag unset.
                            if (jsonObject.getBoolean("status"))
                                storeUserData.setBoolean(Utils.KEY_IS_INSTALL_SEND, true)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {

                    }

                })
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * MultiDex.install must run here, before onCreate, so classes in secondary dex files can load.
     */
    public override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)

    }

    /**
     * Returns true only for a force-type update whose cur_ver is not 5 and whose comma-separated
     * show_on contains "All" or "5". For example, show_on "3,5," splits to ["3","5"] once the
     * trailing empty entry is dropped, giving true, while "4" gives false.
     */
    fun checkForForceUpdate(): Boolean {
        try {
            if (updateItem.data == null) {
                return false
            }
            if (updateItem.data.update != null && updateItem.data.update.type == Utils.UPDATE_FORCE) {
                if (updateItem.data.update.cur_ver == 5) {
                    return false
                }

                val versionSplitter =
                    updateItem.data.update.show_on.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                // "All" matches regardless of the other entries.
                if (!versionSplitter.contains("All")) {
                    var isShowOnThis = false
                    for (version in versionSplitter) {
                        if (version == "5") {
                            isShowOnThis = true
                            break
                        }
                    }
                    return isShowOnThis
                } else {
                    return true
                }

            } else {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Uses the same show_on rule as checkForForceUpdate for the normal type. Here cur_ver must be
     * above 5, so a cur_ver of 5 or lower returns false before the list is read.
     */
    fun checkForNormalUpdate(): Boolean {
        try {
            if (updateItem.data == null) {
                return false
            }
            if (updateItem.data.update != null && updateItem.data.update.type == Utils.UPDATE_NORMAL) {
                if (updateItem.data.update.cur_ver <= 5) {
                    return false
                }
                val versionSplitter =
                    updateItem.data.update.show_on.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                if (!versionSplitter.contains("All")) {
                    var isShowOnThis = false
                    for (version in versionSplitter) {
                        if (version == "5") {
                            isShowOnThis = true
                            break
                        }
                    }
                    return isShowOnThis
                } else {
                    return true
                }

            } else {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false

    }

    /**
     * Returns the update URL when an update block exists. A missing block, missing data or any
     * exception gives an empty string.
     */
    fun checkLink(): String {
        try {
            return if (updateItem.data == null) {
                ""
            } else if (updateItem.data.update != null) {
                updateItem.data.update.url
            } else {
                ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }

    }


    override fun onCreate() {
        super.onCreate()
        // Assigned first so code reached from the later steps can already use
        // MyApplication.instance.
        instance = this

        var builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()

        // Must exist before sendInstall, which reads the install flag from it.
        storeUserData = StoreUserData(this@MyApplication)
        AudienceNetworkAds.initialize(this)

        AdSettings.addTestDevice("173c519f-9b8f-4659-9f07-492258bdf907")

        builder = StrictMode.VmPolicy.Builder()
        StrictMode.setVmPolicy(builder.build())
        builder.detectFileUriExposure()

        AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CRASH_DEBUG_MODE)
        AdSettings.setIntegrationErrorMode(AdSettings.IntegrationErrorMode.INTEGRATION_ERROR_CALLBACK_MODE)
        try {
            // A failure here is only logged, which leaves facebookAdUtils uninitialized, and
            // reading it later would throw UninitializedPropertyAccessException.
            facebookAdUtils = FacebookAdUtils(this@MyApplication)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Runs last, after storeUserData is ready.
        sendInstall()

    }

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws.
         */
        lateinit var instance: MyApplication
    }


}
