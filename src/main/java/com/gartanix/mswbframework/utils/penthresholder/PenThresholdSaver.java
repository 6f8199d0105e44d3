/*
 * Writes PenThresHolderData as JSON under the same keys PenThresholdLoader reads, so a saved file
 * loads back into equal values. Array lengths come from getMaxPenThresHolder and
 * getMaxErasureThresHolder: two pen thresholds and one eraser entry per list. Returns true on
 * success. Any exception, including from null data, is logged and gives false.
 */
package com.gartanix.mswbframework.utils.penthresholder;

import com.alibaba.fastjson.JSON;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PenThresholdSaver {
    private static final String TAG = "PenThresholdSaver";

    public boolean save2File(PenThresHolderData data, String filePath) {
        try {
            File file = new File(filePath);
            File dir = file.getParentFile();
            // Missing parent directories are created first, so the first save into a fresh app
            // directory succeeds.
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // A HashMap leaves the order of keys in the output unspecified.
            HashMap<String, Object> map = new HashMap<>();
            map.put(PenThresHolderData.KEY_IS_OPENBIGMSMALLPEN, data.isOpenBigSmallPen());
            map.put(PenThresHolderData.KEY_BIGPENERASUREOPEN, data.isBigPenErasureOpen());
            map.put(PenThresHolderData.KEY_BIGPENERASUREBOUNDARYWEIGHT, data.getBigPenErasureBoundaryWeight());
            map.put(PenThresHolderData.KEY_LOCALPENTIPHOLDENABLED, data.isLocalPenTipHoldEnabled());
            map.put(PenThresHolderData.KEY_LOCALPENTIPHOLDMS, data.getLocalPenTipHoldMs());

            List<Float> penThreshold = new ArrayList<>();
            // Defaults produce [6.0, 20.0].
            for (int i = 0; i < data.getMaxPenThresHolder(); i++) {
                penThreshold.add(data.getPenThreasHolder(i));
            }
            map.put(PenThresHolderData.KEY_PENTHRESHOLDER, penThreshold);

            List<Float> erasureThreshold = new ArrayList<>();
            for (int i = 0; i < data.getMaxErasureThresHolder(); i++) {
                erasureThreshold.add(data.getRectErasureThreasHolder(i));
            }
            map.put(PenThresHolderData.KEY_RECTERASURETHRESHOLDER, erasureThreshold);

            List<Boolean> erasureOpen = new ArrayList<>();
            for (int i = 0; i < data.getMaxErasureThresHolder(); i++) {
                erasureOpen.add(data.isErasureOpen(i));
            }
            map.put(PenThresHolderData.KEY_RECTERASUREOPEN, erasureOpen);

            String json = JSON.toJSONString(map);
            // Opening without append truncates the file, so each save replaces the whole config.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(json.getBytes());
            fos.close();

            MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "save config success");
            return true;
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, "LegacyException", "legacy_print_stack_trace", "printStackTrace invoked",
                    e, null);
            return false;
        }
    }
}
