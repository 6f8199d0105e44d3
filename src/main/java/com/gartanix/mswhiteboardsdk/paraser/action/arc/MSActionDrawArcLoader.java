/*
 * Loads arc-drawing actions by resolving the stored "gid" against the owner page's graphic
 * manager. The graphic must already be on the page when the action is loaded. The streaming path
 * and the map path differ when the lookup fails, as described below.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.arc;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawArc;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicArc;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.Map;

public class MSActionDrawArcLoader
  extends MSActionLoader
{
  public MSActionDrawArcLoader(MSLoaderContext loaderContext)
  {
    super(loaderContext);
  }
  
  protected MSAction createAction(MSPage ownerPage)
  {
    return new MSActionDrawArc(ownerPage);
  }
  
  /**
   * Only "gid" is claimed, and every other key returns false so the base can read id and state.
   * The value is read even when the id does not resolve to an arc; the action then keeps no
   * graphic but the reader stays in step.
   */
  protected boolean dealWithChildJsonReader(JSONReader reader, String key, MSAction action, MSPage ownerPage)
  {
    if (!"gid".equals(key)) {
      return false;
    }
    MSGraphic graphic = ownerPage.getGraphicManager().getGraphicById(reader.readString());
    if ((graphic instanceof MSGraphicArc)) {
      ((MSActionDrawArc)action).setGraphic((MSGraphicArc)graphic);
    }
    return true;
  }
  
  /**
   * Returns null when "gid" is absent, unknown or names a non-arc graphic, so the base map load
   * logs an error and yields null instead of an arc with no graphic.
   */
  public MSAction loadChildToAction(Map<String, Object> data, MSPage ownerPage)
  {
    MSGraphic graphic = ownerPage.getGraphicManager().getGraphicById((String)data.get("gid"));
    if (!(graphic instanceof MSGraphicArc)) {
      return null;
    }
    MSActionDrawArc faction = new MSActionDrawArc(ownerPage);
    faction.setGraphic((MSGraphicArc)graphic);
    
    return faction;
  }
  
  /**
   * Remote records carry no extra arc fields, so they are loaded the same way as local ones.
   */
  public MSAction loadChildToAction4Remote(Map<String, Object> data, MSPage ownerPage) { return loadChildToAction(data, ownerPage); }
}
