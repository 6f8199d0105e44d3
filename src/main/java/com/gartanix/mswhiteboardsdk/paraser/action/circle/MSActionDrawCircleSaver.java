/*
 * Writes a circle draw action's graphic id into its JSON map under gid. The circle loader turns
 * that id back into a graphic, and the remote form writes the same thing.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.circle;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawCircle;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionDrawCircleSaver extends MSActionSaver
{

    public MSActionDrawCircleSaver(MSSaverContext in_saverContext)
    {
        super(in_saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> in_jsonContent, MSAction in_action)
    {
        // Any other action type is returned as is. A circle action needs a bound graphic, because
        // its id is read without a null check.
        if (!(in_action instanceof MSActionDrawCircle))
        {
            return in_jsonContent;
        }

        // 【计算属性】绑定的图形
        in_jsonContent.put(MSActionDrawCircleKeys.KEY_GRAPHICID,
                ((MSActionDrawCircle)in_action).getGraphic().getId());
        // The caller's map is updated in place and returned.
        return in_jsonContent;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> in_jsonContent,
                                                        MSAction in_action)
    {
        return saveChildToString(in_jsonContent, in_action);
    }
}
