/*
 * Writes a graphic transform action into the caller's map as graphic ids, origin drawer size,
 * relative matrix and type code. It also changes the action: the origin size is taken from the
 * global data manager and set on it before makeRelativeTransformMatrix is called.
 */
package com.gartanix.mswhiteboardsdk.paraser.action.transformgraphic;

import android.graphics.Matrix;
import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionTransformGraphic;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswhiteboardsdk.paraser.MSSaverContext;
import com.gartanix.mswhiteboardsdk.paraser.ParserUtils;
import com.gartanix.mswhiteboardsdk.paraser.action.MSActionSaver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSActionTransformGraphicSaver extends MSActionSaver {
    public MSActionTransformGraphicSaver(MSSaverContext saverContext) {
        super(saverContext);
    }

    @Override
    public Map<String, Object> saveChildToString(Map<String, Object> map, MSAction msAction) {
        if(!(msAction instanceof MSActionTransformGraphic)){
            // A non-transform action returns null, not the map.
            return null;
        }
        MSActionTransformGraphic action = (MSActionTransformGraphic)msAction;
        List<MSGraphic> list = action.getSelectedGraphics();
        // Ids are kept in selection order, which the loader reads back in the same order.
        ArrayList<String> glist = new ArrayList<>();
        for(MSGraphic g : list){
            String g_id = g.getId();
            glist.add(g_id);
        }

        // The size comes from shared global state rather than from the action, and it overwrites
        // the action's origin size.
        int w = GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        int h = GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        Size originSize = new Size(w, h);
        action.setOriginDrawerSize(originSize);
        map.put(MSActionTransformGraphicKeys.KEY_ORIGINDRAWER_SIZE_W, originSize.getWidth());
        map.put(MSActionTransformGraphicKeys.KEY_ORIGINDRAWER_SIZE_H, originSize.getHeight());

        map.put(MSActionTransformGraphicKeys.KEY_TRANSFORMGRAPHIC, glist);

        // Must follow setOriginDrawerSize so that the relative matrix is made after the new size
        // is set.
        action.makeRelativeTransformMatrix();
        Matrix m = action.getRelativeTransformMatrix();
        // Both matrix keys get the same values. If no relative matrix exists, neither key is
        // written and the loader leaves the matrix unset.
        if(m != null) {
            map.put(MSActionTransformGraphicKeys.KEY_TRANSFORMMATRIX, ParserUtils.matrixToFloatArray(m));
            map.put(MSActionTransformGraphicKeys.KEY_LASTTRANSFORMMATRIX, ParserUtils.matrixToFloatArray(m));
        }
        // The code is the integer the loader decodes with TransformType.fromCode.
        map.put(MSActionTransformGraphicKeys.KEY_TRANSTYPE, action.getTransformType().getCode());
        return map;
    }

    @Override
    public Map<String, Object> saveChildToString4Remote(Map<String, Object> map, MSAction msAction) {
        return saveChildToString(map, msAction);
    }
}
