/*
 * Keeps a registry that maps each integer action type to the loader for that type. Registering a
 * loader for a type that is already present replaces the earlier loader.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.actionmanager;

import com.gartanix.mswbframework.action.MSActionManager;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswhiteboardsdk.paraser.MSLoaderContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionLoader;

import java.util.HashMap;
import java.util.Map;

public class MSActionManagerLoader
{
  protected HashMap<Integer, MSActionLoader> actionLoaderHashMap = new HashMap();
  
  protected MSLoaderContext loaderContext;
  
  public MSActionManagerLoader(MSLoaderContext loaderContext)
  {
    this.loaderContext = loaderContext;
  }
  
  public void addActionLoader(int type, MSActionLoader loader)
  {
    this.actionLoaderHashMap.put(Integer.valueOf(type), loader);
  }
  
  /**
   * Returns null when no loader is registered for the type.
   */
  public MSActionLoader getActionLoader(int type)
  {
    return this.actionLoaderHashMap.get(Integer.valueOf(type));
  }
  
  public MSActionManager load(Map<String, Object> data, MSPage ownerPage) { return null; }
}
