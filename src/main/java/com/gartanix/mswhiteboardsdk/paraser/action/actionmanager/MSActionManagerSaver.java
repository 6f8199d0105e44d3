/*
 * Writes an action manager's state to the saver context's stream. It first writes a header line
 * with the active index, then hands each eligible action to the saver registered for its type, and
 * each of those savers writes its own line. A type must be registered with addActionSaver before
 * save runs, or actions of that type are skipped.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.actionmanager;

import com.alibaba.fastjson.JSON;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionManager;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSActionManagerSaver
{
  protected MSSaverContext saverContext;
  
  public MSActionManagerSaver(MSSaverContext saverContext) { this.saverContext = saverContext; }
  
  /**
   * The live map is returned by the getter, so callers can change the registry through it.
   */
  protected HashMap<Integer, MSActionSaver> actionSaverMap = new HashMap();
  
  public HashMap<Integer, MSActionSaver> getActionSaverMap() {
    return this.actionSaverMap;
  }
  
  public void addActionSaver(int type, MSActionSaver saver) {
    this.actionSaverMap.put(Integer.valueOf(type), saver);
  }
  
  public Map<String, Object> save(MSActionManager actionManager) {
    Map<String, Object> data = new HashMap();
    data.put("cindex", Integer.valueOf(actionManager.getActiveActionIndex()));
    try {
      String dataFile = JSON.toJSONString(data);
      // The header has no colon after "am", for example am{"cindex":2}, unlike action lines which
      // use "a:<type>:".
      dataFile = "am" + dataFile;
      dataFile = dataFile + "\n";
      this.saverContext.getOutputStream().write(dataFile.getBytes());
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    List<MSAction> actions = actionManager.getActions();
    // Actions are written in list order after the header. Null actions, actions that are not OK
    // and actions with no registered saver are skipped silently.
    for (int i = 0; i < actions.size(); i++) {
      MSAction action = actions.get(i);
      if ((action != null) && (action.isOKAction()) && 
        (this.actionSaverMap.containsKey(Integer.valueOf(action.getType()))))
      {
        this.actionSaverMap.get(Integer.valueOf(action.getType())).save(action);
      }
    }
    // The returned map holds only "cindex", not the actions.
    return data;
  }
}
