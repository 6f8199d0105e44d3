/*
 * Contract for turning a saved key-value map into a page background drawable.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

import java.util.Map;

public interface MSPageBgLoader {
    MSPageBgDrawable load(Map<String,Object> bgData);
}
