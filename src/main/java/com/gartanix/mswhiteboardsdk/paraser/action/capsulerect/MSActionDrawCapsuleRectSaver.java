/*
 * Writes a capsule-rect draw action's graphic id into its JSON map under gid, mirroring what the
 * capsule-rect loader reads back. The remote form is identical.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.capsulerect;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawCapsuleRect;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

	public class MSActionDrawCapsuleRectSaver extends MSActionSaver
{

	public MSActionDrawCapsuleRectSaver(MSSaverContext in_saverContext)
{
super(in_saverContext);
}

@Override
public Map<String, Object> saveChildToString(Map<String, Object> in_jsonContent, MSAction in_action)
{
	// Non-capsule actions are returned untouched. A capsule action must have a bound graphic,
	// since getId is called on it directly.
	if (!(in_action instanceof MSActionDrawCapsuleRect))
	{
		return in_jsonContent;
	}

	// 【计算属性】绑定的图形
	in_jsonContent.put(MSActionDrawCapsuleRectKeys.KEY_GRAPHICID,
			((MSActionDrawCapsuleRect) in_action).getGraphic().getId());

	// Returns the same map it was given, with gid added or overwritten.
	return in_jsonContent;
}

	@Override
	public Map<String, Object> saveChildToString4Remote(Map<String, Object> in_jsonContent,
														MSAction in_action)
	{
		return saveChildToString(in_jsonContent, in_action);
	}
}
