/*
 * Binds each FrameItem in frameList to an inflated template row and loads its thumbnail through
 * Glide from a drawable that FrameUtils resolves. Taps go to an AdapterView.OnItemClickListener,
 * which setOnItemClickListener must supply first, and presses shrink the row briefly.
 */
package com.talnedor.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.talnedor.R
import com.talnedor.pojos.FrameItem
import com.talnedor.utils.FrameUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class TemplateAdapter (
    var context: Context,
    var frameList: ArrayList<FrameItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Until setOnItemClickListener runs, a tap on a bound row throws
     * UninitializedPropertyAccessException from the click lambda, which is outside
     * onBindViewHolder's try.
     */
    private lateinit var onItemClickListener: AdapterView.OnItemClickListener
    fun setOnItemClickListener(onItemClickListener: AdapterView.OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }
    override fun getItemCount(): Int {
        return frameList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        try {
            // Holders come from onCreateViewHolder, so this cast holds. Any failure while binding
            // is caught below and only printed.
            val itemViewHolder: ItemViewHolder = holder as ItemViewHolder
            val drawable =
                FrameUtils.getDrawable(context, frameList.get(position).frameImage)
            // thumbnail(0.5f) shows a half-resolution copy first, then cross-fades to the full
            // image.
            Glide.with(context).load(drawable).thumbnail(0.5f)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(itemViewHolder.itemView.findViewById<AppCompatImageView>(R.id.imageViewThumb))
            itemViewHolder.itemView.setOnClickListener {
                // The parent is passed as null. getItemId is not overridden, so it returns
                // RecyclerView.NO_ID, and the position is the one captured at bind time.
                onItemClickListener.onItemClick(
                    null,
                    it,
                    position,
                    getItemId(position)
                );
            }
            val imageView = itemViewHolder.itemView
            // ACTION_DOWN shrinks the item to 80%. Any action other than ACTION_MOVE restores it,
            // so moving keeps it shrunk.
            imageView.setOnTouchListener { view, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    view.animate().setDuration(100).scaleX(0.8f).scaleY(0.8f).start()
                } else if (motionEvent.action != MotionEvent.ACTION_MOVE) {
                    view.animate().setDuration(80).scaleX(1f).scaleY(1f).start()
                }
                // Returning false leaves the event unconsumed, so the click listener still fires.
                false
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val item = LayoutInflater.from(context).inflate(R.layout.adapter_item_template, parent, false)
        return ItemViewHolder(item)

    }

    private class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
