/*
 * Produces an identifier at app start in two stages. The first stage is synchronous: it returns a
 * stored provider number if one exists, and otherwise a persisted device id built from ANDROID_ID
 * or a random UUID. The second stage queries an external content provider on a single worker
 * thread, with a timeout. A non-empty result from that query is saved in the same
 * SharedPreferences file and reported through a second callback if it differs from the first
 * value. Both callbacks are posted to the main looper, and the immediate one is posted before the
 * query task is submitted.
 */
package com.gartanix.mswhiteboardsdk.utils;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ViiTalkIdManager {
    private static final String TAG = "ViiTalkIdManager";
    private static final String SP_NAME = "viitalk_id_manager";
    private static final String KEY_VIITALK_NUMBER = "viitalk_number";
    private static final String KEY_DEVICE_ID = "device_unique_id";
    private static final Uri VIITALK_URI = Uri.parse("content://com.gartanix.mtalk.provider.androidId");
    /**
     * After this delay the scheduled task cancels the signal, and the blocked provider query then
     * ends with OperationCanceledException.
     */
    private static final long PROVIDER_QUERY_TIMEOUT_MS = 1500L;

    /**
     * One worker thread, so queries from repeated calls run one after another rather than
     * concurrently.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * A separate scheduler is needed because the timeout has to fire while the EXECUTOR thread is
     * blocked inside the query.
     */
    private static final ScheduledExecutorService TIMEOUT_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor();

    private ViiTalkIdManager() {}

    public interface OnIdCallback {
        void onResult(String id);
    }
    /**
     * App启动时调用：主线程立即回调“可取到的ID”，同时子线程查询Provider，查询到新值就覆盖并回调一次。
     *
     * @param onImmediate 可选：主线程立即回调（缓存ViiTalk -> 缓存DeviceId -> 生成DeviceId）
     * @param onUpdated   可选：主线程回调（仅当查询到ViiTalk且与当前结果不同）
     */
    public static void getIdOnAppStart(Context context,
                                       OnIdCallback onImmediate,
                                       OnIdCallback onUpdated) {
        // The background task captures only the application context, not the caller's context.
        final Context appCtx = context.getApplicationContext();

        // 1) 主线程立即拿可用ID（不等待）
        String immediate = getCachedViiTalkNumber(appCtx);
        // An empty string means no provider number has been saved yet. The fallback may create and
        // persist a device id on the very first call.
        if (TextUtils.isEmpty(immediate)) {
            immediate = getOrCreateDeviceId(appCtx);
        }
        final String finalImmediate = immediate;
        postMain(() -> {
            if (onImmediate != null) onImmediate.onResult(finalImmediate);
        });

        // 2) 子线程查询 Provider（快速尝试一次），成功就缓存并通知更新一次
        EXECUTOR.execute(() -> {
            String viiTalk = queryViiTalkNumberFromProvider(appCtx);
            if (!TextUtils.isEmpty(viiTalk)) {
                saveViiTalkNumber(appCtx, viiTalk);
                // 如果拿到的新值与立即回调的不同，则通知更新
                if (!viiTalk.equals(finalImmediate)) {
                    postMain(() -> {
                        if (onUpdated != null) onUpdated.onResult(viiTalk);
                    });
                }
            } else {
                Log.i(TAG, "Provider did not return ViiTalk number, keep existing id.");
            }
        });
    }

    // ----------------- 缓存 -----------------

    public static String getCachedViiTalkNumber(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // Returns "" when nothing is stored, and callers treat empty as absent.
        return sp.getString(KEY_VIITALK_NUMBER, "");
    }

    private static void saveViiTalkNumber(Context context, String number) {
        // This guard ensures that an empty result never replaces a stored number.
        if (TextUtils.isEmpty(number)) return;
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        // apply() persists asynchronously, but later reads in this process see the new value at
        // once.
        sp.edit().putString(KEY_VIITALK_NUMBER, number).apply();
    }

    // ----------------- ContentProvider 查询 -----------------

    /**
     * 快速尝试：必须在子线程调用
     */
    private static String queryViiTalkNumberFromProvider(Context context) {
        Cursor cursor = null;
        ContentProviderClient client = null;
        ScheduledFuture<?> timeoutTask = null;
        final CancellationSignal cancellationSignal = new CancellationSignal();

        try {
            ContentResolver resolver = context.getContentResolver();

            // 如果 Provider 不存在/不可用，这里返回 null
            client = resolver.acquireUnstableContentProviderClient(VIITALK_URI);
            if (client == null) {
                Log.i(TAG, "ViiTalk provider is unavailable, keep existing id.");
                return null;
            }

            // 超时取消
            timeoutTask = TIMEOUT_EXECUTOR.schedule(
                    cancellationSignal::cancel,
                    PROVIDER_QUERY_TIMEOUT_MS,
                    TimeUnit.MILLISECONDS
            );

            cursor = client.query(VIITALK_URI, null, null, null, null, cancellationSignal);
            // Only the first row is read. An empty cursor yields null.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            // The "number" column wins when it exists. If its value is empty, the method returns
            // null without trying the JSON fallback.
            int idx = cursor.getColumnIndex("number");
            if (idx >= 0) {
                String v = cursor.getString(idx);
                return TextUtils.isEmpty(v) ? null : v;
            }

            // fallback：第一列可能是 JSON
            if (cursor.getColumnCount() > 0) {
                String raw = cursor.getString(0);
                if (!TextUtils.isEmpty(raw)) {
                    String s = raw.trim();
                    // Only text that starts with a brace after trimming is parsed. A plain string
                    // in column 0, such as a bare number, yields null.
                    if (s.startsWith("{")) {
                        JSONObject json = new JSONObject(raw);
                        String v = json.optString("number", "");
                        return TextUtils.isEmpty(v) ? null : v;
                    }
                }
            }

            return null;

        } catch (OperationCanceledException e) {
            Log.w(TAG, "Query ViiTalk provider timed out, keep existing id.");
            return null;
        } catch (DeadObjectException e) {
            Log.w(TAG, "ViiTalk provider process died, keep existing id.");
            return null;
        } catch (RemoteException e) {
            Log.w(TAG, "ViiTalk provider remote call failed, keep existing id.", e);
            return null;
        } catch (SecurityException e) {
            Log.w(TAG, "No permission or provider not exported", e);
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "Query provider failed", t);
            return null;
        } finally {
            // cancel(false) removes a timeout that is still pending once the query has already
            // finished, without interrupting a timeout that is running.
            if (timeoutTask != null) timeoutTask.cancel(false);
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable t) { Log.w(TAG, "Close ViiTalk provider cursor failed", t); }
            }
            if (client != null) {
                try { client.close(); } catch (Throwable t) { Log.w(TAG, "Close ViiTalk provider client failed", t); }
            }
        }
    }

    // ----------------- DeviceId 持久化 -----------------

    public static String getOrCreateDeviceId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_DEVICE_ID, "");
        // Once an id is stored, it is returned unchanged on every later call, even if ANDROID_ID
        // changes.
        if (!TextUtils.isEmpty(id)) return id;

        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignore) {}

        final String finalId;
        if (!TextUtils.isEmpty(androidId)) {
            // The prefix records which source produced the id.
            finalId = "device_android_id_" + androidId;
        } else {
            finalId = "device_uuid_" + UUID.randomUUID().toString();
        }

        sp.edit().putString(KEY_DEVICE_ID, finalId).apply();
        return finalId;
    }

    // ----------------- Utils -----------------

    private static void postMain(Runnable r) {
        // Callbacks are queued even when this runs on the main thread, so they never run inline
        // with the caller.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
