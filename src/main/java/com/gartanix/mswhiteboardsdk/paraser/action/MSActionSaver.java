/*
 * Writes an action as one text line to the saver context's output stream, or builds a map of it
 * for remote sending without writing anything. The base class puts in id, type and state, and
 * subclasses add their own fields through the abstract hooks before serialization.
 */
package com.gartanix.mswhiteboardsdk.paraser.action;

import com.alibaba.fastjson.JSON;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class MSActionSaver
{
  protected MSSaverContext saverContext;
  
  public MSActionSaver(MSSaverContext saverContext)
  {
    this.saverContext = saverContext;
  }
  
  public abstract Map<String, Object> saveChildToString(Map<String, Object> paramMap, MSAction paramMSAction);
  
  /**
   * Returns null and writes nothing when there is no saver context. A null id is written as "" so
   * the key is always present.
   */
  public Map<String, Object> save(MSAction action)
  {
    if (this.saverContext == null) {
      return null;
    }
    Map<String, Object> data = new HashMap();
    data.put("id", action.getId() != null ? action.getId() : "");
    data.put("type", Integer.valueOf(action.getType()));
    data.put("state", Integer.valueOf(action.getState()));
    
    // The JSON is built from data after the subclass hook runs, so fields the subclass adds are
    // included. The method returns the hook's own result.
    Map<String, Object> result = saveChildToString(data, action);
    String dataFile = JSON.toJSONString(data);
    // For example, type 3 gives a line such as a:3:{"id":"x","state":1,"type":3}, ended by a
    // newline.
    dataFile = "a:" + action.getType() + ":" + dataFile + "\n";
    try
    {
      this.saverContext.getOutputStream().write(dataFile.getBytes());
    }
    catch (IOException e)
    {
      e.printStackTrace();
      // The IOException is rethrown unchecked, so a write failure ends the whole save.
      throw new RuntimeException(e);
    }
    return result;
  }
  
  /**
   * The action must have non-null user info, because its map is stored under "a_u_info". Unlike
   * save, a null id is stored as is here.
   */
  public Map<String, Object> save4Remote(MSAction action)
  {
    Map<String, Object> data = new HashMap();
    data.put("id", action.getId());
    data.put("type", Integer.valueOf(action.getType()));
    data.put("state", Integer.valueOf(action.getState()));
    data.put("a_u_info", action.getUserInfo().toMap());
    
    data = saveChildToString4Remote(data, action);
    return data;
  }
  
  public abstract Map<String, Object> saveChildToString4Remote(Map<String, Object> paramMap, MSAction paramMSAction);
}
