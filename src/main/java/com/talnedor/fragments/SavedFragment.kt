/*
 * Shows the images saved in the app's folder under the public DCIM directory as a two-column
 * staggered grid, newest first, and lets the user open one in a preview screen or select several
 * to delete. refreshData loads the folder into fileList, builds a new SavedAdapter over it and
 * wires its click, long-click and scroll listeners. It runs when the view is created, after a
 * storage permission request is granted, and whenever a broadcast with Utils.ACTION_UPDATE_SAVED
 * arrives. Selection runs through a support action mode: the first selecting click starts it, each
 * toggle retitles it with the selected count, and it ends when the count reaches zero or after
 * deletion. Scrolling shows or hides a back-to-top button, sets the app bar elevation from the
 * scroll offset and hides a one-time tooltip.
 */
package com.talnedor.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.talnedor.R
import com.talnedor.adapters.SavedAdapter
import com.talnedor.main.PreviewActivity
import com.talnedor.main.MainActivity
import com.talnedor.utils.StoreUserData
import com.talnedor.utils.Utils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.File

/**
 * Fragment holding the saved-images grid; its state lives in the fields below and is rebuilt by
 * refreshData, except the receiver, which lives from initViews until onDestroyView.
 */
class SavedFragment : BaseFragment() {

    /**
     * Replaced with a new instance on every refreshData, so listeners and selection state belong
     * to the latest load only.
     */
    var savedAdapter: SavedAdapter? = null
    /**
     * Created once in initViews, before any click can reach enableActionMode, which dereferences
     * it with !!.
     */
    var actionModeCallback: ActionModeCallback? = null
    /**
     * Non-null only while the selection bar is showing; every path that finishes the mode also
     * sets this back to null so the next selection starts a fresh one.
     */
    var actionMode: ActionMode? = null
    /**
     * Positions from adapter clicks and from getSelectedItems are used as indices into this list,
     * so it must stay in the same newest-first order the adapter was built with.
     */
    var fileList: ArrayList<File> = java.util.ArrayList()
    /**
     * Filled in refreshData as the DCIM directory plus the folder name.
     */
    var IMAGE_SAVE_PATH = ""
    var APPLICATION_NAME = ""
    /**
     * Assigned at the start of initViews, before refreshData reads the tooltip flag from it.
     */
    lateinit var storeUserData: StoreUserData


