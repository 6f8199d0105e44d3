/*
 * Turns the pen threshold JSON into PenThresHolderData, reading from either a file path or an
 * asset. Both readers trim every line and join the lines without separators before the shared
 * parser sees them. The parser starts from default-constructed data and overrides only keys that
 * are present, so a partial config keeps defaults for the rest. Every read or parse error is
 * logged and reported as null.
 */
package com.gartanix.mswbframework.utils.penthresholder;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;

public class PenThresholdLoader {

    private static final String TAG = "PenThresholdLoader";

    /**
     * Example: {"pen_thresholder":[5,18],"erasure_thresholder":[70]} sets small pen 5, big pen 18
     * and eraser 70, and keeps every other default. For the two eraser arrays only element 0 is
     * read.
     */
    private PenThresHolderData loadPenThresHolderByString(String jsonString) {
        try {
            JSONObject joConfig = JSON.parseObject(jsonString);
            PenThresHolderData result = new PenThresHolderData();

            if (joConfig.containsKey(PenThresHolderData.KEY_IS_OPENBIGMSMALLPEN)) {
                // A key present with a JSON null value unboxes to a NullPointerException. That
                // rejects the whole config and returns null.
                result.setIsOpenBigSmallPen(joConfig.getBoolean(PenThresHolderData.KEY_IS_OPENBIGMSMALLPEN));
            }
            if (joConfig.containsKey(PenThresHolderData.KEY_BIGPENERASUREOPEN)) {
                result.setBigPenErasureOpen(joConfig.getBoolean(PenThresHolderData.KEY_BIGPENERASUREOPEN));
            }
            if (joConfig.containsKey(PenThresHolderData.KEY_BIGPENERASUREBOUNDARYWEIGHT)) {
                result.setBigPenErasureBoundaryWeight(joConfig.getFloat(PenThresHolderData.KEY_BIGPENERASUREBOUNDARYWEIGHT));
            }
            if (joConfig.containsKey(PenThresHolderData.KEY_LOCALPENTIPHOLDENABLED)) {
                result.setLocalPenTipHoldEnabled(joConfig.getBoolean(PenThresHolderData.KEY_LOCALPENTIPHOLDENABLED));
            }
            if (joConfig.containsKey(PenThresHolderData.KEY_LOCALPENTIPHOLDMS)) {
                result.setLocalPenTipHoldMs(joConfig.getLong(PenThresHolderData.KEY_LOCALPENTIPHOLDMS));
            }
            if (joConfig.containsKey(PenThresHolderData.KEY_PENTHRESHOLDER)) {
                JSONArray ja = joConfig.getJSONArray(PenThresHolderData.KEY_PENTHRESHOLDER);
                for (int i = 0; i < ja.size(); ++i) {
                    // Element 0 goes to the small pen and element 1 to the big pen. Later elements
                    // are ignored by the setter.
                    result.setPenThreasHolder(i, ja.getFloat(i));
                }
            }

            if (joConfig.containsKey(PenThresHolderData.KEY_RECTERASUREOPEN)) {
                JSONArray ja = joConfig.getJSONArray(PenThresHolderData.KEY_RECTERASUREOPEN);
                // An empty or null array leaves the default untouched.
                if (ja != null && ja.size() > 0) {
                    result.setErasureOpen(0, ja.getBoolean(0));
                }
            }

            if (joConfig.containsKey(PenThresHolderData.KEY_RECTERASURETHRESHOLDER)) {
                JSONArray ja = joConfig.getJSONArray(PenThresHolderData.KEY_RECTERASURETHRESHOLDER);
                if (ja != null && ja.size() > 0) {
                    result.setRectErasureThreasHolder(0, ja.getFloat(0));
                }
            }

            return result;
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "pen_threshold_parse_fail", "parse pen threshold json failed", e, null);
        }

        return null;
    }

    public PenThresHolderData load(String filePath) {
        try {
            File file = new File(filePath);
            // A missing file returns null without logging.
            if (!file.exists()) {
                return null;
            }
            // Joining trimmed lines removes line breaks, which JSON does not need between tokens.
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line.trim());
            }
            br.close();
            return loadPenThresHolderByString(sb.toString());
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "pen_threshold_load_file_fail", "load pen threshold file failed", e, null);
        }
        return null;
    }

    public PenThresHolderData loadFromAssets(String assetFileName, Context context) {
        try {
            StringBuilder sb = new StringBuilder();
            // A missing asset makes open throw. That is logged and gives null.
            BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open(assetFileName)));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line.trim());
            }
            br.close();
            return loadPenThresHolderByString(sb.toString());
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "pen_threshold_load_asset_fail", "load pen threshold asset failed", e, null);
        }
        return null;
    }
}
