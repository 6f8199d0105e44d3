/*
 * Process-wide singleton that owns one current MarsEngine and sends lifecycle and task calls to
 * it. initialMars loads the native library, opens xlog under external storage and initialises Mars
 * on the main looper. It supplies a debug profile factory when none is given, then picks the v2 or
 * v1 engine from MarsConfig. startTask and onCreate retry once on a fresh v1 engine when a non-v1
 * engine throws, and rethrow if that switch fails. hasInitialized passes the first-startup flag to
 * the engine and gates makesureLongLinkConnected; onDestroy clears it.
 */
package com.gartanix.mars;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mars.Mars;
import com.tencent.mars.xlog.Log;
import com.tencent.mars.xlog.Xlog;

public class NetService {
    private static final String TAG = "MarsSDK.NetService";

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class NetServiceHelper {
        private static final NetService INSTANCE = new NetService();
    }

    private boolean hasInitialized = false;
    private Context mContext = null;
    /**
     * Until initialMars replaces it, this engine has never had initialMars called on it.
     */
    private MarsEngine engine = new MarsV1Engine();

    /**
     * A null factory is replaced with a debug profile factory during initialMars, and any fallback
     * engine reuses it.
     */
    public MarsServiceProfileFactory gFactory;

    private NetService() {
    }

    public static NetService getInstance() {
        return NetServiceHelper.INSTANCE;
    }

    public static void loadDefaultMarsLibrary() {
        try {
            System.loadLibrary("c++_shared");
        } catch (Throwable e) {
            Log.e("mars.Mars", "", e);
        }

    }

    public synchronized void initialMars(Context context, MarsServiceProfileFactory factory) {
        Mars.loadDefaultMarsLibrary();
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String logPath = sdcardPath + "/whiteboard/log";
        // init xlog
        Xlog xlog = new Xlog();
        // Debug builds of the Mars library open the appender with first argument 1 and other
        // builds with 4; both write to whiteboard/log with the prefix whiteboard.
        if (com.tencent.mars.BuildConfig.DEBUG) {
            xlog.appenderOpen(1, 0, "", logPath, "whiteboard", 30);
        } else {
            xlog.appenderOpen(4, 0, "", logPath, "whiteboard", 30);
        }
        Log.setLogImp(xlog);
        Log.setConsoleLogOpen(true);
        gFactory = factory;

        mContext = context;
        // Mars is initialised before any engine is built, because the engine's initialMars runs
        // afterwards in initEngineWithFallback.
        Mars.init(context, new Handler(Looper.getMainLooper()));
        if(gFactory == null) {
            createMarsServiceProfileFactory();
        }
        initEngineWithFallback();
    }

    public void setStnDelegate(IStnCallbackInterface delegate) {StnCallback.getInstance().setDelegate(delegate);}

    public synchronized int startTask(final CGITask cgiTask) {
        try {
            return engine.startTask(cgiTask);
        } catch (Throwable t) {
            Log.e(TAG, "startTask failed with engine=" + engine.name() + ", error=" + t.getMessage());
            // The retry runs on the new v1 engine; if the engine was already v1 or the fallback
            // failed, the original Throwable is rethrown unchanged.
            if (!(engine instanceof MarsV1Engine) && fallbackToV1()) {
                return engine.startTask(cgiTask);
            }
            throw t;
        }
    }

    public synchronized void onCreate() {

        try {
            // The flag is true on the first create and again after onDestroy, which resets
            // hasInitialized.
            engine.onCreate(!hasInitialized);
            Log.i(TAG, "mars service created by engine=" + engine.name());
            if (!hasInitialized) {
                hasInitialized = true;
            }
        } catch (Throwable t) {
            Log.e(TAG, "onCreate failed with engine=" + engine.name() + ", error=" + t.getMessage());
            if (!(engine instanceof MarsV1Engine) && fallbackToV1()) {
                // The retry uses the same first-startup flag as the failed attempt, and an error
                // thrown here propagates.
                engine.onCreate(!hasInitialized);
                if (!hasInitialized) {
                    hasInitialized = true;
                }
            } else {
                throw t;
            }
        }
    }

    /**
     * Not synchronized and not gated on hasInitialized, unlike the other lifecycle calls.
     */
    public void onForeground(boolean isForeground) {
        engine.onForeground(isForeground);
    }

    public void makesureLongLinkConnected() {
        // No-op until an onCreate has succeeded, and again after onDestroy.
        if (!hasInitialized) {
            return;
        }
        engine.makesureLongLinkConnected();
    }

    public synchronized void onDestroy() {
        Log.i(TAG, "mars service onDestroy, engine=" + engine.name());
        try {
            engine.onDestroy();
        } catch (Throwable t) {
            Log.e(TAG, "onDestroy failed: " + t.getMessage());
        }

        // Only the context and flag are reset; the engine and gFactory are kept, so a later
        // onCreate reuses the same engine.
        if (mContext != null) {
            mContext = null;
        }
        hasInitialized = false;
    }

    private void initEngineWithFallback() {
        MarsConfig.EngineMode mode = MarsConfig.getEngineMode();
        MarsConfig.setDnsIpStrategy(MarsConfig.DnsIpStrategy.PREFER_IPV4);
        // FORCE_V2 always tries v2, AUTO tries it only when supportsV2() is true, and FORCE_V1
        // always uses v1.
        boolean preferV2 = mode == MarsConfig.EngineMode.FORCE_V2
                || (mode == MarsConfig.EngineMode.AUTO && MarsConfig.supportsV2());
        if (mode == MarsConfig.EngineMode.FORCE_V1) {
            preferV2 = false;
        }

        if (preferV2) {
            try {
                MarsEngine v2 = new MarsV2Engine();
                v2.initialMars(mContext, gFactory);
                engine = v2;
                Log.i(TAG, "using v2 engine");
                return;
            } catch (Throwable t) {
                Log.e(TAG, "v2 init failed, fallback to v1: " + t.getMessage());
                // Under FORCE_V2 a v2 init failure becomes an IllegalStateException with the cause
                // attached; under AUTO the code falls through to v1.
                if (mode == MarsConfig.EngineMode.FORCE_V2) {
                    throw new IllegalStateException("FORCE_V2 but init failed", t);
                }
            }
        }

        // A v1 init failure is not caught here and propagates out of initialMars.
        MarsV1Engine v1 = new MarsV1Engine();
        v1.initialMars(mContext, gFactory);
        engine = v1;
        Log.i(TAG, "using v1 engine");
    }

    private boolean fallbackToV1() {
        try {
            MarsV1Engine v1 = new MarsV1Engine();
            v1.initialMars(mContext, gFactory);
            // If the service was already created, the new engine also gets onCreate(false), so it
            // reaches the same lifecycle state as the one it replaces.
            if (hasInitialized) {
                v1.onCreate(false);
            }
            engine = v1;
            Log.i(TAG, "fallback to v1 success");
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "fallback to v1 failed: " + t.getMessage());
            // Returning false instead of throwing lets startTask and onCreate rethrow their
            // original error.
            return false;
        }
    }

    private void createMarsServiceProfileFactory() {
        // Each call yields a new DebugMarsServiceProfile.
        gFactory = new MarsServiceProfileFactory() {
            @Override
            public MarsServiceProfile createMarsServiceProfile() {
                return new DebugMarsServiceProfile();
            }
        };
    }

}
