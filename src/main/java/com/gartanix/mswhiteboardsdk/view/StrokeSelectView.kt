/*
 * A horizontal picker row that inflates five StrokeItemView options and keeps at most one of them
 * selected. A tap selects the item and then passes its width to the delegate. setStrokeWidth
 * selects the matching item in code without notifying the delegate. Both paths go through
 * handleSelection, which clears every item's isSelected before setting the chosen one.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.gartanix.mswhiteboardsdk.databinding.ViewStrokeSelectBinding

/**
 * 画笔粗细View
 */
class StrokeSelectView : LinearLayout {
    private val binding: ViewStrokeSelectBinding

    /**
     * Holds the five items in display order; it is used to clear the selection and to wire up
     * clicks.
     */
    private var strokeItems: ArrayList<View>

    /**
     * Optional; taps still update the selection when no delegate is set.
     */
    private var delegate: StrokeItemClickListener ?= null

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val inflater = LayoutInflater.from(context)
        binding = ViewStrokeSelectBinding.inflate(inflater, this, true)
        strokeItems = arrayListOf(
            binding.strokeOneItem,
            binding.strokeTwoItem,
            binding.strokeThreeItem,
            binding.strokeFourItem,
            binding.strokeFiveItem
        )
        initialClickListener()
    }

    /**
     * Compares the width against the five LineConstants values; a width that matches none changes
     * nothing and leaves the previous selection in place.
     */
    fun setStrokeWidth(strokeWidth:Int){
        if(strokeWidth == LineConstants.strokeSizeOne){
            handleSelection(binding.strokeOneItem)
        }else if(strokeWidth == LineConstants.strokeSizeTwo){
            handleSelection(binding.strokeTwoItem)
        }else if(strokeWidth == LineConstants.strokeSizeThree){
            handleSelection(binding.strokeThreeItem)
        }else if(strokeWidth == LineConstants.strokeSizeFour){
            handleSelection(binding.strokeFourItem)
        }else if(strokeWidth == LineConstants.strokeSizeFive){
            handleSelection(binding.strokeFiveItem)
        }

    }

    fun setDelegate(delegate: StrokeItemClickListener) {
        this.delegate = delegate
    }

    private fun clearStrokeItemSelectedState() {
        strokeItems.forEach { it.isSelected = false }
    }

    private fun initialClickListener() {
        strokeItems.forEach { view ->
            view.setOnClickListener {
                // The selection is updated before the delegate is called, so a delegate that
                // checks selection state sees the new item.
                handleSelection(view)
                handlePressed(view)
            }
        }
    }

    /**
     * Identity comparison finds the tapped item, and the width comes from that item's size
     * attribute.
     */
    private fun handlePressed(selectedView: View) {
        when {
            selectedView === binding.strokeOneItem -> {
                delegate?.onStrokeItemClicked(binding.strokeOneItem.getStrokeWidth())
            }
            selectedView === binding.strokeTwoItem -> {
                delegate?.onStrokeItemClicked(binding.strokeTwoItem.getStrokeWidth())
            }
            selectedView === binding.strokeThreeItem -> {
                delegate?.onStrokeItemClicked(binding.strokeThreeItem.getStrokeWidth())
            }
            selectedView === binding.strokeFourItem -> {
                delegate?.onStrokeItemClicked(binding.strokeFourItem.getStrokeWidth())
            }
            selectedView === binding.strokeFiveItem -> {
                delegate?.onStrokeItemClicked(binding.strokeFiveItem.getStrokeWidth())
            }
        }
    }

    private fun handleSelection(selectedView: View) {
        // Other items are cleared only when the view belongs to this picker.
        if (strokeItems.contains(selectedView)) {
            clearStrokeItemSelectedState()
        }
        selectedView.isSelected = true
    }
}
