/*
 * Runs the app's main screen: a two-page pager (templates first, saved second) under a collapsing
 * app bar, plus rate, share and update prompts and a banner ad. onCreate registers a broadcast
 * receiver, starts the update check and builds the tabs. It also attaches an offset listener that
 * fades header views as the app bar collapses. An ACTION_SAVED broadcast jumps to the saved tab,
 * and an ACTION_CHECK_COUNT broadcast runs the share and rate checks. Tab selection swaps the tab
 * icons and switches the app bar between a scrolling, collapsing mode and a fixed 56dp mode
 * through enableDisableAppBarLayoutScroll.
 */
package com.talnedor.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.talnedor.MyApplication
import com.talnedor.R
import com.talnedor.fragments.SavedFragment
import com.talnedor.fragments.TemplatesFragment
import com.talnedor.pojos.UpdateItem
import com.talnedor.retrofit.RetrofitHelper
import com.talnedor.utils.Utils
import com.talnedor.views.CustomViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.tabs.TabLayout
import okhttp3.ResponseBody
import retrofit2.Response

class MainActivity : BaseActivity() {

    /**
     * Set to true by the first back press on the first tab and cleared 2000 ms later; a second
     * press inside that window leaves the activity.
     */
    private var isBackPressDouble = false
    /**
     * Created with the looper of the thread that builds the activity; it only posts and cancels
     * the exit-hint runnable.
     */
    val handler = Handler()
    /**
     * Shows the exit hint 300 ms after the first back press; onBackPressed removes it if the
     * second press comes sooner.
     */
    val runnable: Runnable = object : Runnable {
        override fun run() {
            Utils.showSnackBar(activity, findViewById<ConstraintLayout>(R.id.layout_main), "Press again to exit")
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts are handled only while
     * the activity exists.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null && intent.action == Utils.ACTION_SAVED) {
                // Moves the pager to the saved page; the TabLayoutOnPageChangeListener added in
                // setupTabLayout then moves the tab selection too.
                findViewById<CustomViewPager>(R.id.viewPagerMain).setCurrentItem(1)
                updateTabView(1,true)
                findViewById<CustomViewPager>(R.id.viewPagerMain).setPagingEnabled(false)
                enableDisableAppBarLayoutScroll(false)
            }else if(intent != null && intent.action == Utils.ACTION_CHECK_COUNT) {

                // The share check runs before the rate check after a 500 ms delay. Their trigger
                // counts (5/15/20 and 2/6/10) never overlap, so at most one of the two dialogs
                // opens for a given count.
                Handler().postDelayed({
                    checkIfShareNeeded()
                    checkIfRateNeeded()
                },500)

            }
        }
    }
    /**
     * Indexed by tab position, in the same order the fragments are added in setupTabLayout; each
     * tab needs an entry here and in tabSelectedImages.
     */
    private val tabImages: IntArray = intArrayOf(
        R.drawable.ic_list_tab,
        R.drawable.ic_saved_tab
    )
    private val tabSelectedImages: IntArray = intArrayOf(
        R.drawable.ic_list_tab_selected,
        R.drawable.ic_saved_tab_selected
    )


    /**
     * Shows the rate prompt only while IS_RATE_SELECTED is unset. Only the positive button stores
     * that flag, so once it is tapped this prompt never opens again.
     */
    private fun checkIfRateNeeded() {
        try {

                if (storeUserData.getBoolean(Utils.IS_RATE_SELECTED))
                return
            // Example: a count of 6 shows the dialog with a "Later" button, 10 shows it with
            // "Never", and 7 shows nothing. The negative button only dismisses the dialog and
            // stores nothing.
            if (storeUserData.getInt(Utils.STORY_SAVED_COUNT)==2 || storeUserData.getInt(Utils.STORY_SAVED_COUNT)==6 || storeUserData.getInt(Utils.STORY_SAVED_COUNT)==10) {
                val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)
                alertDialogBuilder.setTitle("Rate app")
                alertDialogBuilder.setMessage("Did you enjoying this app?")
                alertDialogBuilder.setCancelable(false)
                alertDialogBuilder.setPositiveButton("Rate", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    storeUserData.setBoolean(Utils.IS_RATE_SELECTED, true)
                    Utils.rateApp(activity, "")
                })
                alertDialogBuilder.setNegativeButton(if(storeUserData.getInt(Utils.STORY_SAVED_COUNT)>=10) "Never" else "Later", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                })

                // The dialog is shown before its width is changed. The window attributes are
                // copied, resized and set back afterwards.
                val alertDialog: AlertDialog = alertDialogBuilder.create()
                alertDialog.show()
                val displayMetrics = DisplayMetrics()
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
                val width: Int = displayMetrics.widthPixels
                val layoutParams = WindowManager.LayoutParams()
                layoutParams.copyFrom(alertDialog.window!!.attributes)
                // The dialog takes 74% of the screen width; on a 1080 px wide screen that is (1080
                // * 0.74).toInt() = 799 px.
                layoutParams.width = (width * 0.74f).toInt()
                alertDialog.getWindow()!!.setAttributes(layoutParams)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same flow as checkIfRateNeeded, but keyed on IS_SHARE_SELECTED and saved counts 5, 15 and
     * 20; the negative label becomes "Never" from 20 on.
     */
    private fun checkIfShareNeeded() {
        try {

                if (storeUserData.getBoolean(Utils.IS_SHARE_SELECTED))
                    return
                if (storeUserData.getInt(Utils.STORY_SAVED_COUNT)==5 || storeUserData.getInt(Utils.STORY_SAVED_COUNT)==15 || storeUserData.getInt(Utils.STORY_SAVED_COUNT)==20) {
                    val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)
                    alertDialogBuilder.setTitle("Share app")
                    alertDialogBuilder.setMessage("Let your friends know\nabout this cool app.")
                    alertDialogBuilder.setCancelable(false)
                    alertDialogBuilder.setPositiveButton("Share", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        storeUserData.setBoolean(Utils.IS_SHARE_SELECTED, true)
                        Utils.shareApp(activity)
                    })
                    alertDialogBuilder.setNegativeButton(if(storeUserData.getInt(Utils.STORY_SAVED_COUNT)>=20) "Never" else "Later", DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    })

                    val alertDialog: AlertDialog = alertDialogBuilder.create()
                    alertDialog.show()
                    val displayMetrics = DisplayMetrics()
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
                    val width: Int = displayMetrics.widthPixels
                    val layoutParams = WindowManager.LayoutParams()

                    layoutParams.copyFrom(alertDialog.window!!.attributes)
                    layoutParams.width = (width * 0.74f).toInt()
                    alertDialog.getWindow()!!.setAttributes(layoutParams)

                }


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Skips the request when there is no network. It asks the API for "update" with
     * RetrofitHelper's field map, parses the body as UpdateItem and acts only when status is true
     * and data.update is present.
     */
    private fun getUpdates() {
        try {
            if(!Utils.isNetworkAvailable(this))
                return
            val retrofitHelper = RetrofitHelper()
            val fieldMap = retrofitHelper.fieldMap
            retrofitHelper.callApi(retrofitHelper.api()
                .getData("update", fieldMap),object :RetrofitHelper.ConnectionCallBack{
                override fun onSuccess(body: Response<ResponseBody?>) {
                    try
                    {
                        // If the response has no body, the !! throws here; the inner catch prints
                        // it, and no dialog is shown.
                        val data:String = body.body()!!.string()
                        Log.d("TestData","data : $data")
                        val updateItemResponse = Utils.getGson().fromJson(data,UpdateItem::class.java)
                        if( updateItemResponse.status && updateItemResponse.data!=null&& updateItemResponse.data.update!=null) {
                            // The item must be stored on MyApplication before
                            // showNormalUpdateDialog, which reads it back through
                            // checkForNormalUpdate and checkLink.
                            MyApplication.instance.updateItem = updateItemResponse
                            showNormalUpdateDialog()
                            // Both dialogs can open on one response: the normal one first, then
                            // the force one from Utils on top of it.
                            if (MyApplication.instance.checkForForceUpdate()) {
                                Utils.showForceUpdateDialog(activity)
                            }
                        }

                    }catch (e:java.lang.Exception)
                    {
                        e.printStackTrace()
                    }
                }

                override fun onError(code: Int, error: String?) {

                }

            })

        } catch (e: Exception) {
            e.printStackTrace()

        }
    }

    /**
     * Replaces the tab's content with an inflated tab_item layout that shows the unselected icon.
     * updateTabView later finds imageView_tab inside this custom view, so it must run after this
     * method.
     */
    private fun prepareTabView(pos: Int) {
        val view: View = LayoutInflater.from(activity).inflate(R.layout.tab_item, null)
        val imageView: AppCompatImageView = view.findViewById(R.id.imageView_tab)
        imageView.setImageResource(tabImages[pos]);
        val tab: TabLayout.Tab = findViewById<TabLayout>(R.id.tabLayout).getTabAt(pos)!!
        tab.customView = view
    }


    /**
     * Pages are the fragments in insertion order, and getItem returns the same stored instance
     * each time. The tab listeners cast fragmentList entries by position, which depends on that
     * order.
     */
    private inner class BottomPagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm) {
        var fragmentList: ArrayList<Fragment> = ArrayList<Fragment>()

        fun addFragment(fragment: Fragment) {
            fragmentList.add(fragment)

        }

        override fun getItem(pos: Int): Fragment {
            return fragmentList[pos]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

    }


    /**
     * Order matters here. The adapter goes in before setupWithViewPager, which creates one tab per
     * adapter page. Custom views must exist before updateTabView(0, true) can set the selected
     * icon. Any exception is printed and leaves the tabs partly set up.
     */
    private fun setupTabLayout() {

        try {
            val adapter = BottomPagerAdapter(supportFragmentManager)
            adapter.addFragment(TemplatesFragment())
            adapter.addFragment(SavedFragment())

            findViewById<CustomViewPager>(R.id.viewPagerMain).setAdapter(adapter)

            // With only two pages, a limit of 2 keeps both fragments alive while the other page is
            // shown.
            findViewById<CustomViewPager>(R.id.viewPagerMain).setOffscreenPageLimit(2)
            findViewById<CustomViewPager>(R.id.viewPagerMain).setPagingEnabled(false)


            findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<CustomViewPager>(R.id.viewPagerMain))

            // Both icon and empty text are set here, but prepareTabView then replaces each tab's
            // content with its own view.
            findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.setIcon(R.drawable.ic_list_tab).setText("")
                .select()
            findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.setIcon(R.drawable.ic_saved_tab).setText(
                ""
            )


            for (i in 0 until findViewById<TabLayout>(R.id.tabLayout).getTabCount()) {
                prepareTabView(i)
            }

            updateTabView(0,true)

            // Keeps the tab selection in step with page changes made in code, such as
            // setCurrentItem(1) in the receiver.
            findViewById<CustomViewPager>(R.id.viewPagerMain).addOnPageChangeListener(
                TabLayout.TabLayoutOnPageChangeListener(
                    findViewById<TabLayout>(R.id.tabLayout)
                )
            )

            // setupWithViewPager already moves the pager when a tab is picked. This listener adds
            // the icon swap and the app bar mode for each page.
            findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
                TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    updateTabView(tab!!.getPosition(), true)
                    findViewById<CustomViewPager>(R.id.viewPagerMain).setPagingEnabled(false)
                    when (tab.getPosition()) {
                        0 -> {
                            // The cast holds only while the TemplatesFragment is added first; a
                            // different order would throw ClassCastException here.
                            val templatesFragment: TemplatesFragment = adapter.fragmentList
                                .get(tab.getPosition()) as TemplatesFragment
                            templatesFragment.updateAppBarState()
                            enableDisableAppBarLayoutScroll(true)
                        }
                        1 -> {
                            enableDisableAppBarLayoutScroll(false)
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    updateTabView(tab!!.getPosition(),false)
                }

                // Reselecting a tab scrolls its fragment to the top. On the templates tab it also
                // turns scrolling back on and expands the app bar with animation.
                override fun onTabReselected(tab: TabLayout.Tab?) {
                    when (tab!!.getPosition()) {
                        0 -> {
                            (adapter.fragmentList.get(tab.getPosition()) as TemplatesFragment).toTheTop()
                            enableDisableAppBarLayoutScroll(true)
                            findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(true, true)
                        }
                        1 -> {
                            (adapter.fragmentList.get(tab.getPosition()) as SavedFragment).toTheTop()
                            enableDisableAppBarLayoutScroll(false)
                        }
                    }
                }
            })
        }catch (ex:java.lang.Exception)
        { ex.printStackTrace() }


    }


    /**
     * Returns unless MyApplication reports a normal update, which reads the item stored in
     * getUpdates. Unlike the rate and share prompts, this dialog can be cancelled.
     */
    private fun showNormalUpdateDialog() {
        try {
            if(!MyApplication.instance.checkForNormalUpdate()){
                return
            }
            val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(activity)
            alertDialogBuilder.setTitle(getString(R.string.update_title))
            alertDialogBuilder.setMessage(getString(R.string.update_content))
            alertDialogBuilder.setCancelable(true)
            alertDialogBuilder.setPositiveButton(getString(R.string.label_update), DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                // Tapping update also sets IS_RATE_SELECTED, so checkIfRateNeeded will not show
                // the rate prompt afterwards.
                storeUserData.setBoolean(Utils.IS_RATE_SELECTED, true)
                // An empty link falls back to Utils.rateApp; any other link is opened through
                // Utils.openBrowser.
                if(MyApplication.instance.checkLink().isEmpty()) {
                    Utils.rateApp(activity, "")
                }else
                {
                    Utils.openBrowser(activity, MyApplication.instance.checkLink())
                }
            })
            alertDialogBuilder.setNegativeButton("Later", DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })

            val alertDialog: AlertDialog = alertDialogBuilder.create()
            alertDialog.show()
            val displayMetrics = DisplayMetrics()
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
            val width: Int = displayMetrics.widthPixels
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(alertDialog.window!!.attributes)
            layoutParams.width = (width * 0.74f).toInt()

            alertDialog.getWindow()!!.setAttributes(layoutParams)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Chooses 208dp (expanded header) or 56dp (fixed bar) through Utils.convertDpToPixel. It then
     * assigns the params back so the AppBarLayout lays itself out again.
     */
    private fun updateAppBarHeight(isEnabled:Boolean) {
        try {
            val params = findViewById<AppBarLayout>(R.id.appBarLayout).layoutParams as CoordinatorLayout.LayoutParams
            if(isEnabled)
                params.height = Utils.convertDpToPixel(208,activity)
            else
                params.height = Utils.convertDpToPixel(56,activity)
            findViewById<AppBarLayout>(R.id.appBarLayout).layoutParams = params
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Picks the selected or plain drawable for position pos from the two arrays. A missing tab or
     * custom view fails the !!, and the catch only prints the error.
     */
    private fun updateTabView(pos:Int, isSelected:Boolean){
        try {
            val tab = findViewById<TabLayout>(R.id.tabLayout).getTabAt(pos)
            val view = tab!!.customView
            if(isSelected) {
                val imageView: AppCompatImageView = view!!.findViewById(R.id.imageView_tab)
                imageView.setImageResource(tabSelectedImages[pos]);
            }else
            {
                val imageView: AppCompatImageView = view!!.findViewById(R.id.imageView_tab)
                imageView.setImageResource(tabImages[pos]);
            }
        }catch (ex:java.lang.Exception){ex.printStackTrace()}
    }


    /**
     * With true, the bar is transparent and tall. Scroll, exit-until-collapsed and snap let the
     * collapsing toolbar shrink to the toolbar as content scrolls and snap to fully open or
     * closed. With false, the bar is white and 56dp, has zero elevation and does not scroll. This
     * method is called from the receiver and from both tab listeners.
     */
    fun enableDisableAppBarLayoutScroll(isEnable:Boolean){
        try {
            if(isEnable) {
                findViewById<AppBarLayout>(R.id.appBarLayout).setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        android.R.color.transparent
                    )
                )
                updateAppBarHeight(true)
                val params: AppBarLayout.LayoutParams = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolBarLayout).layoutParams as AppBarLayout.LayoutParams
                params.scrollFlags =
                    (AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP)
                findViewById<CollapsingToolbarLayout>(R.id.collapsingToolBarLayout).layoutParams = params
            }else
            {
                findViewById<AppBarLayout>(R.id.appBarLayout).setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        R.color.white
                    )
                )
                updateAppBarHeight(false)
                ViewCompat.setElevation(findViewById<AppBarLayout>(R.id.appBarLayout), 0.0f);
                val params: AppBarLayout.LayoutParams = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolBarLayout).layoutParams as AppBarLayout.LayoutParams
                params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
                findViewById<CollapsingToolbarLayout>(R.id.collapsingToolBarLayout).layoutParams = params

            }
        }catch (ex:java.lang.Exception){ex.printStackTrace()}
    }

    /**
     * Back on the saved tab returns to the templates tab. On the templates tab, two presses are
     * needed. Example: a press at 0 ms arms the flag and shows the hint at 300 ms. A second press
     * at 1 s removes any pending hint and exits. A press at 2.5 s counts as a new first press.
     */
    override fun onBackPressed() {

        if (findViewById<TabLayout>(R.id.tabLayout).getSelectedTabPosition() > 0) {
            findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
            return
        }
        if (isBackPressDouble) {
            handler.removeCallbacks(runnable)
            super.onBackPressed()
            return
        }
        this.isBackPressDouble = true
        handler.postDelayed(runnable, 300)
        Handler().postDelayed(Runnable { isBackPressDouble = false }, 2000)

    }


    /**
     * setContentView must come first, because every later findViewById depends on the inflated
     * activity_main layout.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val intentFilter = IntentFilter()
        intentFilter.addAction(Utils.ACTION_SAVED)
        intentFilter.addAction(Utils.ACTION_CHECK_COUNT)
        registerReceiver(broadcastReceiver, intentFilter)

        // Each creation of the activity adds 2 to APP_OPEN_COUNT.
        storeUserData.setInt(Utils.APP_OPEN_COUNT, storeUserData.getInt(Utils.APP_OPEN_COUNT) + 2)

        setSupportActionBar(findViewById(R.id.toolBar))
        supportActionBar!!.setTitle("")
        supportActionBar!!.setSubtitle("")

        findViewById<Toolbar>(R.id.toolBar).setTitle("")
        findViewById<Toolbar>(R.id.toolBar).setSubtitle("")

        // The update request is asynchronous, so setupTabLayout runs without waiting for it; its
        // dialogs can open at any later moment.
        getUpdates()

        setupTabLayout()


        // Adds a second, separate TemplatesFragment instance to frame_container, apart from the
        // one the pager holds.
        supportFragmentManager.beginTransaction().add(R.id.frame_container, TemplatesFragment()).commit();
        findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {

                Log.d("TestData","${Math.abs(verticalOffset)}, ${appBarLayout!!.totalScrollRange}")

                // Example with totalScrollRange 400: an offset of -320 or beyond (at least 80%)
                // makes the title fully opaque, and only -400 turns the toolbar white. At -200 the
                // title alpha is 200 / 400 / 2 = 0.25, so it rises to just under 0.4 and then
                // jumps to 1.
                if(Math.abs(verticalOffset) >= appBarLayout.totalScrollRange*0.8) {
                    findViewById<AppCompatTextView>(R.id.textViewSavedTitle).alpha=1.0f
                    if (Math.abs(verticalOffset) == appBarLayout!!.getTotalScrollRange())
                        findViewById<Toolbar>(R.id.toolBar).setBackgroundColor(ContextCompat.getColor(activity,R.color.white))
                    else
                        findViewById<Toolbar>(R.id.toolBar).setBackgroundColor(ContextCompat.getColor(activity,android.R.color.transparent))
                }else {
                    findViewById<Toolbar>(R.id.toolBar).setBackgroundColor(
                        ContextCompat.getColor(
                            activity,
                            android.R.color.transparent
                        )
                    )
                    findViewById<AppCompatTextView>(R.id.textViewSavedTitle).alpha=Math.abs(Math.abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange/2)
                }
                // The back image and the logo fade in step with the collapse: at -200 of 400 their
                // alpha is 1 - 0.5 = 0.5, and when fully collapsed it is 0.
                findViewById<AppCompatImageView>(R.id.imageView_back).alpha=1.0f-Math.abs(Math.abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange)
                findViewById<ConstraintLayout>(R.id.layout_logo).alpha=1.0f-Math.abs(Math.abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange)
            }

        })
        // This return only skips the banner, because loading the ad is the last step of onCreate.
        try {
            if(!Utils.isNetworkAvailable(activity)) {
                return
            }
            MyApplication.instance.facebookAdUtils.loadBannerAd(findViewById<ConstraintLayout>(R.id.layout_ad_banner))
        }catch (exception:Exception)
        {
            exception.printStackTrace()
        }



    }

    public override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Returning true makes the inflated menu_main appear in the toolbar.
        getMenuInflater().inflate(R.menu.menu_main, menu!!)
        return true
    }

    /**
     * Unregisters the receiver registered in onCreate and releases the banner before the activity
     * is torn down.
     */
    override fun onDestroy() {
        unregisterReceiver(broadcastReceiver)
        MyApplication.instance.facebookAdUtils.onDestroyBannerAd(findViewById(R.id.layout_ad_banner))
        super.onDestroy()
    }

    /**
     * Each known item starts its screen or action, and every item, handled or not, still goes on
     * to the superclass.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_feedback -> {
                val intent = Intent(
                    activity,
                    FeedbackActivity::class.java
                )
                startActivity(intent)
            }
            R.id.action_privacy -> {
                startActivity(
                    Intent(activity, WebViewActivity::class.java)
                )
            }
            R.id.action_share -> {
              Utils.shareApp(activity)
            }
            R.id.action_rate -> {
                Utils.rateApp(activity, "")
            }

        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onResume() {
        super.onResume()


    }


}
