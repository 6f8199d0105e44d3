/*
 * Contract for turning a page background drawable into a key-value map.
 */
package com.gartanix.mswhiteboardsdk.paraser.page.bg;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

import java.util.Map;

public interface MSPageBgSaver {
    Map<String,Object> save(MSPageBgDrawable background);
}
