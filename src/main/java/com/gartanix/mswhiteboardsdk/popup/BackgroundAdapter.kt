/*
 * Shows background images and an add tile in a RecyclerView, marks one as selected, and passes
 * clicks, long presses and deletions to the callbacks given at construction. setData replaces the
 * list, the edit-mode flag and the selected URL together, then finds the selected row by comparing
 * trimmed URLs. After that, a tap moves the selection locally and redraws only the old and new
 * rows. In edit mode, taps on images are ignored and custom images show a delete icon.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gartanix.mswhiteboardsdk.R

class BackgroundAdapter(
    private val onItemClick: (BgItem) -> Unit,
    private val onDeleteClick: (BgItem.Custom) -> Unit,
    private val onAddClick: () -> Unit,
    private val onLongClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<BgItem> = emptyList()
    private var isEditMode = false
    private var currentSelectedUrl: String? = null // 记录逻辑上当前选中的 URL

    init {
        setHasStableIds(true)
    }

    /**
     * IDs come from the hash of the same URL used to match the selection. Stable IDs let rows keep
     * their identity across setData.
     */
    override fun getItemId(position: Int): Long {
        return when (val item = items[position]) {
            is BgItem.Normal -> item.model.originalUrl.hashCode().toLong()
            is BgItem.Custom -> item.model.url.hashCode().toLong()
            is BgItem.Add -> -1L
        }
    }

    /**
     * Index of the highlighted row; -1 means no row is highlighted and no old row needs redrawing.
     */
    private var lastSelectedPos = -1

    fun setData(newItems: List<BgItem>, editMode: Boolean, selectedUrl: String?) {
        items = newItems
        isEditMode = editMode
        currentSelectedUrl = selectedUrl // 更新逻辑状态

        Log.i("TAG", "设置的初始的url -> $selectedUrl")

        // A Normal item is matched on its original URL, not its preview URL. For example, stored "
        // a.png " matches selectedUrl "a.png". If nothing matches, indexOfFirst returns -1.
        lastSelectedPos = items.indexOfFirst {
            val rawUrl = when (it) {
                is BgItem.Normal -> it.model.originalUrl
                is BgItem.Custom -> it.model.url
                else -> null
            }
            // 去除首尾空白后比较，允许为空
            rawUrl?.trim() == selectedUrl?.trim()
        }

        Log.i("TAG", "计算出的选中位置 -> $lastSelectedPos")
        // The whole list is redrawn because items, edit mode and selection may all have changed.
        notifyDataSetChanged()
    }

    /**
     * View type 1 is the add tile and 0 is every image item, which decides the layout inflated in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position] is BgItem.Add) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == 0) {
            val v = inflater.inflate(R.layout.item_bg_image, parent, false)
            ImageHolder(v)
        } else {
            val v = inflater.inflate(R.layout.item_add_image, parent, false)
            AddHolder(v)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        if (holder is ImageHolder) {
            val itemUrl = when (item) {
                is BgItem.Normal -> item.model.originalUrl
                is BgItem.Custom -> item.model.url
                else -> ""
            }
            // Loading uses the preview URL for Normal items, while itemUrl above stays the
            // selection key.
            val url = when (item) {
                is BgItem.Normal -> item.model.previewUrl
                is BgItem.Custom -> item.model.url
                else -> ""
            }

            // Using the view's current drawable as the placeholder, with no animation, keeps the
            // old image visible until the new one loads.
            Glide.with(holder.ivBg)
                .load(url)
                .centerCrop()
                .dontAnimate()
                .placeholder(holder.ivBg.drawable)
                .into(holder.ivBg)

            // The highlight follows lastSelectedPos, so it needs no URL compare on each bind.
            holder.ivBg.isSelected = (position == lastSelectedPos)

            holder.ivDelete.visibility = if (isEditMode && item is BgItem.Custom) View.VISIBLE else View.GONE

            // The adapter position is read at tap time because rows may have moved since binding;
            // the tap is dropped while the position is pending.
            holder.itemView.setOnClickListener {
                if (isEditMode) return@setOnClickListener

                val pos = holder.bindingAdapterPosition
                if (pos == RecyclerView.NO_POSITION) return@setOnClickListener

                val oldPos = lastSelectedPos
                lastSelectedPos = pos
                currentSelectedUrl = itemUrl // 每次点击都更新当前选中 URL 记录

                onItemClick(item)

                // Redrawing both rows clears the old highlight: if row 2 was selected and row 5 is
                // tapped, rows 2 and 5 are rebound. An old value of -1 redraws only the new row.
                if (oldPos != -1) notifyItemChanged(oldPos)
                notifyItemChanged(pos)
            }

            holder.itemView.setOnLongClickListener {
                onLongClick()
                // Returning true consumes the long press, so no plain click follows it.
                true
            }

            // The delete icon only acts on Custom items, which are also the only rows that show
            // it.
            holder.ivDelete.setOnClickListener {
                if (item is BgItem.Custom) onDeleteClick(item)
            }
        } else if (holder is AddHolder) {
            holder.itemView.setOnClickListener { onAddClick() }
        }
    }

    override fun getItemCount() = items.size

    class ImageHolder(v: View) : RecyclerView.ViewHolder(v) {
        val ivBg: ImageView = v.findViewById(R.id.bgImageView)
        val ivDelete: ImageView = v.findViewById(R.id.ivDelete)
    }
    class AddHolder(v: View) : RecyclerView.ViewHolder(v)
}
