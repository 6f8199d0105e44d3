/*
 * Process-wide owner of the active PenThresHolderData. init must run before getThresHolderData or
 * saveThresHolder are useful. It builds an app-private config path and copies the bundled asset
 * there if it is missing. It then loads from OTA_FILE first, then the private copy, then the
 * asset, and falls back to default-constructed data. saveThresHolder writes the current data to
 * the private path only.
 */
package com.gartanix.mswbframework.utils.penthresholder;

import android.content.Context;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class PenThresSetting {
    private static final String TAG = "PenThresSetting";
    private static PenThresSetting instance;
    private static final String OTA_FILE = "/sdcard/whiteboard/config.json";
    private static final String ASSET_FILE = "thresholder/config.json";
    private String localFilePath;
    private final PenThresholdLoader loader = new PenThresholdLoader();
    private final PenThresholdSaver saver = new PenThresholdSaver();
    private PenThresHolderData penThresHolderData;

    /**
     * Created lazily on first call.
     */
    public static PenThresSetting get() {
        if (instance == null) {
            instance = new PenThresSetting();
        }
        return instance;
    }

    /**
     * Null until init has run.
     */
    public PenThresHolderData getThresHolderData() {
        return penThresHolderData;
    }

    public void init(Context context) {
        localFilePath = context.getFilesDir().getAbsolutePath() + "/thresholder/config.json";
        // Seeding first means the private file normally exists, so the asset branch of loadConfig
        // runs only when both files are missing or unparsable.
        ensureLocalConfig(context);
        penThresHolderData = loadConfig(context);
        if (penThresHolderData == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "pen config load failed, use default", null);
            penThresHolderData = new PenThresHolderData();
        }
    }

    private PenThresHolderData loadConfig(Context context) {
        try {
            File otaFile = new File(OTA_FILE);
            // OTA_FILE wins when present. If it cannot be parsed, the loader returns null and the
            // private copy is tried.
            if (otaFile.exists()) {
                MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "load OTA config");
                PenThresHolderData data = loader.load(OTA_FILE);
                if (data != null) {
                    return data;
                }
            }
            File localFile = new File(localFilePath);
            if (localFile.exists()) {
                MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "load local config");
                PenThresHolderData data = loader.load(localFilePath);
                if (data != null) {
                    return data;
                }
            }
            MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "load assets config");
            PenThresHolderData data = loader.loadFromAssets(ASSET_FILE, context);
            if (data != null) {
                // Writes the parsed values, not the raw asset text, so the next init can read them
                // from the private path.
                saver.save2File(data, localFilePath);
                return data;
            }
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "load config error", e, null);
        }
        return null;
    }

    private void ensureLocalConfig(Context context) {
        try {
            File file = new File(localFilePath);
            // An existing copy is never overwritten, so values saved through saveThresHolder
            // survive restarts.
            if (file.exists()) {
                return;
            }
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            InputStream is = context.getAssets().open(ASSET_FILE);
            FileOutputStream fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
            MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "copy config from assets success");
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "copy config failed", e, null);
        }
    }

    /**
     * Parses the asset again on each call. The result is not stored as the active data, and it is
     * null on failure.
     */
    public PenThresHolderData loadAssetsDefaults(Context context) {
        return loader.loadFromAssets(ASSET_FILE, context);
    }

    public boolean saveThresHolder() {
        return saver.save2File(penThresHolderData, localFilePath);
    }
}
