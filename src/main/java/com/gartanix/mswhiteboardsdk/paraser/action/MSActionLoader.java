/*
 * Rebuilds whiteboard actions for a page, either by streaming key/value pairs from a fastjson
 * reader or from an already parsed map. Subclasses supply the type-specific part: they create the
 * action and read their own keys, and the base class fills in the shared id and state. The remote
 * map path also attaches the sender's user info and flags whether it came from a different user
 * than the current one.
 */
package com.gartanix.mswhiteboardsdk.paraser.action;

import android.util.Log;

import com.alibaba.fastjson.JSONReader;
import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;

import java.util.HashMap;
import java.util.Map;

public abstract class MSActionLoader
{
  private static final String TAG = MSActionLoader.class.getSimpleName();
  
  protected MSLoaderContext loaderContext;
  
  public MSActionLoader(MSLoaderContext loaderContext)
  {
    this.loaderContext = loaderContext;
  }
  
  protected abstract MSAction createAction(MSPage paramMSPage);
  
  protected abstract boolean dealWithChildJsonReader(JSONReader paramJSONReader, String paramString, MSAction paramMSAction, MSPage paramMSPage);
  
  /**
   * The reader must be positioned inside an object, with its start already consumed, because each
   * loop pass reads one key and then its value. The len argument is not used.
   */
  public MSAction load(JSONReader reader, int len, MSPage ownerPage)
  {
    MSAction faction = createAction(ownerPage);
    if (faction == null) {
      return null;
    }
    while (reader.hasNext())
    {
      String key = reader.readString();
      // Subclass keys are offered first, and a true return means the subclass has already consumed
      // the value. Without that step the base would read the same value a second time and the
      // reader would fall out of step.
      if (!dealWithChildJsonReader(reader, key, faction, ownerPage))
      {
        if (key.equals("id")) {
          faction.setId(reader.readObject().toString());
        } else if (key.equals("state")) {
          faction.setState(reader.readInteger().intValue());
        } else {
          // unknown key: consume and skip its value
          reader.readObject().toString();
        }
      }
    }
    return faction;
  }
  
  public abstract MSAction loadChildToAction(Map<String, Object> paramMap, MSPage paramMSPage);
  
  /**
   * The data map must hold a String under "id" and an Integer under "state". An absent "state"
   * makes the unboxing throw NullPointerException.
   */
  public MSAction load(MSPage ownerPage, Map<String, Object> data)
  {
    MSAction faction = loadChildToAction(data, ownerPage);
    if (faction == null)
    {
      Log.e(TAG, "loadChildToAction 创建 faction失败了");
      return null;
    }
    faction.setId((String)data.get("id"));
    faction.setState(((Integer)data.get("state")).intValue());
    
    return faction;
  }
  
  /**
   * Same result as the plain map load, plus user info taken from the "a_u_info" entry of the map.
   */
  public MSAction load4Remote(MSPage ownerPage, Map<String, Object> data)
  {
    MSAction faction = loadChildToAction4Remote(data, ownerPage);
    if (faction == null)
    {
      Log.e(TAG, "loadChildToAction 创建 faction失败了");
      return null;
    }
    // User info that the subclass has already set is kept rather than being overwritten by the
    // map's entry.
    if (faction.getUserInfo() == null) {
      faction.setUserInfo(fetchUserInfoData(data));
    }
    faction.setId((String)data.get("id"));
    faction.setState(((Integer)data.get("state")).intValue());
    
    return faction;
  }
  
  public abstract MSAction loadChildToAction4Remote(Map<String, Object> paramMap, MSPage paramMSPage);
  
  /**
   * Returns null when "a_u_info" is absent. Otherwise the action is marked remote when its mz
   * number differs from the current user's. For example, current "100" and map "200" gives remote
   * true, while "100" and "100" gives false.
   */
  protected MSUserInfo fetchUserInfoData(Map<String, Object> data)
  {
    if (data.containsKey("a_u_info"))
    {
      MSUserInfo userInfo = MSUserInfo.fromMap(Utils.getValue(data, "a_u_info", Map.class, new HashMap()));
      String mzNumber = GlobalDataManager.getInstance().getCurrentUserInfo().getMzNumber();
      boolean isRemoteMode = !mzNumber.equals(userInfo.getMzNumber());
      userInfo.setRemoteMode(isRemoteMode);
      userInfo.setCacheMsg(true);
      return userInfo;
    }
    return null;
  }
}
