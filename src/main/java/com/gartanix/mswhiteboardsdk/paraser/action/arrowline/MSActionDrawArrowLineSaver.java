/*
 * Writes an arrow-line draw action's bound graphic id into its JSON map under the gid key, which
 * is the value the loader later resolves back to a graphic. The remote form writes exactly the
 * same content.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.arrowline;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawArrowLine;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.Map;

public class MSActionDrawArrowLineSaver extends MSActionSaver
{

    public MSActionDrawArrowLineSaver(MSSaverContext in_saverContext)
    {
        super(in_saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> in_jsonContent, MSAction in_action)
    {
        // Other action types pass through unchanged. For an arrow-line action the graphic must be
        // bound, because its id is read below without a null check.
        if (!(in_action instanceof MSActionDrawArrowLine))
        {
            return in_jsonContent;
        }

        // 【计算属性】绑定的图形
        in_jsonContent.put(MSActionDrawArrowLineKeys.KEY_GRAPHICID,
                ((MSActionDrawArrowLine) in_action).getGraphic().getId());

        // The map passed in is filled in place and returned, not copied.
        return in_jsonContent;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> in_jsonContent,
                                                        MSAction in_action)
    {
        return saveChildToString(in_jsonContent, in_action);
    }
}
