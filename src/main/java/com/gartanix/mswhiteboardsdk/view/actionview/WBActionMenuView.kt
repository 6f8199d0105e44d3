/*
 * Horizontal whiteboard toolbar that inflates its item views and sorts them into three groups:
 * tool items that exclude one another (selectedItems), one-shot action items (pressedItems) and
 * divider lines (lineItems). Touch listeners set up in init send each finished tap to
 * handleItemPressed, which maps the tapped view to an ActionType for the ActionClickListener
 * delegate. The scale item collapses the bar to the selected tool plus the close and scale items,
 * or expands it again; an AnimatorSet fades, slides and resizes the animContainer children and
 * then commits the final visibilities. Note mode hides the bar behind the annotation item. Drawing
 * items are dimmed while the eraser is active or while the item is disabled.
 */
package com.gartanix.mswhiteboardsdk.view.actionview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import com.gartanix.basefoundation.base.appContext
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.databinding.ViewActionMenuBinding
import com.gartanix.mswhiteboardsdk.utils.MainThread

/**
 * Every item is a child view from ViewActionMenuBinding. Its state lives in the view flags
 * isSelected, isEnabled and visibility, and in the list that holds it, so the lists decide what
 * collapse, expand and note mode touch.
 */
@Suppress("unused")
class WBActionMenuView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    private companion object {
        /**
         * Length in milliseconds of every collapse or expand AnimatorSet.
         */
        const val MENU_SLIDE_ANIM_DURATION = 460L
        /**
         * Shortest gap in elapsedRealtime milliseconds between two accepted taps on the page list
         * or save item.
         */
        const val PAGE_SHARE_DEBOUNCE_MS = 600L
        /**
         * Container alpha during a collapse or expand: it dips from 1 to this value on collapse
         * and rises from it back to 1 on expand.
         */
        const val MENU_FADE_MIN_ALPHA = 0.94f
        /**
         * Alpha for dimmed drawing items, and for items turned off by setOcrToolEnabled.
         */
        const val ERASER_CONTEXT_MUTED_ALPHA = 0.35f
    }

   private val binding: ViewActionMenuBinding
   /**
    * Currently active tool view. handleItemPressed reads it before the touch listener overwrites
    * it, so comparing with the tapped item tells a first tap apart from a repeat tap.
    */
   private var selectedItem: View? = null
   /**
    * True only after applyCollapsedState. It decides whether a scale tap expands or collapses.
    */
   private var isCollapsed = false
   /**
    * Cleared for good by hideClearItem, after which setClearItemEnable does nothing.
    */
   private var isClearItemVisible = true
   /**
    * Decides whether lineTwo and lineTools come back when the bar expands, both in the normal menu
    * and in note mode.
    */
   private var isToolsItemEnabled = false
   /**
    * Note-mode open state. The annotation item and the close item each flip it and then re-run
    * noteModeExpandOrCollapse.
    */
   private var isNoteModeExpands = false
   private var isNoteMode = false
   /**
    * Set while an AnimatorSet runs. expandMenuView and collapseMenuView return early while it is
    * set, so scale taps during an animation are dropped.
    */
   private var isMenuAnimating = false
   /**
    * Time of the last accepted page list or save tap. It stays unchanged on rejected taps, so the
    * window counts from the last accepted one.
    */
   private var lastPageShareClickAt = 0L
   /**
    * The running collapse or expand set. It is cancelled before a new one starts and when the view
    * is detached.
    */
   private var menuAnimator: AnimatorSet? = null
   /**
    * Slide offset of 16 dp, turned into pixels on first use without locking; for example, at
    * density 2.0 it is 32 px.
    */
   private val menuSlideDistancePx: Float by lazy(LazyThreadSafetyMode.NONE) { resources.displayMetrics.density * 16f }
   private var delegate : ActionClickListener? = null
   /**
    * Starts as single touch. Each tap on the touch item flips it and relabels that item.
    */
   private var isSingleMode = true
   var isSelectMode = false
   /**
    * Picks the eraser icon in applyEraseModeIcon.
    */
   private var eraseMode: EraseMode = EraseMode.ALTERNATE
   /**
    * Action reported when the close item is tapped. It is CLOSE by default and MENU after
    * useLocalMenuItemAppearance.
    */
   private var closeItemActionType: ActionType = ActionType.CLOSE
   /**
    * Tool items. At most one of them is selected, because every selection path clears all of them
    * first.
    */
   private val selectedItems = mutableListOf<View>()
   /**
    * One-shot action items. They are never marked selected; a tap only fires an action.
    */
   private val pressedItems = mutableListOf<View>()
   /**
    * Only these dividers are hidden by collapse and restored by expand. lineOne and lineFour are
    * left alone.
    */
   private val lineItems: List<View>

    init {
        val inflate = LayoutInflater.from(context)
        binding = ViewActionMenuBinding.inflate(inflate, this, true)
        selectedItems.add(binding.penItem)
        selectedItems.add(binding.penTextItem)
        selectedItems.add(binding.shapeItem)
        selectedItems.add(binding.lineItem)
        selectedItems.add(binding.earseItem)
        selectedItems.add(binding.selectItem)
        pressedItems.add(binding.clearItem)
        pressedItems.add(binding.undoItem)
        pressedItems.add(binding.redoItem)
        pressedItems.add(binding.newItem)
        pressedItems.add(binding.pagelistItem)
        pressedItems.add(binding.saveItem)
        pressedItems.add(binding.settingItem)
        pressedItems.add(binding.scaleItem)
        pressedItems.add(binding.closeItem)
        pressedItems.add(binding.touchItem)
        pressedItems.add(binding.toolsItem)
        lineItems = listOf<View>(binding.lineTwo, binding.lineTools, binding.lineThree)
        binding.annotationItem.visibility = View.GONE
        // Listeners are installed over the full lists, so toolsItem and penTextItem keep their
        // touch listeners even after the removals below. enableToolsItem therefore only needs to
        // put toolsItem back into pressedItems.
        initialClickListener()
        binding.penTextItem.visibility = View.GONE
        binding.toolsItem.visibility = View.GONE
        binding.lineTwo.visibility = View.GONE
        binding.lineTools.visibility = View.GONE
        // Out of the lists, these items are skipped by collapse, expand and note mode, so they
        // stay hidden.
        pressedItems.remove(binding.toolsItem)
        selectedItems.remove(binding.penTextItem)
        // Puts the icon for the default ALTERNATE mode in place before any setEraseMode call.
        applyEraseModeIcon()
    }

    /**
     * Dropping the touch item from pressedItems keeps expand and note mode from showing it again.
     * Removing penTextItem a second time does nothing.
     */
    fun remoteMode() {
        binding.touchItem.visibility = View.GONE
        binding.penTextItem.visibility = View.GONE
        pressedItems.remove(binding.touchItem)
        selectedItems.remove(binding.penTextItem)
    }

    fun setAnnotationItemEnableMode(enable : Boolean) {
        binding?.let {
            it.annotationItem.isEnabled = enable
        }
    }

    /**
     * isSelectMode makes expand keep the select item visible. Without it,
     * shouldShowSelectedInExpanded hides the select item.
     */
    fun selectMode() {
        binding.selectItem.visibility = VISIBLE
        isSelectMode = true
    }

    /**
     * handleItemPressed runs before selectedItem is set, so if no tool was active the delegate
     * gets PEN plus onResult2Popup(PEN, false). Other items' selected flags are not cleared here.
     */
    fun initDefaultSelectItem() {
        binding.penItem.isSelected = true
        handleItemPressed(binding.penItem)
        selectedItem =  binding.penItem
        refreshEraserContextVisualState()
    }

    fun setDualColorPenIcon(smallPenColor: Int, bigPenColor: Int,bigPenErasureEnabled: Boolean) {
        MainThread.runOnMainThread {
            binding.penItem.setItemIcon(DualColorPenDrawable(smallPenColor, bigPenColor, bigPenErasureEnabled))
        }
    }

    fun setDelegate(delegate: ActionClickListener) {
        this.delegate = delegate
    }

    /**
     * Clearing isEnabled also makes the touch listener swallow taps on the item, not just grey it
     * out.
     */
    fun setUndoItemEnable(enable: Boolean){
        MainThread.runOnMainThread {
            if (binding?.undoItem != null) {
                binding.undoItem.setItemIcon(if (enable) R.drawable.actionview_undo_enable else R.drawable.actionview_undo_disable)
                binding.undoItem.setTextEnableMode(enable)
                binding.undoItem.isEnabled = enable
            }
        }
    }

    /**
     * Shows the single-touch label with a disabled icon. It leaves isSingleMode unchanged, so the
     * next tap toggles from the stored state.
     */
    fun setTouchItemDisable(){
        MainThread.runOnMainThread {
            if (binding?.touchItem != null) {
                binding.touchItem.setItemIcon(R.drawable.actionview_singletouch_disable)
                binding.touchItem.setTextEnableMode(false)
                binding.touchItem.setItemText(appContext.getString(R.string.menu_item_single_touch))
                binding.touchItem.isEnabled = false
            }
        }
    }

    fun recoverTouchItem(isSingleMode: Boolean){
        MainThread.runOnMainThread {
            if (binding?.touchItem != null) {
                binding.touchItem.setItemIcon(if (isSingleMode) R.drawable.actionview_singletouch else R.drawable.actionview_mutlitouch)
                binding.touchItem.setItemText(appContext.getString(if (isSingleMode) R.string.menu_item_single_touch else R.string.menu_item_Multi_touch))
                binding.touchItem.setTextEnableMode(true)
                binding.touchItem.isEnabled = true
            }
        }
    }

    /**
     * Only the icon and text change; isEnabled is left as is, so the clear item still sends CLEAR
     * when tapped. The call does nothing once hideClearItem has run.
     */
    fun setClearItemEnable(enable: Boolean, isOnlySelf: Boolean) {
        if (!isClearItemVisible) {
            return
        }
        MainThread.runOnMainThread {
            if (binding.clearItem != null) {
                binding.clearItem.setItemIcon(if (enable) R.drawable.actionview_clear else R.drawable.actionview_clear_disable)
                binding.clearItem.setTextEnableMode(enable)
            }
        }
    }

    fun hideClearItem() {
        isClearItemVisible = false
        binding.clearItem.visibility = GONE
        // Removing the clear item from pressedItems keeps expand from showing it again.
        pressedItems.remove(binding.clearItem)
    }

    fun useLocalMenuItemAppearance() {
        closeItemActionType = ActionType.MENU
        binding.closeItem.useLocalMenuAppearance()
    }

    fun enableToolsItem() {
        isToolsItemEnabled = true
        binding.toolsItem.visibility = VISIBLE
        binding.lineTwo.visibility = VISIBLE
        binding.lineTools.visibility = VISIBLE
        // The contains check keeps repeated calls from adding toolsItem twice.
        if (!pressedItems.contains(binding.toolsItem)) {
            pressedItems.add(binding.toolsItem)
        }
    }

    fun setRedoItemEnable(enable: Boolean) {
        MainThread.runOnMainThread {
            if (binding?.redoItem != null) {
                binding.redoItem.setTextEnableMode(enable)
                binding.redoItem.setItemIcon(if (enable) R.drawable.actionview_redo_enable else R.drawable.actionview_redo_disable)
                binding.redoItem.isEnabled = enable
            }
        }
    }

    /**
     * The field changes at once, while the icon update is posted to the main thread.
     */
    fun setEraseMode(mode: EraseMode) {
        this.eraseMode = mode
        MainThread.runOnMainThread {
            applyEraseModeIcon()
        }
    }

    fun getPageListItem(): View = binding.pagelistItem

    fun getSettingsItem(): View = binding.settingItem

    fun getLocalMenuItem(): View = binding.closeItem

    fun getToolsItem(): View = binding.toolsItem

    fun getLineItem(): View = binding.lineItem

    fun getShapeItem(): View = binding.shapeItem

    fun getEraseItem(): View = binding.earseItem

    fun getPenItem(): View = binding.penItem

    fun getClearItem(): View = binding.clearItem

    /**
     * The label shows the page counter; for example, currentPage 3 and totalPage 10 give "3/10".
     */
    fun updatePageListItem(enable: Boolean, currentPage: Int, totalPage: Int){
        MainThread.runOnMainThread {
            binding.pagelistItem.setItemIcon(if (enable) R.drawable.actionview_pagelist else R.drawable.actionview_pagelist_disable)
            binding.pagelistItem.setTextEnableMode(enable)
            binding.pagelistItem.setItemText("$currentPage/$totalPage")
            binding.pagelistItem.isEnabled = enable
        }
    }

    /**
     * Only the icon and text change. isEnabled is untouched, so taps still send ADD.
     */
    fun updateNewPageItem(enable: Boolean){
        MainThread.runOnMainThread {
            binding.newItem.setItemIcon(if (enable) R.drawable.actionview_add_enable else R.drawable.actionview_add_disable)
            binding.newItem.setTextEnableMode(enable)
        }
    }

    /**
     * Turns select mode off and hides the new, page list, settings and select items. It then runs
     * the collapsed note layout, because isNoteModeExpands is still false.
     */
    fun noteMode(){
        this.isNoteMode = true
        isSelectMode = false
        binding.newItem.visibility = GONE
        binding.pagelistItem.visibility = GONE
        binding.settingItem.visibility = GONE
        binding.selectItem.visibility = GONE
        binding.closeItem.setTitle(context.getString(R.string.menu_item_close_note))
        noteModeExpandOrCollapse()
    }

    private fun initialClickListener() {
        // Tool items: ACTION_DOWN shows the pressed state. ACTION_UP and also ACTION_CANCEL select
        // the item.
        for (item in selectedItems) {
            item.setOnTouchListener { v, event ->
                if (!item.isEnabled) {
                    // A disabled item still consumes the whole gesture, so nothing under it gets
                    // the touch.
                    return@setOnTouchListener  true
                }
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        item.isPressed =  true
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        item.isPressed = false
                        // Order matters here. Other tools are cleared first, then this one is
                        // selected. handleItemPressed still sees the old selectedItem, and only
                        // then is selectedItem updated and the eraser dimming refreshed.
                        clearSelectedStatu()
                        item.isSelected = true
                        handleItemPressed(item)
                        selectedItem = item
                        refreshEraserContextVisualState()
                    }
                }
                true
            }
        }

        // Action items fire only on ACTION_UP; ACTION_CANCEL just clears the pressed look.
        for (item in pressedItems) {
            item.setOnTouchListener { v, event ->
                if (!item.isEnabled) {
                    return@setOnTouchListener  true
                }
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        item.isPressed = true
                    }

                    MotionEvent.ACTION_UP -> {
                        item.isPressed = false
                        // The page list and save items share one debounce timestamp, so a tap on
                        // either blocks the other within the window.
                        val isPageShareItem = item == binding.pagelistItem || item == binding.saveItem
                        if (isPageShareItem && !acceptPageShareClick()) {
                            return@setOnTouchListener  true
                        }
                        handleItemPressed(item)
                    }

                    MotionEvent.ACTION_CANCEL -> {
                        item.isPressed = false
                    }
                }
                true
            }
        }
    }

    // Ignores repeated taps on the page list and save items within the debounce window.
    private fun acceptPageShareClick(): Boolean {
        val now = android.os.SystemClock.elapsedRealtime()
        // Example: a tap at 1000 ms is accepted, a tap at 1400 ms is rejected (400 < 600), and a
        // tap at 1650 ms is accepted (650 ≥ 600).
        if (now - lastPageShareClickAt < PAGE_SHARE_DEBOUNCE_MS) {
            return false
        }
        lastPageShareClickAt = now
        return true
    }

    private fun noteModeExpandOrCollapse() {
        // Collapsed note layout: every listed item, most dividers and the scale item are hidden,
        // and the annotation item is shown.
        if (!isNoteModeExpands) {
            selectedItems.forEach { it.visibility = GONE }
            pressedItems.forEach { it.visibility = GONE }
            binding.lineOne.visibility = View.GONE
            binding.lineTwo.visibility = View.GONE
            binding.lineThree.visibility = View.GONE
            binding.lineFour.visibility = View.GONE
            binding.scaleItem.visibility = GONE
            binding.annotationItem.visibility = VISIBLE
            // The listener is replaced on every collapsed pass. It flips the open state, redraws,
            // and then tells the delegate OPENANNOTATION.
            binding.annotationItem.setOnClickListener {
                isNoteModeExpands = !isNoteModeExpands
                noteModeExpandOrCollapse()
                delegate?.onActionClick(ActionType.OPENANNOTATION)
            }
            binding.scaleItem.setImageResource(R.drawable.actionview_collapse_normal)
            // isCollapsed is cleared so a later scale tap collapses instead of expanding.
            isCollapsed = false
        } else {
            // Open note layout: dividers and items come back, except the tools dividers when tools
            // are off and the new, page list and settings items.
            binding.annotationItem.visibility = GONE
            binding.lineOne.visibility = View.VISIBLE
            binding.lineTwo.visibility = if (isToolsItemEnabled)  View.VISIBLE else View.GONE
            binding.lineTools.visibility = if (isToolsItemEnabled)  View.VISIBLE else View.GONE
            binding.lineThree.visibility = View.VISIBLE
            binding.lineFour.visibility = View.VISIBLE
            binding.scaleItem.visibility = VISIBLE
            selectedItems.forEach { it.visibility = VISIBLE }
            pressedItems.forEach { item ->
                if (item == binding.newItem || item == binding.pagelistItem || item == binding.settingItem) {
                    return@forEach
                }
                item.visibility = VISIBLE
            }
            // noteMode clears isSelectMode, so the select item stays hidden unless selectMode runs
            // afterwards.
            if (!isSelectMode) {
                binding.selectItem.visibility = GONE
            }
        }
    }

    private fun clearSelectedStatu() {
        selectedItems.forEach {
            it.isSelected = false
        }
    }

    /**
     * This and the two helpers below set expanded visibility. applyExpandedState and
     * collectExpandShowViews both use them, so the animation and the final state agree.
     */
    private fun shouldShowSelectedInExpanded(item: View): Boolean {
        return isSelectMode || item != binding.selectItem
    }

    private fun shouldShowPressedInExpanded(item: View): Boolean {
        // In note mode the new, page list and settings items stay hidden when expanded.
        return !isNoteMode || (item != binding.newItem && item != binding.pagelistItem &&
            item != binding.settingItem && item != binding.selectItem)
    }

    private fun shouldShowLineInExpanded(item: View): Boolean {
        return when (item) {
            binding.lineTwo, binding.lineTools -> isToolsItemEnabled
            else -> true
        }
    }

    /**
     * Keeps only the selected tool, the close item and the scale item among the listed views. This
     * must match collectCollapseHiddenViews, or the animation and the final layout would differ.
     */
    private fun applyCollapsedState() {
        selectedItems.forEach {
            if (!it.isSelected) {
                it.visibility = GONE
            }
        }
        pressedItems.forEach {
            if (it != binding.closeItem && it != binding.scaleItem) {
                it.visibility = GONE
            }
        }
        lineItems.forEach { it.visibility = GONE }
        binding.scaleItem.setImageResource(R.drawable.actionview_expand_normal)
        isCollapsed = true
    }

    private fun applyExpandedState() {
        // The unqualified visibility is this menu's own visibility. Shown items copy it, so they
        // are VISIBLE while the bar is shown.
        selectedItems.forEach { it.visibility = if (shouldShowSelectedInExpanded(it)) visibility else GONE }
        pressedItems.forEach { it.visibility = if (shouldShowPressedInExpanded(it)) visibility else GONE }
        lineItems.forEach { it.visibility = if (shouldShowLineInExpanded(it)) visibility else GONE }
        binding.scaleItem.setImageResource(R.drawable.actionview_collapse_normal)
        isCollapsed = false
    }

    /**
     * Lists the views collapse will hide that are visible now, so views already gone are not
     * faded.
     */
    private fun collectCollapseHiddenViews(): List<View> {
        val result = ArrayList<View>()
        selectedItems.forEach { item ->
            if (!item.isSelected && item.visibility == VISIBLE) {
                result.add(item)
            }
        }
        pressedItems.forEach { item ->
            if (item == binding.closeItem || item == binding.scaleItem) {
                return@forEach
            }
            if (item.visibility == VISIBLE) {
                result.add(item)
            }
        }
        lineItems.forEach { item ->
            if (item.visibility == VISIBLE) {
                result.add(item)
            }
        }
        return result
    }

    /**
     * Lists the views expand will show that are not visible yet. Only these fade and slide in.
     */
    private fun collectExpandShowViews(): List<View> {
        val result = ArrayList<View>()
        selectedItems.forEach { item ->
            if (shouldShowSelectedInExpanded(item) && item.visibility != VISIBLE) {
                result.add(item)
            }
        }
        pressedItems.forEach { item ->
            if (shouldShowPressedInExpanded(item) && item.visibility != VISIBLE) {
                result.add(item)
            }
        }
        lineItems.forEach { item ->
            if (shouldShowLineInExpanded(item) && item.visibility != VISIBLE) {
                result.add(item)
            }
        }
        return result
    }

    /**
     * Width plus horizontal margins. It falls back from laid-out width to measured width to a
     * positive layout width, and MATCH_PARENT or WRAP_CONTENT count as 0. Example: width 0,
     * measuredWidth 48, margins 4 and 4 give 56.
     */
    private fun childOccupiedWidth(child: View): Int {
        val lp = child.layoutParams as? ViewGroup.MarginLayoutParams
        val widthPixels = when {
            child.width > 0 -> child.width
            child.measuredWidth > 0 -> child.measuredWidth
            lp?.width ?: 0 > 0 -> lp?.width ?: 0
            else -> 0
        }
        val marginStart = lp?.marginStart ?: 0
        val marginEnd = lp?.marginEnd ?: 0
        return widthPixels + marginStart + marginEnd
    }

    /**
     * Adds up the widths of visible views from changingSet that sit before target; for example,
     * hidden items of 56 and 40 px before it give 96. A target at index 0, or one that is not a
     * direct child (index -1), gets 0.
     */
    private fun shiftBefore(parent: LinearLayout, target: View, changingSet: Set<View>): Float {
        val targetIndex = parent.indexOfChild(target)
        if (targetIndex <= 0) return 0f
        var shift = 0
        for (i in 0 until targetIndex) {
            val child = parent.getChildAt(i)
            if (changingSet.contains(child) && child.visibility == VISIBLE) {
                shift += childOccupiedWidth(child)
            }
        }
        return shift.toFloat()
    }

    private fun resetAnimatedProperties() {
        val views = linkedSetOf<View>()
        views.addAll(selectedItems)
        views.addAll(pressedItems)
        views.addAll(lineItems)
        views.add(binding.lineOne)
        views.add(binding.lineFour)
        views.add(binding.annotationItem)
        views.add(binding.animContainer)
        // Animations leave translationX and alpha changed on many views. All of them are reset,
        // and then the eraser dimming is applied again because alpha was just set to 1.
        views.forEach { view ->
            view.translationX = 0f
            view.alpha = 1f
        }
        refreshEraserContextVisualState()
    }

    private fun applyEraseModeIcon() {
        binding.earseItem.setItemIcon(when (eraseMode) {
            EraseMode.DEFAULT -> R.drawable.actionview_earse
            EraseMode.ALTERNATE -> R.drawable.actionview_earse_02
        })
    }

    /**
     * Each frame writes the width back into layoutParams, which triggers a new layout. A view
     * without layoutParams is skipped.
     */
    private fun createWidthAnimator(target: View, startWidth: Int, endWidth: Int): ValueAnimator {
        return ValueAnimator.ofInt(startWidth, endWidth).apply {
            addUpdateListener { animation ->
                val width = animation.animatedValue as Int
                target.layoutParams = (target.layoutParams ?: return@addUpdateListener).apply {
                    this.width = width
                }
            }
        }
    }

    // Reaches the end position at 45% of the animation and holds it for the rest.
    private fun createDockedTranslationAnimator(target: View, endTranslationX: Float): ObjectAnimator {
        // Starts from the current translation, so a view already offset moves on from where it is.
        val start = target.translationX
        val pvh = PropertyValuesHolder.ofKeyframe(
            View.TRANSLATION_X,
            Keyframe.ofFloat(0f, start),
            Keyframe.ofFloat(0.45f, endTranslationX),
            Keyframe.ofFloat(1f, endTranslationX),
        )
        return ObjectAnimator.ofPropertyValuesHolder(target, pvh)
    }

    private fun startMenuAnimator(animators: List<Animator>, onEnd: () -> Unit) {
        // With nothing to animate, the final state is applied at once and no animation flags are
        // set.
        if (animators.isEmpty()) {
            onEnd()
            return
        }
        // Cancelling fires the old listener, which clears isMenuAnimating. That is why the flag is
        // set to true only after the cancel.
        menuAnimator?.cancel()
        isMenuAnimating = true
        menuAnimator = AnimatorSet().apply {
            playTogether(animators)
            duration = MENU_SLIDE_ANIM_DURATION
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                // Android calls onAnimationEnd after onAnimationCancel. This flag stops a
                // cancelled run from committing its final layout.
                private var cancelled = false
                override fun onAnimationEnd(animation: Animator) {
                    menuAnimator = null
                    if (!cancelled) {
                        onEnd()
                    }
                    // The reset runs after onEnd, so views that are already hidden lose their
                    // offsets without a visible jump.
                    resetAnimatedProperties()
                    isMenuAnimating = false
                }

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                    menuAnimator = null
                    resetAnimatedProperties()
                    isMenuAnimating = false
                }
            })
            start()
        }
    }

    private fun handleItemPressed(item: View) {
        // Close: in note mode it first opens or shuts the note layout, then reports
        // closeItemActionType.
        if (item == binding.closeItem) {
            if (isNoteMode) {
                isNoteModeExpands = !isNoteModeExpands
                noteModeExpandOrCollapse()
            }
            delegate?.onActionClick(closeItemActionType)

        }else if (item == binding.scaleItem) {
            if (isCollapsed) {
                expandMenuView()
            } else {
                collapseMenuView()
            }
        }else if (item == binding.saveItem) {
            delegate?.onActionClick(ActionType.SAVE)
        }else if (item == binding.clearItem) {
            delegate?.onActionClick(ActionType.CLEAR)
        }else if (item == binding.undoItem) {
            delegate?.onActionClick(ActionType.UNDO)
        }else if (item == binding.redoItem) {
            delegate?.onActionClick(ActionType.REDO)
        }else if (item == binding.newItem) {
            delegate?.onActionClick(ActionType.ADD)
        }else if (item == binding.pagelistItem) {
            delegate?.onActionClick(ActionType.SNAPSHOTS)
        }else if (item == binding.settingItem) {
            delegate?.onActionClick(ActionType.SETTINGS)
        }else if (item == binding.toolsItem) {
            delegate?.onActionClick(ActionType.TOOLS)
        } else if (item == binding.selectItem) {
            delegate?.onActionClick(ActionType.CHOOSE)
        } else if (item == binding.lineItem) {
            // Tool items send onActionClick only when switching to another tool. onResult2Popup is
            // always sent, with true on a repeat tap; for example, tapping the pen while the pen
            // is active sends only onResult2Popup(PEN, true).
            if (selectedItem != item) {
                delegate?.onActionClick(ActionType.LINE)
            }
            delegate?.onResult2Popup(ActionType.LINE,selectedItem == item)
        } else if (item == binding.shapeItem) {
            if (selectedItem != item) {
                delegate?.onActionClick(ActionType.SHAPE)
            }
            delegate?.onResult2Popup(ActionType.SHAPE,selectedItem == item)
        } else if (item == binding.penItem) {
            if (selectedItem != item) {
                delegate?.onActionClick(ActionType.PEN)
            }
            delegate?.onResult2Popup(ActionType.PEN,selectedItem == item)
        }else if (item == binding.touchItem) {
            // The flag and label change before TOUCH is sent, so the delegate can read the new
            // mode through the UI.
            isSingleMode = !isSingleMode
            binding.touchItem.setItemIcon(if (isSingleMode) R.drawable.actionview_singletouch else R.drawable.actionview_mutlitouch)
            binding.touchItem.setItemText(context.getString(if (isSingleMode) R.string.menu_item_single_touch else R.string.menu_item_Multi_touch))
            delegate?.onActionClick(ActionType.TOUCH)
        }else if (item == binding.penTextItem) {
            if (selectedItem != item) {
                delegate?.onActionClick(ActionType.TEXT_PEN)
            }
            delegate?.onResult2Popup(ActionType.TEXT_PEN,selectedItem == item)
        }else if (item == binding.earseItem) {
            if (selectedItem != item) {
                delegate?.onActionClick(ActionType.ERASE)
            }
            delegate?.onResult2Popup(ActionType.ERASE,selectedItem == item)
        }
    }

    private fun collapseMenuView() {
        // Collapse keeps the selected tool, so without one it does nothing.
        if (selectedItem == null) {
            return
        }
        if (isMenuAnimating) {
            return
        }
        // An empty list means the collapsed layout is already showing, so the flags and icon are
        // set right away.
        val hiddenViews = collectCollapseHiddenViews()
        if (hiddenViews.isEmpty()) {
            applyCollapsedState()
            return
        }
        val hiddenSet = hiddenViews.toSet()
        val animators = ArrayList<Animator>()
        val container = binding.animContainer
        val widthBefore = container.width
        // Target width for the container; for example, 600 px with 96 px removed gives 504. It
        // never goes below 0.
        val removedWidth = hiddenViews.sumOf { childOccupiedWidth(it) }
        val afterWidth = (widthBefore - removedWidth).coerceAtLeast(0)
        hiddenViews.forEach { view ->
            animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, view.alpha, 0f))
            // Hidden views fade out and slide right by the slide distance.
            animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, view.translationX, menuSlideDistancePx))
        }
        // Each remaining child slides left by the width of hidden views before it, to where it
        // will sit once those views are gone.
        for (index in 0 until container.childCount) {
            val child = container.getChildAt(index)
            if (child.visibility != VISIBLE || hiddenSet.contains(child)) continue
            val shift = shiftBefore(container, child, hiddenSet)
            if (shift <= 0f) continue
            // The selected tool moves in with a docked curve: it reaches its place early and holds
            // there while the rest keep moving.
            if (child == selectedItem) {
                animators.add(createDockedTranslationAnimator(child, -shift))
            } else {
                animators.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_X, child.translationX, -shift))
            }
        }
        animators.add(ObjectAnimator.ofFloat(container, View.ALPHA, 1f, MENU_FADE_MIN_ALPHA))
        // The width is animated only when there is a positive new width that differs from the
        // current one.
        if (afterWidth > 0 && afterWidth != container.width) {
            animators.add(createWidthAnimator(container, container.width, afterWidth))
        }
        startMenuAnimator(animators) {
            applyCollapsedState()
            // After the final layout, the width goes back to WRAP_CONTENT so the container sizes
            // to what is still visible.
            container.layoutParams?.let { lp ->
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                container.layoutParams = lp
            }
        }
    }

    /**
     * Unlike collapse, expand does not need a selected tool.
     */
    private fun expandMenuView() {
        if (isMenuAnimating) {
            return
        }
        val showViews = collectExpandShowViews()
        if (showViews.isEmpty()) {
            applyExpandedState()
            return
        }
        val showSet = showViews.toSet()
        val animators = ArrayList<Animator>()
        val container = binding.animContainer
        val widthBefore = container.width
        val addedWidth = showViews.sumOf { childOccupiedWidth(it) }
        val afterWidth = widthBefore + addedWidth
        // New views become visible before layout, faded out and placed to the left. The container
        // starts dimmed to match the end of a collapse.
        container.alpha = MENU_FADE_MIN_ALPHA
        showViews.forEach { view ->
            view.visibility = visibility
            view.alpha = 0f
            view.translationX = -menuSlideDistancePx
        }
        // Newly shown views will push existing children right on the next layout. Shifting those
        // children left by that amount first keeps them still on screen, and they then slide to 0.
        for (index in 0 until container.childCount) {
            val child = container.getChildAt(index)
            if (child.visibility != VISIBLE || showSet.contains(child)) continue
            val shift = shiftBefore(container, child, showSet)
            if (shift <= 0f) continue
            child.translationX = -shift
            animators.add(ObjectAnimator.ofFloat(child, View.TRANSLATION_X, child.translationX, 0f))
        }
        showViews.forEach { view ->
            animators.add(
                ObjectAnimator.ofFloat(view, View.ALPHA, view.alpha, eraserContextTargetAlpha(view)),
            )
            animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, view.translationX, 0f))
        }
        animators.add(ObjectAnimator.ofFloat(container, View.ALPHA, container.alpha, 1f))
        // The container only grows here, by the summed width of the new views.
        if (afterWidth > container.width) {
            animators.add(createWidthAnimator(container, container.width, afterWidth))
        }
        startMenuAnimator(animators) {
            applyExpandedState()
            container.layoutParams?.let { lp ->
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
                container.layoutParams = lp
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling here keeps a detached view from running animations. The guard flag is cleared
        // so a later scale tap is not blocked.
        menuAnimator?.cancel()
        menuAnimator = null
        isMenuAnimating = false
        super.onDetachedFromWindow()
    }

    /**
     * Marks the select tool as active without telling the delegate.
     */
    fun pressedSelectItem() {
        clearSelectedStatu()
        binding.selectItem.isSelected = true
        selectedItem = binding.selectItem
        refreshEraserContextVisualState()
    }

    /**
     * Turns the text pen and shape items on or off together. If either was active while being
     * turned off, the pen takes over and the delegate is told.
     */
    fun setOcrToolEnabled(enable: Boolean) {
        MainThread.runOnMainThread {
            val alpha = if (enable) 1f else ERASER_CONTEXT_MUTED_ALPHA
            binding.penTextItem.isEnabled = enable
            binding.penTextItem.alpha = alpha
            binding.penTextItem.setTextEnableMode(enable)
            binding.shapeItem.isEnabled = enable
            binding.shapeItem.alpha = alpha
            binding.shapeItem.setTextEnableMode(enable)
            refreshEraserContextVisualState()
            if (!enable && (selectedItem == binding.penTextItem || selectedItem == binding.shapeItem)) {
                selectPenAsFallback(notifyDelegate = true)
            }
        }
    }

    /**
     * On notify, the delegate gets PEN and then onResult2Popup(PEN, false), the same as a first
     * tap on the pen.
     */
    fun selectPenAsFallback(notifyDelegate: Boolean) {
        clearSelectedStatu()
        binding.penItem.isSelected = true
        selectedItem = binding.penItem
        refreshEraserContextVisualState()
        if (notifyDelegate) {
            delegate?.onActionClick(ActionType.PEN)
            delegate?.onResult2Popup(ActionType.PEN, false)
        }
    }

    private fun refreshEraserContextVisualState() {
        // Only the pen, shape and line items are ever dimmed.
        listOf(binding.penItem, binding.shapeItem, binding.lineItem).forEach { item ->
            item.alpha = eraserContextTargetAlpha(item)
        }
    }

    private fun eraserContextTargetAlpha(item: View): Float {
        val isDrawingItem = item == binding.penItem || item == binding.shapeItem || item == binding.lineItem
        // Example: with the eraser selected, the pen gets 0.35. With the pen selected, an enabled
        // line item gets 1 and a disabled shape item gets 0.35.
        return if (isDrawingItem && (selectedItem == binding.earseItem || !item.isEnabled)) {
            ERASER_CONTEXT_MUTED_ALPHA
        } else {
            1f
        }
    }
}
