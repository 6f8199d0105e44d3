/*
 * Rebuilds a page from a decoded map by setting its id, its background and its bitmap memory
 * sizes. The background is created by a loader looked up by the stored background type. Those
 * loaders must be installed with setPageBgLoader, and a type with no loader leaves the page
 * without a background. A path bitmap background is not set directly. It is handed to
 * setUrl4Background together with the repository and the Android context. Graphic loaders and the
 * action manager loader are only stored here for callers to look up, and load does not use them.
 */
package com.gartanix.mswhiteboardsdk.paraser.page;

import android.util.Log;

import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageBgDrawable;
import com.gartanix.mswbframework.page.MSPagePathBitmapDrawable;
import com.gartanix.mswhiteboardsdk.api.WhiteboardRepository;
import com.gartanix.mswhiteboardsdk.extension.MSPageExtKt;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.actionmanager.MSActionManagerLoader;
import com.gartanix.mswhiteboardsdk.paraser.graphic.MSGraphicLoader;
import com.gartanix.mswhiteboardsdk.paraser.page.bg.MSPageBgLoader;

import java.util.HashMap;
import java.util.Map;

public class MSPageLoader {

    private static final String TAG = "MSPageLoader";
    protected MSLoaderContext loaderContext;
    /**
     * Keyed by graphic type and filled through addGraphicLoader.
     */
    protected Map<Integer, MSGraphicLoader> graphicLoaderMap = new HashMap();
    protected MSActionManagerLoader actionManagerLoader;
    /**
     * Keyed by background type. The map is replaced, not merged, by setPageBgLoader.
     */
    protected Map<Integer, MSPageBgLoader> pageBgLoader = new HashMap();
    private WhiteboardRepository whiteboardRepository = new WhiteboardRepository();

    public MSPageLoader(MSLoaderContext loaderContext) {
        this.loaderContext = loaderContext;
    }

    public void addGraphicLoader(int type, MSGraphicLoader loader) {
        graphicLoaderMap.put(type, loader);
    }

    public MSActionManagerLoader getActionManagerLoader() {
        return actionManagerLoader;
    }

    public MSGraphicLoader getGraphicLoader(int type) {
        return graphicLoaderMap.get(type);
    }

    public MSPageBgLoader getPageBgLoader(int type) {
        return pageBgLoader.get(type);
    }

    /**
     * Returns null when the id key is missing, and then no other field is read.
     */
    public MSPage load(Map<String, Object> data) {
        MSPage msPage = new MSPage();

        if (data.containsKey(MSPageKeys.KEY_ID)) {
            msPage.setId((String) data.get(MSPageKeys.KEY_ID));
        }else {
            return null;
        }

        if (data.containsKey(MSPageKeys.KEY_BGTYPE)) {
            // The unboxing cast requires the stored type to be an Integer.
            final int type = (int) data.get(MSPageKeys.KEY_BGTYPE);
            MSPageBgLoader bgLoader = pageBgLoader.get(type);
            if (bgLoader != null) {
                // The lookup yields null when the "bg" key is absent, and that null is passed on
                // to the loader.
                Map bgData = (Map) data.get(MSPageKeys.KEY_BG);
                MSPageBgDrawable bgDrawable = bgLoader.load(bgData);
                if (bgDrawable != null) {
                    if (bgDrawable instanceof MSPagePathBitmapDrawable) {
                        // Without a loader context or Android context, a path bitmap background is
                        // skipped and the page gets no background.
                        if (loaderContext != null && loaderContext.getContext() != null) {
                            MSPagePathBitmapDrawable pathBitmapDrawable = (MSPagePathBitmapDrawable) bgDrawable;
                            // The callback only logs. It returns null because the callback type
                            // expects a return value.
                            MSPageExtKt.setUrl4Background(msPage, pathBitmapDrawable.getDownloadUrlString(), whiteboardRepository, this.loaderContext.getContext(), pathBitmapDrawable.getBgColor(), ()->{
                                Log.i(TAG, "背景设置成功！执行了 Java 的回调 没有做任何事。");
                                return null;
                            });
                        }
                    } else {
                        msPage.setBackground(bgDrawable);
                    }

                }
            }
        }

        if (data.containsKey(MSPageKeys.MAX_BITMEM)) {
            // Both memory sizes must be stored as Integer values for these unboxing casts.
            msPage.setMaxBitmapMemSize((int) data.get(MSPageKeys.MAX_BITMEM));
        }

        if (data.containsKey(MSPageKeys.CUR_BITMEM)) {
            msPage.setCurrentBitmapMemSize((int) data.get(MSPageKeys.CUR_BITMEM));
        }
        return msPage;
    }


    public void setFActionManagerLoader(MSActionManagerLoader actionManagerLoader) {
        this.actionManagerLoader = actionManagerLoader;
    }

    public void setPageBgLoader(Map<Integer, MSPageBgLoader> pageBgLoader) {
        this.pageBgLoader = pageBgLoader;
    }

}
