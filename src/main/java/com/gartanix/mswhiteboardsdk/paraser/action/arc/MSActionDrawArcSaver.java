/*
 * Adds the arc's graphic id to an action's map, for both file and remote saving.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.arc;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawArc;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionDrawArcSaver
  extends MSActionSaver
{
  public MSActionDrawArcSaver(MSSaverContext saverContext)
  {
    super(saverContext);
  }
  
  /**
   * "gid" is added only for an arc action that has a graphic. Without it, the map-based arc loader
   * later returns null for that record.
   */
  public Map<String, Object> saveChildToString(Map<String, Object> data, MSAction action)
  {
    if (((action instanceof MSActionDrawArc)) && 
      (((MSActionDrawArc)action).getGraphic() != null)) {
      data.put("gid", ((MSActionDrawArc)action).getGraphic().getId());
    }
    return data;
  }
  
  public Map<String, Object> saveChildToString4Remote(Map<String, Object> data, MSAction action) {
    return saveChildToString(data, action);
  }
}
