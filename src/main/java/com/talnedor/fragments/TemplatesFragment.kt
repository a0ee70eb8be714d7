/*
 * Shows a two-column grid of frame templates read from the bundled asset new_frames.json.
 * onViewCreated hides the scroll-to-top button. It then calls loadData, which parses the JSON into
 * FrameItem entries and, only when success equals 1, hands them to setAdapter. setAdapter wires up
 * the RecyclerView and a click handler that sets FrameUtils statics before starting
 * WorkSpaceActivity. frameList is filled at load time and read by the click handler by adapter
 * position. toTheTop, updateAppBarState and updateElevation are public hooks that cast the host to
 * MainActivity to reach its app bar and toolbar; every failure is caught and only printed.
 */
package com.talnedor.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talnedor.R
import com.talnedor.adapters.TemplateAdapter
import com.talnedor.main.MainActivity
import com.talnedor.main.WorkSpaceActivity
import com.talnedor.pojos.FrameItem
import com.talnedor.utils.FrameUtils
import com.talnedor.utils.Utils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

import org.json.JSONObject

class TemplatesFragment : BaseFragment() {

    private var templateAdapter: TemplateAdapter? = null
    /**
     * Order matters: the adapter shows this list, and the click handler reads it back by position.
     */
    private var frameList = ArrayList<FrameItem>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_templates, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Starts hidden; in this file it is only ever hidden again, after a tap scrolls the list
        // back to the top.
        requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopTemplates).hide()
        loadData()
        requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopTemplates).setOnClickListener {
            // Posting defers the scroll and the hide to a later pass of the thread's message
            // queue, so they run after the current click dispatch finishes.
            Handler().post {
                requireView().findViewById<RecyclerView>(R.id.recyclerViewTemplates).scrollToPosition(0)
                requireView().findViewById<FloatingActionButton>(R.id.fabToTheTopTemplates).hide()
            }
        }
    }

    private fun loadData() {
        try {
            // Clearing first keeps a repeated load from duplicating entries.
            frameList.clear()

            // Bad JSON or a missing success or list key throws into the catch, which leaves the
            // list empty and sets no adapter.
            val obj = JSONObject(Utils.loadJSONFromAsset(requireActivity(), "new_frames.json"))
            if (obj.getInt("success") == 1) {
                val userDetails: JSONObject = obj.getJSONObject("list")
                val keys = userDetails.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Values that are not objects are skipped. Each object key becomes one item:
                    // its id is the key, its image is the prv string, and its frameJson is the
                    // whole object serialized.
                    if (userDetails.get(key) is JSONObject) {
                        val item = FrameItem()
                        item.frameId = key
                        item.frameImage = userDetails.getJSONObject(key).getString("prv")
                        item.frameJson = userDetails.getJSONObject(key).toString()
                        frameList.add(item)

                    }
                }
                // Reverses the order in which keys() returned the entries, so keys a, b, c are
                // shown as c, b, a.
                frameList.reverse()
                setAdapter()
            }
        } catch (e: Exception) {

            e.printStackTrace()
        }
    }

    private fun setAdapter() {
        try {

            templateAdapter = TemplateAdapter(requireActivity(), frameList)

            // Two items per row, scrolling vertically only.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewTemplates).layoutManager = object : GridLayoutManager(requireActivity(), 2) {
                override fun canScrollVertically() = true
                override fun canScrollHorizontally() = false
            }

            // Tells RecyclerView that content changes do not resize the view itself, so it can
            // skip relayout of the list's bounds.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewTemplates).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.recyclerViewTemplates).adapter = templateAdapter

            templateAdapter?.apply {
                setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Ignore repeated taps within a second
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return
                        }
                        // Example: a tap at 5000 ms is accepted, a tap at 5600 ms is dropped (600
                        // < 1000), and a tap at 6100 ms is accepted again.
                        mLastClickTime = SystemClock.elapsedRealtime()

                        // These are process-wide statics set before launching, and each accepted
                        // tap overwrites them. The FrameItem travels as an intent extra, so it
                        // must be Parcelable or Serializable.
                        FrameUtils.FRAME_NAME = frameList[position].frameId
                        FrameUtils.MASK_COUNT = FrameUtils.getFrameMaskCount(frameList[position])
                        requireActivity().startActivity(Intent(requireActivity(), WorkSpaceActivity::class.java)
                                .putExtra("item", frameList[position]))
                    }
                })
            } ?: kotlin.run { throw NullPointerException() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun toTheTop() {
        try {
            // Scroll first, then resync the app bar so it matches the new top position.
            requireView().findViewById<RecyclerView>(R.id.recyclerViewTemplates).scrollToPosition(0)
            updateAppBarState()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateAppBarState() {
        try {
            val layoutManager: GridLayoutManager = requireView().findViewById<RecyclerView>(R.id.recyclerViewTemplates).layoutManager as GridLayoutManager
            // Positions above 4 collapse the app bar without animation, and 4 or less expand it.
            // Example: last fully visible item 5 collapses it, 4 expands it. A host that is not
            // MainActivity throws ClassCastException, which is caught.
            if (layoutManager.findLastCompletelyVisibleItemPosition() > 4) (requireActivity() as MainActivity).findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(false, false)
            else (requireActivity() as MainActivity).findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(true, false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun updateElevation() {
        try {
            // Elevation grows with scroll offset: an offset over 80 gives 8f, otherwise offset/8
            // with integer division. Example: offset 45 gives 5f and offset 7 gives 0f.
            if (requireView().findViewById<RecyclerView>(R.id.recyclerViewTemplates).computeVerticalScrollOffset() > 80)
                ViewCompat.setElevation((requireActivity() as MainActivity).findViewById<Toolbar>(R.id.toolBar), 8f)
            else
                ViewCompat.setElevation((requireActivity() as MainActivity).findViewById<Toolbar>(R.id.toolBar), (requireView().findViewById<RecyclerView>(R.id.recyclerViewTemplates).computeVerticalScrollOffset() / 8).toFloat())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
