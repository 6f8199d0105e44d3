/*
 * Binds SnapshotModel items into fixed-size list cells. Each cell shows a thumbnail, loaded by
 * Glide from a path or set from an in-memory bitmap, plus a padded frame when selected and an
 * index label that starts at one. Taps on the delete icon go to the adapter's item-child click
 * listener. removeItem drops an entry and rebinds the rows after it so their labels renumber.
 */
package com.gartanix.mswhiteboardsdk.adapter

import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.bean.SnapshotModel

class SnapshotAdapter :
    BaseQuickAdapter<SnapshotModel, BaseViewHolder>(R.layout.list_item_snapshot) {

    override fun convert(holder: BaseViewHolder, item: SnapshotModel) {
        val context = holder.itemView.context
        val rootView = holder.itemView

        val params = rootView.layoutParams
        // Dimensions come back in pixels and are truncated, overriding the size the layout
        // declares.
        val width = context.resources.getDimension(R.dimen.xm320).toInt()
        val height = context.resources.getDimension(R.dimen.xm180).toInt()
        params.width = width
        params.height = height
        rootView.layoutParams = params

        val picImg = holder.getView<ImageView>(R.id.imageViewSnapshot)
        // Clearing the pending request and the old drawable stops a recycled row from showing the
        // previous item's image.
        Glide.with(context).clear(picImg)
        picImg.setImageDrawable(null)
        // A path takes precedence over a bitmap; with neither, the image stays empty.
        if (null != item.path) {
            Glide.with(context).load(item.path)
                .transition(DrawableTransitionOptions.withCrossFade(THUMBNAIL_FADE_DURATION_MS))
                .into(picImg)
        } else if (null != item.bitmap) {
            holder.setImageBitmap(R.id.imageViewSnapshot, item.bitmap)
        }

        // 设置选中状态
        if (!item.isSelected) {
            picImg.setPadding(0, 0, 0, 0)
        } else {
            picImg.setPadding(8, 8, 8, 8)
        }
        picImg.isSelected = item.isSelected

        // adapterPosition is zero-based, so the first row shows 1.
        val position = holder.adapterPosition + 1
        val indexTextView = holder.getView<TextView>(R.id.textViewIndex)
        indexTextView.text = position.toString()

        val deleteImageView = holder.getView<ImageView>(R.id.imageViewDelete)
        // The position is read at click time, so it stays correct after earlier rows are removed.
        deleteImageView.setOnClickListener {
            getOnItemChildClickListener()?.onItemChildClick(
                this@SnapshotAdapter,
                deleteImageView,
                holder.adapterPosition
            )
        }
    }

    fun removeItem(position: Int) {
        if (position >= 0 && position < data.size) {
            data.removeAt(position)
            notifyItemRemoved(position)
            // The later rows shift up and must rebind. Example: removing position 1 of 4 relabels
            // the old rows 3 and 4 as 2 and 3.
            notifyItemRangeChanged(position, data.size)
        }
    }

    private companion object {
        const val THUMBNAIL_FADE_DURATION_MS = 220
    }
}