    /**
     * Only inflates the layout; all lookups and wiring wait for onViewCreated, where requireView()
     * is available.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_saved, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The back-to-top button starts hidden and is shown only by the scroll listener added in
        // refreshData.
        requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopSaved).hide()
        initViews()
    }

    /**
     * Order matters here: the store must exist before refreshData reads it, and refreshData runs
     * before checkPermissions, so without permission the empty layout is shown first and a granted
     * result reloads later.
     */
    private fun initViews() {
        storeUserData = StoreUserData(requireActivity())
        val intentFilter = IntentFilter()
        intentFilter.addAction(Utils.ACTION_UPDATE_SAVED)
        // Paired with the unregisterReceiver in onDestroyView; this receiver reloads the grid when
        // Utils.ACTION_UPDATE_SAVED is broadcast.
        requireActivity().registerReceiver(broadcastReceiver, intentFilter)

        actionModeCallback = ActionModeCallback()
        refreshData()
        checkPermissions()
        // This listener only dismisses the tooltip as soon as any scroll state change happens; the
        // button and elevation logic lives in the listener refreshData adds.
        requireView().findViewById<RecyclerView>(R.id.recyclerView_saved).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (requireView().findViewById<FrameLayout>(R.id.frame_text_toolTips).visibility == View.VISIBLE) {
                    requireView().findViewById<FrameLayout>(R.id.frame_text_toolTips).visibility = View.GONE
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            }
        })

        requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopSaved).setOnClickListener {
            // The scroll and hide are posted to the main looper, so they run after the current
            // click handling returns.
            Handler().post {
                requireView().findViewById<RecyclerView>(R.id.recyclerView_saved).scrollToPosition(0)
                requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopSaved).hide()
            }
        }
    }

    /**
     * Reloads the folder from disk and rebuilds the grid; also shows the empty layout when storage
     * permission is missing or the folder holds no files.
     */
    fun refreshData() {

        if (!hasStoragePermissions()) {
            requireView().findViewById<LinearLayout>(R.id.layout_empty).visibility = View.VISIBLE
            return
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_empty).visibility = View.GONE
        }

        // Spaces are stripped from the folder name, so a name such as "My App" would give the
        // folder "MyApp".
        APPLICATION_NAME = getString(R.string.app_folder_name).replace(" ", "").trim { it <= ' ' }

        IMAGE_SAVE_PATH = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)}/${APPLICATION_NAME}"
        val file = File(IMAGE_SAVE_PATH)
        fileList.clear()
        // A missing folder leaves fileList empty, which then shows the empty layout.
        if (file.exists()) {
            for (i in 0 until file.listFiles()!!.size) {
                fileList.add(file.listFiles()!![i]!!)
            }
        }

        if (fileList.size > 0) {
            requireView().findViewById<LinearLayout>(R.id.layout_empty).visibility = View.GONE
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_empty).visibility = View.VISIBLE
        }

        // Newest files first
        fileList.sortWith(Comparator { lhs, rhs ->
            when {
                // A larger lastModified sorts earlier: with times 200 and 100 the comparator
                // returns -1 for the 200 file, placing it first; equal times keep their relative
                // order, as sortWith is stable.
                lhs.lastModified() > rhs.lastModified() -> {
                    -1
                }
                lhs.lastModified() < rhs.lastModified() -> {
                    +1
                }
                else -> {
                    0
                }
            }
        })

        savedAdapter = SavedAdapter(requireActivity(), fileList)
        requireView().findViewById<RecyclerView>(R.id.recyclerView_saved).setHasFixedSize(true)

        // Two vertical columns; the gap strategy lets the layout move items between columns to
        // close gaps left by differing heights.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS
        requireView().findViewById<RecyclerView>(R.id.recyclerView_saved).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView_saved).adapter = savedAdapter

        savedAdapter!!.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                if (requireView().findViewById<FrameLayout>(R.id.frame_text_toolTips).visibility == View.VISIBLE) {
                    requireView().findViewById<FrameLayout>(R.id.frame_text_toolTips).visibility = View.GONE
                }

                // Once anything is selected, a plain click toggles selection instead of opening
                // the preview.
                if (savedAdapter!!.getSelectedItemCount() > 0) {
                    enableActionMode(position)
                } else {
                    // The viewer gets the Uri string of the file at this position of the newest-first list.
                    startActivity(Intent(requireActivity(), PreviewActivity::class.java).putExtra("path", Uri.fromFile(fileList[position]).toString()))
                }
            }
        })

        savedAdapter!!.setOnItemLongClickListener(object : AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
                if (requireView().findViewById<FrameLayout>(R.id.frame_text_toolTips).visibility == View.VISIBLE) {
                    requireView().findViewById<FrameLayout>(R.id.frame_text_toolTips).visibility = View.GONE
                }
                // Long click always enters or continues selection mode, starting with this
                // position.
                enableActionMode(position)
                return false
            }
        })

        requireView().findViewById<RecyclerView>(R.id.recyclerView_saved).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The array receives one position per column; only the first column's value is
                // used for the threshold check below.
                val lastVisibleItemPositions = IntArray(layoutManager.spanCount)
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPositions(lastVisibleItemPositions)[0]

                if (requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopSaved) != null) {

                    // The button shows once the last fully visible item in the first column
                    // reaches Utils.FAB_SHOW_LIMIT and hides below it; NO_POSITION leaves its
                    // visibility unchanged.
                    if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition >= Utils.FAB_SHOW_LIMIT) {
                        requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopSaved).show()
                    } else if (lastVisibleItemPosition != RecyclerView.NO_POSITION) {
                        requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopSaved).hide()
                    }

                }
                updateElevation()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                val lastVisibleItemPositions = IntArray(layoutManager.spanCount)
                val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPositions(lastVisibleItemPositions)[0]

                if (requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopSaved) != null) {

                    if (lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition >= Utils.FAB_SHOW_LIMIT) {
                        requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopSaved).show()
                    } else if (lastVisibleItemPosition != RecyclerView.NO_POSITION) {
                        requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopSaved).hide()
                    }

                }
            }
        })

        // The app bar starts flat after a reload; updateElevation raises it again as the list
        // scrolls.
        ViewCompat.setElevation((requireActivity() as MainActivity).findViewById<AppBarLayout>(R.id.appBarLayout), 0f)

        // The tooltip is considered only when there is something to show it over, and only until
        // the stored flag is set.
        if (fileList.size > 0) {
            if (!storeUserData.getBoolean(Utils.IS_SHOW_TOOLTIPS_SAVED)) {
                // Delayed half a second after the grid is bound.
                Handler().postDelayed({
                    showToolTipsIfNeeded()
                }, 500)
            }
        }
    }


    /**
     * Shows the tooltip with a 150 ms zoom-in and records the flag so it never appears again; any
     * failure is only logged.
     */
    private fun showToolTipsIfNeeded() {
        try {
            requireView().findViewById<FrameLayout>(R.id.frame_text_toolTips).visibility = View.VISIBLE

            val zoomInAnimation: Animation = AnimationUtils.loadAnimation(requireActivity(), R.anim.zoom_in)
            zoomInAnimation.duration = 150

            requireView().findViewById<FrameLayout>(R.id.frame_text_toolTips).startAnimation(zoomInAnimation)
            storeUserData.setBoolean(Utils.IS_SHOW_TOOLTIPS_SAVED, true)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Offsets above 80 px give a fixed elevation of 8; otherwise elevation is the offset divided
     * by 8 in integer math, so an offset of 45 gives 5 and an offset of 0 gives 0.
     */
    fun updateElevation() {
        try {
            if (requireView().findViewById<RecyclerView>(R.id.recyclerView_saved).computeVerticalScrollOffset() > 80) {
                ViewCompat.setElevation((requireActivity() as MainActivity).findViewById<AppBarLayout>(R.id.appBarLayout), 8.0f)
            } else {
                ViewCompat.setElevation((requireActivity() as MainActivity).findViewById<AppBarLayout>(R.id.appBarLayout), (requireView().findViewById<RecyclerView>(R.id.recyclerView_saved).computeVerticalScrollOffset().div(8).toFloat()))
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Starts the action mode only if none is running, then toggles the clicked position, so the
     * first selecting click both opens the bar and selects.
     */
    private fun enableActionMode(position: Int) {
        if (actionMode == null) {
            actionMode = (requireActivity() as MainActivity).startSupportActionMode(actionModeCallback!!)
        }
        toggleSelection(position)
    }


    /**
     * Finishing the mode at zero also triggers onDestroyActionMode, which clears the adapter's
     * selections and nulls actionMode.
     */
    private fun toggleSelection(position: Int) {
        savedAdapter!!.toggleSelection(position)
        val count = savedAdapter!!.getSelectedItemCount()
        if (count == 0) {
            actionMode!!.finish()
            actionMode = null
        } else {
            // The bar title is just the number of selected items, for example "3".
            actionMode!!.title = count.toString()
            actionMode!!.invalidate()
        }
    }


    override fun onDestroyView() {
        requireActivity().unregisterReceiver(broadcastReceiver)
        super.onDestroyView()
    }


    /**
     * Callable from outside the fragment; it does nothing when no grid is loaded or no selection
     * is active, and any exception is only logged.
     */
    fun clearSelection() {
        try {
            if (savedAdapter == null || actionMode == null) {
                return
            }
            savedAdapter!!.clearSelections()
            actionMode!!.finish()
            actionMode = null
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Ignores null intents, intents without an action, and deliveries while the fragment is
     * detached from its activity, since refreshData needs requireActivity and requireView.
     */
    val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null || activity == null || intent.action == null) return
            if (intent.action == Utils.ACTION_UPDATE_SAVED) {
                refreshData()
            }
        }
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is granted; refreshData uses this to decide between
     * loading the folder and showing the empty layout.
     */
    private fun hasStoragePermissions(): Boolean {
        val permissionsNeeded: ArrayList<String> = ArrayList()
        val writeExternalStoragePermission = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (writeExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        return permissionsNeeded.size == 0
    }


    /**
     * Deletes the selected files from disk, removes each one deleted from fileList with a per-row
     * notification, and asks the media scanner to rescan its path; files whose delete() returns
     * false stay in the list.
     */
    private fun deleteRows() {
        val selectedItem = savedAdapter!!.getSelectedItems()
        // Walk backwards so removals don't shift the remaining indices
        for (position in selectedItem.indices.reversed()) {
            if (fileList[selectedItem[position]].delete()) {
                val filePath = fileList[selectedItem[position]].absolutePath
                fileList.removeAt(selectedItem[position])
                savedAdapter!!.notifyItemRemoved(selectedItem[position])
                // Scanning the now-missing path lets the media store update its entry; the
                // completion callback does nothing.
                MediaScannerConnection.scanFile(activity, arrayOf(filePath), null) { path, uri ->

                }
            }
        }

        // Each removal was notified above; this rebinds every remaining row from position 0.
        savedAdapter!!.notifyItemRangeChanged(0, fileList.size)

        // With nothing left, the empty layout replaces the grid and the back-to-top button is
        // hidden.
        if (fileList.size == 0) {
            requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopSaved).hide()
            requireView().findViewById<LinearLayout>(R.id.layout_empty).visibility = View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.layout_empty).visibility = View.GONE
        }
        // The mode is finished after deletion regardless of how many files were actually removed.
        actionMode!!.finish()
        actionMode = null
    }


    /**
     * Requests storage permission with request code 99 only when it is not yet granted; the answer
     * arrives in onRequestPermissionsResult.
     */
    fun checkPermissions() {
        var result: ArrayList<String> = arrayListOf()

        val writeExternalStorage = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
            result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (result.isNotEmpty()) {
            // Code 99 must match the check at the top of onRequestPermissionsResult.
            requestPermissions(result.toTypedArray(), 99)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // permissions and grantResults are parallel arrays, so i walks both together.
        if (requestCode == 99) {
            var isDenied = false
            var i = 0
            for (permission in permissions) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Permissions", "Permission Granted: $permission")
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    // Any denial leads to the settings dialog rather than a reload.
                    isDenied = true
                    Log.d("Permissions", "Permission Denied: $permission")
                }
                i++
            }

            // On denial the user is sent to this app's system settings page through the dialog; on
            // grant the folder is loaded.
            if (isDenied) {
                showCustomDialog("You need to allow access to some permissions.",
                        DialogInterface.OnClickListener { dialog, which ->
                            val uri: Uri = Uri.fromParts("package", requireActivity().packageName, null)
                            val intent = Intent(ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                            // Opens the system settings screen for this package as a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            startActivity(intent)
                        })
            } else {
                refreshData()
            }
        }
    }

    /**
     * Not cancelable, so only the single Ok button, running OKListener, can close it.
     */
    private fun showCustomDialog(message: String, OKListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(requireActivity())
                .setMessage(message)
                .setPositiveButton("Ok", OKListener)
                .setCancelable(false)
                .create()
                .show()
    }


    /**
     * Selects every row through the adapter and updates the bar the same way toggleSelection does,
     * finishing it if the resulting count is zero.
     */
    private fun selectAll() {
        savedAdapter!!.selectAll()
        val count = savedAdapter!!.getSelectedItemCount()
        if (count == 0) {
            actionMode!!.finish()
            actionMode = null
        } else {
            actionMode!!.title = count.toString()
            actionMode!!.invalidate()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Jumps to the first item and flattens the toolbar; failures are only logged.
     */
    fun toTheTop() {
        try {
            requireView().findViewById<RecyclerView>(R.id.recyclerView_saved).scrollToPosition(0)
            ViewCompat.setElevation((requireActivity() as MainActivity).findViewById<Toolbar>(R.id.toolBar), 0f)
            (requireActivity() as MainActivity).enableDisableAppBarLayoutScroll(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Drives the selection bar: inflates its menu, handles delete and select-all, and clears
     * selection whenever the mode ends for any reason.
     */
    inner class ActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode!!.menuInflater.inflate(R.menu.menu_saved, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning false reports that the menu was not changed, so it is never re-prepared.
            return false
        }

        @SuppressLint("CheckResult")
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
            when (item!!.itemId) {
                // Deletion runs only from the dialog's discard button; cancel just closes the
                // dialog and leaves the selection in place.
                R.id.action_delete -> {
                    val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_story_delete, null)
                    val dialogBuilder = AlertDialog.Builder(requireActivity())
                    dialogBuilder.setView(dialogView)
                    val deleteDialog = dialogBuilder.create()
                    deleteDialog.show()

                    val displayMetrics = DisplayMetrics()
                    requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
                    val displayWidth = displayMetrics.widthPixels

                    val layoutParams = WindowManager.LayoutParams()
                    // Size attributes are applied after show(); the dialog gets 78% of the screen
                    // width, so a 1080 px wide display gives 842 px, and a height of 200 dp in
                    // pixels.
                    layoutParams.copyFrom(deleteDialog.window!!.attributes)

                    var dialogWindowWidth = (displayWidth * 0.78f).toInt()
                    val dialogWindowHeight = Utils.convertDpToPixel(200, requireActivity())

                    layoutParams.width = dialogWindowWidth
                    layoutParams.height = dialogWindowHeight

                    deleteDialog.window!!.setAttributes(layoutParams)

                    dialogView.findViewById<AppCompatButton>(R.id.button_cancel).setOnClickListener {
                        deleteDialog.dismiss()
                    }

                    dialogView.findViewById<AppCompatButton>(R.id.button_discard).setOnClickListener {
                        deleteDialog.dismiss()
                        deleteRows()
                    }

                    return true
                }
                R.id.action_select_all -> {
                    // Acts as a toggle: when every row is already selected it clears them and
                    // closes the bar, otherwise it selects all.
                    if (savedAdapter!!.getSelectedItemCount() == fileList.size) {
                        savedAdapter!!.clearSelections()
                        actionMode!!.finish()
                        actionMode = null
                    } else {
                        selectAll()
                    }
                    return true
                }
                else -> return false
            }
        }

        /**
         * Runs for every way the mode ends, including the back button and the finish() calls
         * elsewhere, keeping adapter selection and actionMode in step.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            savedAdapter!!.clearSelections()
            actionMode = null
        }
    }

}
