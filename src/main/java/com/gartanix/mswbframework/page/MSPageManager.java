/*
 * Keeps the ordered list of pages and the index of the active one, and relays page events to the
 * registered OnPageListeners. generatePage builds each page through pageGenerator, gives it the
 * current page size and registers this manager as its action delegate, scale listener and
 * picture-load listener, so per-page callbacks arrive here and fan out to every non-null listener.
 * selectPage and removePage update activePageIndex and may report the change through
 * onPageSelected; selectPage also queues a thumbnail of the page being left. Page size is applied
 * only when a page is inserted, so setPageSize has to come before pages are added.
 */
package com.gartanix.mswbframework.page;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionListener;
import com.gartanix.mswbframework.generator.MSPageGenerator;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.PicLoadListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MSPageManager implements MSActionListener, OnPageScaleListener, PicLoadListener {
    private static final String TAG = "MSPageManager";
    private static final int DEFAULT_MAX_PAGECOUNT = 100;
    private static final long DEFAULT_MAXPERPAGE_BITMAPMEM = 100;
    /**
     * -1 means no page is active; getSelectedPage returns null until selectPage or
     * setActivePageIndex gives a valid index.
     */
    private int activePageIndex = -1;
    private int maxPageCount = DEFAULT_MAX_PAGECOUNT;
    private long maxPerPageBitmapSize = DEFAULT_MAXPERPAGE_BITMAPMEM;
    private int pageHeight;
    private MSPageGenerator pageGenerator = new MSPageGenerator();
    private List<OnPageListener> pageListeners = new ArrayList<>();
    private MSPageThumbnailGenerator pageThumbnailGenerator = new MSPageThumbnailGenerator();
    /**
     * Copy-on-write, so the for-each loops over pages iterate a snapshot and cannot fail if pages
     * are added or removed meanwhile.
     */
    private CopyOnWriteArrayList<MSPage> pages = new CopyOnWriteArrayList<>();
    private int pageWidth;

    public MSPageManager() {
    }

    /**
     * Only inserts and sizes the page; unlike generatePage it ignores maxPageCount, does not wire
     * this manager as the page's listener and does not notify listeners.
     */
    public void addPage(MSPage page) {
        pages.add(page);
        page.setSize(pageWidth, pageHeight);
    }

    public void addPageAt(MSPage page, int index) {
        // Out-of-range indexes are clamped rather than rejected: -3 inserts at the front and size
        // + 5 appends.
        if (index < 0) {
            index = 0;
        } else if (index > pages.size()) {
            index = pages.size();
        }

        pages.add(index, page);
        page.setSize(pageWidth, pageHeight);
    }

    public void addPageListener(OnPageListener listener) {
        pageListeners.add(listener);
    }

    /**
     * 创建新页面并加入页面列表，通知监听者
     * @return 新页面，已达最大页数时返回null
     */
    public MSPage generatePage() {
        // The cap is checked before anything is created; with the default of 100 and 100 pages
        // present, null is returned.
        if (getPageCount() >= maxPageCount)
            return null;

        MSPage page = pageGenerator.createPage();
        page.setSize(pageWidth, pageHeight);
        // Routes the page's action, scale and picture-load callbacks back to this manager, which
        // forwards them to pageListeners.
        page.actionManager.setDelegate(this);
        page.setOnPageScaleListener(this);
        page.setPicLoadListener(this);
        // Appended at the end; activePageIndex is left unchanged, so the new page is not selected.
        pages.add(page);

        for (int i = 0; i < pageListeners.size(); i++)
            pageListeners.get(i).onPageCreated(page);

        return page;
    }

    /**
     * Stored as given, with no range check and no onPageSelected callbacks.
     */
    public void setActivePageIndex(int activePageIndex) {
        this.activePageIndex = activePageIndex;
    }

    public int getActivePageIndex() {
        return activePageIndex;
    }

    public long getMaxPerPageBitmapSize() {
        return maxPerPageBitmapSize;
    }

    public MSPage getPage(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        if (index >= 0 && index < pages.size())
            return pages.get(index);
        return null;
    }

    public int getPageCount() {
        return pages == null ? 0 : pages.size();
    }

    public MSPageThumbnailGenerator getPageThumbnailGenerator() {
        return pageThumbnailGenerator;
    }

    public List<MSPage> getPages() {
        return pages;
    }

    public MSPage getPageById(String id) {
        if (pages == null || id == null)
            return null;

        for (MSPage page : pages) {
            if (id.equals(page.getId()))
                return page;
        }
        return null;
    }

    public MSPage getSelectedPage() {
        if (activePageIndex >= 0 && activePageIndex < pages.size())
            return pages.get(activePageIndex);
        return null;
    }

    public int getPageIndex(MSPage page) {
        if (pages.size() <= 0) {
            return -1;
        }

        if (null == page) {
            return -1;
        }

        int nIndex = 0;
        for (MSPage pageSession : pages) {
            // 按pageId比较，而非对象地址
            if (page.pageId.equals(pageSession.pageId)) {
                return nIndex;
            }
            ++nIndex;
        }
        return -1;
    }

    public int getSelectedPageIndex() {
        return activePageIndex;
    }

    /**
     * Each callback below forwards to every non-null listener in registration order, sometimes
     * under another name, as onPageClearEnable here.
     */
    @Override
    public void onClearStatusChanged(MSPage mswbPage, boolean clearEnable, boolean clearOnlySelf) {
        for (int i = 0; i < pageListeners.size(); i++) {
            OnPageListener listener = pageListeners.get(i);
            if (listener != null)
                listener.onPageClearEnable(mswbPage, clearEnable, clearOnlySelf);
        }
    }

    @Override
    public void onLocalActionCommitted(MSPage mswbPage, MSAction mswbAction) {
        for (int i = 0; i < pageListeners.size(); i++) {
            OnPageListener listener = pageListeners.get(i);
            if (listener != null)
                listener.onLocalActionCommitted(mswbPage, mswbAction);
        }
    }

    @Override
    public void onPageScaleChange(MSPage mswbPage) {
        for (int i = 0; i < pageListeners.size(); i++) {
            OnPageListener listener = pageListeners.get(i);
            if (listener != null)
                listener.onPageScaleChange(mswbPage);
        }
    }

    @Override
    public void onPicLoadFailed(MSGraphic pic, String failResultString) {
        for (int i = 0; i < pageListeners.size(); i++) {
            OnPageListener listener = pageListeners.get(i);
            if (listener != null)
                listener.onPicLoadFailed(pic, failResultString);
        }
    }

    @Override
    public void onPicLoadRemoved(MSGraphic pic) {
        for (int i = 0; i < pageListeners.size(); i++) {
            OnPageListener listener = pageListeners.get(i);
            if (listener != null)
                listener.onPicLoadRemoved(pic);
        }
    }

    @Override
    public void onPicLoadSuccess(MSGraphic pic) {
        for (int i = 0; i < pageListeners.size(); i++) {
            OnPageListener listener = pageListeners.get(i);
            if (listener != null)
                listener.onPicLoadSuccess(pic);
        }
    }

    @Override
    public void onRedoActionChanged(MSPage mswbPage, boolean redoEnable) {
        for (int i = 0; i < pageListeners.size(); i++) {
            OnPageListener listener = pageListeners.get(i);
            if (listener != null)
                listener.onPageRedoEnable(mswbPage, redoEnable);
        }
    }

    @Override
    public void onSendAction2Remote(MSPage mswbPage, MSAction action, long timeStamp) {
        for (int i = 0; i < pageListeners.size(); i++) {
            OnPageListener listener = pageListeners.get(i);
            if (listener != null)
                listener.onSendAction2Remote(mswbPage, action, timeStamp);
        }
    }

    @Override
    public void onUndoActionChanged(MSPage mswbPage, boolean undoEnable) {
        for (int i = 0; i < pageListeners.size(); i++) {
            OnPageListener listener = pageListeners.get(i);
            if (listener != null)
                listener.onPageUndoEnable(mswbPage, undoEnable);
        }
    }

    public void release() {
        // The thumbnail generator is stopped before pages are unloaded and reset; afterwards both
        // lists are empty but activePageIndex keeps its old value.
        pageThumbnailGenerator.stop();

        for (int i = 0; i < pages.size(); i++) {
            MSPage page = pages.get(i);
            page.unload();
            page.reset();
        }

        pages.clear();
        pageListeners.clear();
    }

    public MSPageRemovalResult removePage(int selectedPage) {
        // An index equal to the page count gets the same failed result as any other out-of-range
        // index.
        if (selectedPage == pages.size()) {
            return new MSPageRemovalResult(false, null, null );
        }
        if (selectedPage >= 0 && selectedPage < pages.size()) {
            String removedPageId;
            // Deleting the only page: it is removed, index 0 is made active, and generatePage
            // appends a replacement and fires onPageCreated; listeners then get
            // onPageCreatedAfterDeleteLastPage and onPageSelected(removed, new), but no
            // onPageDeleted.
            if (selectedPage == 0 && pages.size() == 1) {
                MSPage removedPage = pages.remove(selectedPage);
                removedPageId = removedPage.getId();
                removedPage.requestUnload();
                activePageIndex = selectedPage;
                MSPage newPage = generatePage();
                for (OnPageListener onPageListener : pageListeners) {
                    onPageListener.onPageCreatedAfterDeleteLastPage(newPage);
                    onPageListener.onPageSelected(removedPage, newPage);
                }
                return new MSPageRemovalResult(true, removedPageId, newPage.getId());
            }
            MSPage removePage = pages.remove(selectedPage);
            removedPageId = removePage.getId();
            removePage.requestUnload();
            // Removing a page before the active one shifts the index down: with active 3 and
            // removal at 1, active becomes 2 and still points at the same page.
            if (activePageIndex > selectedPage) {
                activePageIndex -= 1;
                for (OnPageListener onPageListener : pageListeners) {
                    onPageListener.onPageSelected(removePage, getSelectedPage());
                }
            }else if (activePageIndex == selectedPage) {
                // Removing the active page keeps its index so the following page takes its place;
                // if it was the last, e.g. 3 pages with index 2 removed, the index moves to 1.
                if (activePageIndex == pages.size())
                {
                    activePageIndex = pages.size() - 1;
                }
                for (OnPageListener onPageListener : pageListeners) {
                    onPageListener.onPageSelected(removePage, getSelectedPage());
                }
            }
            // When the removed page was after the active one, no selection callback is sent;
            // onPageDeleted follows any selection callbacks in this branch.
            for (OnPageListener onPageListener : pageListeners) {
                onPageListener.onPageDeleted(removePage);
            }
            return new MSPageRemovalResult(true, removedPageId, null);
        }
        return new MSPageRemovalResult(false, null, null);
    }

    public void removePageListener(OnPageListener listener) {
        pageListeners.remove(listener);
    }

    public boolean selectNextPage() {
        // From the last page, selectPage(size) fails its bounds check and returns false.
        if (activePageIndex >= pages.size())
            return false;
        return selectPage(activePageIndex + 1);
    }

    public boolean selectPage(int index) {
        if (index < 0 || index >= pages.size()) {
            return false;
        }

        // Selecting the already active index sends nothing and returns false.
        if (activePageIndex != index) {
            MSPage targetPage = null;
            MSPage previousPage = null;
            if (activePageIndex >= 0 && activePageIndex < pages.size()) {
                previousPage = pages.get(activePageIndex);
            }
            targetPage = pages.get(index);
            activePageIndex = index;

            for (int i = 0; i < pageListeners.size(); i++) {
                pageListeners.get(i).onPageSelected(previousPage, targetPage);
            }

            // 生成缩略图
            if (previousPage != null) {
                // Generated for the page being left, after listeners have switched; the first
                // selection from -1 has no previous page and makes no thumbnail.
                pageThumbnailGenerator.generate(previousPage);
            }

            return true;
        } else {
            return false;
        }

    }

    public boolean selectPrevPage() {
        // From -1 this calls selectPage(-2), which returns false.
        if (activePageIndex == 0)
            return false;
        return selectPage(activePageIndex - 1);
    }

    public void setMaxPageCount(int maxCount) {
        this.maxPageCount = maxCount;
    }

    public void setMaxPerPageBitmapSize(long maxSize) {
        this.maxPerPageBitmapSize = maxSize;
    }

    public void setPageGenerator(MSPageGenerator pageGenerator) {
        this.pageGenerator = pageGenerator;
    }

    public void setPageSize(int width, int height) {
        // Only pages added after this call get the new size; existing pages are not resized.
        this.pageWidth = width;
        this.pageHeight = height;
    }

    public void setThumbnailCacheRoot(String thumbnailRootPath) {
        pageThumbnailGenerator.setThumbnailRootPath(thumbnailRootPath);
    }

    public void setThumbnailGeneratorCallback(MSPageThumbnailGeneratorCallback callback) {
        pageThumbnailGenerator.setThumbnailGeneratorCallback(callback);
    }
}
