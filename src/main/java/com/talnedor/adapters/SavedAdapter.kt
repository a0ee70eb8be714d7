/*
 * Shows image files as thumbnails sized to each image's aspect ratio and tracks a multi-selection
 * by adapter position. Selection lives in a SparseBooleanArray; onBindViewHolder reads it to set
 * each row's activated state and show or hide the check overlay. Taps and long presses are
 * forwarded to AdapterView listeners that callers must register before rows are touched, because
 * both are dereferenced with !!. removeData deletes the file from disk and drops it from the list
 * only when the delete succeeds. The shared currentSelectedIndex records the last toggled position
 * and is reset to -1 after a removal.
 */
package com.talnedor.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.util.SparseBooleanArray
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.talnedor.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File

class SavedAdapter(private val context: Context, private val fileList: MutableList<File>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds only selected positions, each mapped to true. Deselected positions are removed, so
     * size() is the selected count.
     */
    private val selectedItems = SparseBooleanArray()
    private var onItemClickListener: AdapterView.OnItemClickListener? = null
    private var onItemLongClickListener: AdapterView.OnItemLongClickListener? = null
    private var deleteClick: DeleteClick? = null

    init {
        // Stable ids come from getItemId below.
        setHasStableIds(true)
    }

    fun setOnItemClickListener(onItemClickListener: AdapterView.OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    fun setOnItemLongClickListener(onItemLongClickListener: AdapterView.OnItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener
    }

    fun setDeleteClick(deleteClick: DeleteClick) {
        this.deleteClick = deleteClick
    }

    public fun resetCurrentIndex() {
        currentSelectedIndex = -1
    }

    /**
     * The id follows the File's hashCode rather than its position, so an item keeps its id when
     * others are removed around it.
     */
    override fun getItemId(position: Int): Long {
        return fileList.get(position).hashCode().toLong()
    }

    /**
     * Flips the selection at pos, records pos as currentSelectedIndex, and rebinds only that row.
     */
    fun toggleSelection(pos: Int) {
        currentSelectedIndex = pos
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos)
        } else {
            selectedItems.put(pos, true)
        }
        notifyItemChanged(pos)
    }

    fun clearSelections() {
        selectedItems.clear()
        // A full rebind is needed because any row may have been selected.
        notifyDataSetChanged()
    }

    /**
     * Marks every position from 0 to itemCount-1; for example, 4 files put keys 0 through 3.
     */
    fun selectAll() {
        for (i in 0 until itemCount) {
            selectedItems.put(i, true)
        }
        notifyDataSetChanged()
    }


    fun getSelectedItemCount(): Int {
        return selectedItems.size()
    }

    /**
     * Positions come back in ascending order because SparseBooleanArray keeps its keys sorted.
     */
    fun getSelectedItems(): List<Int> {
        val items = ArrayList<Int>(selectedItems.size())
        for (i in 0 until selectedItems.size()) {
            items.add(selectedItems.keyAt(i))
        }
        return items
    }

    override fun getItemCount(): Int {
        return fileList.size
    }

    override fun onBindViewHolder(holderItem: RecyclerView.ViewHolder, position: Int) {
        // Any failure while binding is only logged, which can leave the row partly bound.
        try {
            val mHolder = holderItem as SavedAdapter.ItemViewHolder
            // Read only the image bounds to size the thumbnail to its aspect ratio
            val options = BitmapFactory.Options()
            // Decodes only the header into outWidth and outHeight, with no bitmap allocated.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(fileList.get(position).absolutePath, options)

            val imageHeight = options.outHeight
            val imageWidth = options.outWidth
            // Height over width, so a 800x1200 image gives 1.5 and the constraint string "H,
            // 1:1.5" below.
            val ratio = imageHeight / imageWidth.toFloat()

            val constraintSet = ConstraintSet()
            constraintSet.clone(mHolder.itemView.findViewById<ConstraintLayout>(R.id.layout_parent))

            // "H, 1:ratio" computes height from width, so the thumbnail takes the layout's width
            // and a height of width times ratio.
            constraintSet.setDimensionRatio(
                mHolder.itemView.findViewById<AppCompatImageView>(R.id.imageView_thumb).id,
                "H, 1:$ratio"
            )
            // The check overlay gets the same ratio so it covers the thumbnail exactly.
            constraintSet.setDimensionRatio(
                mHolder.itemView.findViewById<LinearLayout>(R.id.layout_checked).id,
                "H, 1:$ratio"
            )
            // The cloned constraints take effect only when written back with applyTo.
            constraintSet.applyTo(mHolder.itemView.findViewById<ConstraintLayout>(R.id.layout_parent))

            Glide.with(context).load(fileList.get(position)).apply(RequestOptions()).into(
                mHolder.itemView.findViewById<AppCompatImageView>(R.id.imageView_thumb)

            )
            // The activated state lets a state-list drawable reflect selection.
            mHolder.itemView.setActivated(selectedItems.get(position, false))

            if (selectedItems.get(position, false)) {
                mHolder.itemView.findViewById<LinearLayout>(R.id.layout_checked).visibility =
                    View.VISIBLE
            } else {
                mHolder.itemView.findViewById<LinearLayout>(R.id.layout_checked).visibility =
                    View.GONE
            }

            // Reports the position captured at bind time. removeData's full rebind refreshes it
            // after deletions.
            mHolder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    onItemClickListener!!.onItemClick(
                        null,
                        view,
                        position,
                        getItemId(position)
                    )
                }

            })
            mHolder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(view: View?): Boolean {
                    onItemLongClickListener!!.onItemLongClick(
                        null,
                        view,
                        position,
                        getItemId(position)
                    )
                    // Haptic feedback fires after the listener runs. Returning true consumes the
                    // press so no click follows.
                    view!!.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    return true
                }

            })

            // Shrinks the row to 80% on press and restores it on any event other than a move, such
            // as up or cancel. Returning false lets the click and long-click handling still run.
            mHolder.itemView.setOnTouchListener { view, motionEvent ->
                when {
                    motionEvent.action == MotionEvent.ACTION_DOWN -> {
                        view.animate()
                            .setDuration(100)
                            .scaleX(0.8f)
                            .scaleY(0.8f)
                            .start()
                    }
                    motionEvent.action != MotionEvent.ACTION_MOVE -> {
                        view.animate()
                            .setDuration(80)
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .start()
                    }
                }
                false
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.adapter_item_saved, parent, false)
        return ItemViewHolder(view)
    }

    /**
     * Holds no cached views, so binding looks up each child with findViewById.
     */
    private inner class ItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
    }

    public interface DeleteClick {
        fun onDeleted(view: View, position: Int)
    }

    /**
     * The list entry is removed only if File.delete returns true, so a failed delete leaves the
     * disk and the list unchanged.
     */
    public fun removeData(position: Int) {
        try {
            if (fileList.get(position).delete()) {
                fileList.removeAt(position)
                notifyDataSetChanged()
                resetCurrentIndex()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Only resets currentSelectedIndex to -1 and leaves the list untouched.
     */
    public fun updateData(position: Int){
        resetCurrentIndex()
    }

    companion object {
        @JvmField
        var currentSelectedIndex = -1
    }


}
