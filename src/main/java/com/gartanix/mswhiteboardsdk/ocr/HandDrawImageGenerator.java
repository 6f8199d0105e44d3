/*
 * Turns a list of whiteboard pen strokes into an AI-generated picture and returns it through the
 * recognizer listener. addStrokeGraphics blocks overlapping runs, resolves the backend model
 * config, starts a timeout and may check a daily quota. It then renders the strokes onto a white
 * bitmap, saves that as a temp file and runs a provider strategy on a worker thread; for providers
 * other than OpenAI the source image is uploaded first. Results are copied into a persistent
 * directory, may be counted against the quota, and are then delivered. Each async callback carries
 * a request id and is dropped unless that id is still in activeRequestId, and completion, failure,
 * timeout and cancel each clear it with a compare-and-set, so only one of them ends a request.
 */
package com.gartanix.mswhiteboardsdk.ocr;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.lxj.xpopup.XPopup;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.ocr.IHandWriteRecognizer;
import com.gartanix.mswbframework.ocr.RecognizeResult;
import com.gartanix.mswhiteboardsdk.R;
import com.gartanix.mswhiteboardsdk.aiconfig.AiImageModelResolution;
import com.gartanix.mswhiteboardsdk.aiconfig.AiImageModelResolver;
import com.gartanix.mswhiteboardsdk.aiconfig.AiModelConfigSettings;
import com.gartanix.mswhiteboardsdk.api.WhiteboardRepository;
import com.gartanix.mswhiteboardsdk.dialog.AiQuotaLimitDialog;
import com.gartanix.mswhiteboardsdk.dialog.AiRegionUnavailableDialog;
import com.gartanix.mswhiteboardsdk.utils.MainThread;
import com.gartanix.mswhiteboardsdk.utils.NetworkUtils;
import com.gartanix.mswhiteboardsdk.utils.NotificationCenter;
import com.gartanix.mswhiteboardsdk.utils.Toaster;
import com.gartanix.mswhiteboardsdk.utils.ViiTalkIdManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;

/**
 * One instance runs at most one request at a time: isRunning gates entry, and activeRequestId says
 * which request id may still act.
 */
public class HandDrawImageGenerator implements IHandWriteRecognizer {

    private static final String TAG = "HandDrawImageGenerator";
    /**
     * The app code and secret are sent with every quota check, count submission and upload made
     * through WhiteboardRepository.
     */
    private static final String AI_CREATE_PIC_APP_CODE = "YOUR_APP_CODE";
    private static final String AI_CREATE_PIC_APP_SECRET = "YOUR_APP_SECRET";
    /**
     * Static and volatile, so a bypass set here applies to every instance in the process until it
     * is set back; shouldUseAiCreatePicQuotaLimit reads it on each check.
     */
    private static volatile boolean aiCreatePicQuotaLimitBypassedForCurrentLifecycle = false;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, the encoded JPEG size the quality loop in
     * compressImageIfNeeded tries to get under.
     */
    private static final long MAX_FILE_SIZE = 5 * 1024 * 1024;
    /**
     * Upper bound in pixels for the longer side of the bitmap after scaling.
     */
    private static final int MAX_IMAGE_DIMENSION = 1080;
    private static final int COMPRESS_QUALITY_BASE = 100;
    /**
     * retryCount starts at 0 and a retry runs only while it is below 2, so a request makes at most
     * three attempts. OSS upload failures and strategy failures share this one counter.
     */
    private static final int MAX_RETRY = 2;
    /**
     * 3 * 60 * 1000 = 180,000 ms, the default request timeout.
     */
    private static final long AI_TIMEOUT = 3 * 60 * 1000;
    /**
     * 5 * 60 * 1000 = 300,000 ms, used only when the provider is OpenAI and the CN network
     * workaround is enabled.
     */
    private static final long OPENAI_TIMEOUT = 5 * 60 * 1000;

    private final Context context;
    /**
     * Keeps the caller's original context so dialogs can walk it to an Activity. The field above
     * holds the application context, which is used for files, toasts, network checks and
     * repositories.
     */
    private final Context popupContext;
    /**
     * Bound to the main looper; it schedules the timeout and also posts dialogs that are requested
     * from background threads.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private IHandWriteRecognizer.OnRecognizeListener listener;

    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Ids only increase, starting at 1, so an id is never reused within one instance and 0 can
     * mean that no request is active.
     */
    private final AtomicLong requestIdGenerator = new AtomicLong(0);
    /**
     * Holds the id of the live request, or 0. Callbacks compare their own id against it, and
     * finishing paths swap it to 0.
     */
    private final AtomicLong activeRequestId = new AtomicLong(0);

    private volatile HandDrawImageProvider providerOverride;

    /**
     * These in-flight objects are kept so that cancel and the timeout can stop them;
     * resetExecutionState nulls all three.
     */
    private volatile WhiteboardRepository activeRepository;
    private volatile HandDrawImageProviderStrategy activeStrategy;
    private volatile AiImageModelResolver activeModelResolver;

    /**
     * Replaced by each startTimeout call; stopTimeout removes whichever runnable is stored here.
     */
    private Runnable timeoutRunnable;

    /**
     * Default prompt passed into each HandDrawAiTask. The worker thread reads it when it builds
     * the task, so a change also reaches retries of a request that is already running.
     */
    private String customPrompt =
            "将手绘图形转为高清风格化图片，适配安卓大屏显示，" +
                    "色彩鲜艳，细节丰富";

    /**
     * Per-instance switch. The quota is enforced only when this is true and the static lifecycle
     * bypass is false.
     */
    private volatile boolean aiCreatePicQuotaLimitEnabled = true;

    private File tempImageDir;
    private File generatedImageDir;
    /**
     * Copies generated results, whether URLs or local paths, into generatedImageDir and returns
     * the local path that the listener receives.
     */
    private AiGeneratedImageMaterializer generatedImageMaterializer;

    /**
     * popupContext must be assigned from the raw argument before getApplicationContext replaces
     * it, because dialogs need the Activity chain. Directories are created here, once per
     * instance.
     */
    public HandDrawImageGenerator(Context context) {
        this.popupContext = context;
        this.context = context.getApplicationContext();
        initTempDir();
    }

    /**
     * The static settings below delegate to HandDrawImageProviderConfig. The set* methods change
     * the runtime value, while the persist* methods pass a Context to the config's persist calls.
     */
    public static void setDefaultProvider(HandDrawImageProvider provider) {
        HandDrawImageProviderConfig.setRuntimeProvider(provider);
    }

    public static void configureAiModelRouting(String configKey,
                                               String appName,
                                               String publicKeyPem) {
        AiModelConfigSettings.configure(configKey, appName, publicKeyPem);
    }

    public static void persistDefaultProvider(Context context,
                                              HandDrawImageProvider provider) {
        HandDrawImageProviderConfig.persistProvider(context, provider);
    }

    public static HandDrawImageProvider getConfiguredProvider(Context context) {
        return HandDrawImageProviderConfig.resolve(context);
    }

    public static void setOpenAiDebugLoggingEnabled(boolean enabled) {
        HandDrawImageProviderConfig.setRuntimeOpenAiDebugLoggingEnabled(enabled);
    }

    public static void persistOpenAiDebugLoggingEnabled(Context context,
                                                        boolean enabled) {
        HandDrawImageProviderConfig.persistOpenAiDebugLoggingEnabled(context, enabled);
    }

    public static boolean isOpenAiDebugLoggingEnabled(Context context) {
        return HandDrawImageProviderConfig.isOpenAiDebugLoggingEnabled(context);
    }

    /**
     * Takes the application context from the caller, so an Activity context can be passed safely.
     */
    public static String getOpenAiDebugLogFilePath(Context context) {
        return OpenAiDebugLogger.getLogFilePath(context.getApplicationContext());
    }

    public static void setOpenAiCnNetworkWorkaroundEnabled(boolean enabled) {
        HandDrawImageProviderConfig.setRuntimeOpenAiCnNetworkWorkaroundEnabled(enabled);
    }

    public static void persistOpenAiCnNetworkWorkaroundEnabled(Context context,
                                                               boolean enabled) {
        HandDrawImageProviderConfig.persistOpenAiCnNetworkWorkaroundEnabled(context, enabled);
    }

    public static boolean isOpenAiCnNetworkWorkaroundEnabled(Context context) {
        return HandDrawImageProviderConfig.isOpenAiCnNetworkWorkaroundEnabled(context);
    }

    public static void setAiCreatePicQuotaLimitBypassedForCurrentLifecycle(boolean bypassed) {
        aiCreatePicQuotaLimitBypassedForCurrentLifecycle = bypassed;
        Log.i(TAG, "AI create pic quota limit bypassed for current lifecycle: " + bypassed);
    }

    public static boolean isAiCreatePicQuotaLimitBypassedForCurrentLifecycle() {
        return aiCreatePicQuotaLimitBypassedForCurrentLifecycle;
    }

    /**
     * Temp inputs go under the cache directory and generated results under the files directory.
     * Both paths are created only if missing, and mkdirs failure is only logged.
     */
    private void initTempDir() {
        tempImageDir = new File(context.getCacheDir(), "HandDrawTemp");
        if (!tempImageDir.exists()) {
            boolean created = tempImageDir.mkdirs();
            Log.i(TAG, "创建临时目录: " + tempImageDir.getAbsolutePath() + " 结果: " + created);
        } else {
            Log.i(TAG, "临时目录已存在: " + tempImageDir.getAbsolutePath());
        }

        generatedImageDir = new File(context.getFilesDir(), "HandDrawGenerated");
        if (!generatedImageDir.exists()) {
            boolean created = generatedImageDir.mkdirs();
            Log.i(TAG, "创建结果目录: " + generatedImageDir.getAbsolutePath() + " 结果: " + created);
        } else {
            Log.i(TAG, "结果目录已存在: " + generatedImageDir.getAbsolutePath());
        }

        // Built after generatedImageDir exists; materializeGeneratedImage throws if this is still
        // null.
        generatedImageMaterializer = new AiGeneratedImageMaterializer(context, generatedImageDir);

        // 初始化时关闭持久化的 OpenAI 调试日志开关。
        persistOpenAiDebugLoggingEnabled(context, false);
    }

    public boolean isRunning() {
        return isRunning.get();
    }

    /**
     * Null or blank prompts are ignored and the previous prompt is kept; accepted prompts are
     * stored trimmed.
     */
    public void setCustomPrompt(String prompt) {
        if (prompt == null || prompt.trim().isEmpty()) {
            return;
        }
        this.customPrompt = prompt.trim();
    }

    public void setProvider(HandDrawImageProvider provider) {
        this.providerOverride = provider;
    }

    /**
     * Returns the instance override if one is set, otherwise the configured provider. A running
     * request uses the provider from the resolved model config instead.
     */
    public HandDrawImageProvider getProvider() {
        if (providerOverride != null) {
            return providerOverride;
        }
        return HandDrawImageProviderConfig.resolve(context);
    }

    public void clearProviderOverride() {
        providerOverride = null;
    }

    /**
     * The argument is ignored; only a warning is logged.
     */
    public void setQwenImageModelName(String modelName) {
        // 已废弃：生图模型由后台配置决定，此处仅打印警告。
        Log.w(TAG, "setQwenImageModelName 已废弃，生图模型由后台配置决定");
    }

    public void setAiCreatePicQuotaLimitEnabled(boolean enabled) {
        this.aiCreatePicQuotaLimitEnabled = enabled;
    }

    @Override
    public void setRecognizeListener(OnRecognizeListener listener) {
        this.listener = listener;
    }

    @Override
    public void addStrokeGraphics(List<MSGraphic> graphics) {
        // The network check comes before the isRunning gate, so when offline nothing changes
        // state, the HUD is not shown and the listener is not called.
        if (!NetworkUtils.INSTANCE.isNetworkAvailable(context)) {
            Toaster.showToast(context, context.getString(R.string.network_error_01));
            return;
        }

        // compareAndSet makes the gate atomic. A second call while a request runs returns silently
        // with no listener callback.
        if (!isRunning.compareAndSet(false, true)) {
            Log.i(TAG, "已有 AI 任务在运行中");
            return;
        }

        long requestId = beginRequest();

        // 每次请求使用独立的 repository。
        WhiteboardRepository requestRepository = new WhiteboardRepository();
        // Stored before any async step so that cancel can call cancelRequest on this specific
        // repository.
        activeRepository = requestRepository;

        // The HUD is shown before input validation; every failure path below goes through
        // failRequest, whose resetExecutionState posts AI_HUD_HIDE.
        NotificationCenter.INSTANCE.post("AI_HUD_SHOW", null);

        if (graphics == null || graphics.isEmpty()) {
            failRequest(requestId, new IllegalArgumentException("笔迹列表为空"));
            return;
        }

        // RectF.isEmpty is true when left >= right or top >= bottom, which is checked here after
        // the padding has been added.
        RectF totalBounds = calculateTotalBounds(graphics);
        if (totalBounds.isEmpty()) {
            failRequest(requestId, new IllegalArgumentException("笔迹包围矩形无效"));
            return;
        }

        resolveImageModelThenPrepareTask(requestId, graphics, totalBounds, requestRepository);
    }

    /**
     * 解析后台下发的生图模型配置，成功后启动超时计时，再进入额度检查或图片准备。
     */
    private void resolveImageModelThenPrepareTask(long requestId,
                                                  List<MSGraphic> graphics,
                                                  RectF totalBounds,
                                                  WhiteboardRepository requestRepository) {
        // A fresh resolver is created per request and published so that cancel or the timeout can
        // cancel it.
        AiImageModelResolver modelResolver = new AiImageModelResolver(context);
        activeModelResolver = modelResolver;
        modelResolver.resolve(result -> {
            // Drops the result if the request was cancelled or superseded while the config was
            // resolving.
            if (!isRequestActive(requestId)) {
                Log.i(TAG, "请求已失效，忽略模型配置回调 requestId=" + requestId);
                return;
            }

            // Clears the field only if it still points at this resolver, so a resolver that
            // belongs to a newer request is left alone.
            if (activeModelResolver == modelResolver) {
                activeModelResolver = null;
            }

            // An unsupported region ends the request with a dialog and no toast. The listener's
            // error callback is not invoked on this path.
            if (result.getStatus() == AiImageModelResolution.Status.UNSUPPORTED_REGION) {
                finishRegionUnavailable(requestId);
                return;
            }

            // Any status other than SUPPORTED or UNSUPPORTED_REGION fails the request, using the
            // resolver's error or a generic IllegalStateException.
            if (result.getStatus() != AiImageModelResolution.Status.SUPPORTED) {
                Exception error = result.getError();
                failRequest(requestId, error != null ? error : new IllegalStateException("AI model config failed"));
                return;
            }

            HandDrawImageRuntimeConfig runtimeConfig = new HandDrawImageRuntimeConfig(
                    result.getProvider(),
                    result.getRegion(),
                    result.getUrl(),
                    result.getModel(),
                    result.getApiKey(),
                    result.getExpiresAt());
            Log.i(TAG, "AI模型配置已锁定, provider=" + runtimeConfig.getProvider().getStoredValue()
                    + ", region=" + runtimeConfig.getRegion());

            // The timeout starts only here, so time spent resolving the model config does not
            // count toward it.
            startTimeout(requestId, runtimeConfig);

            // With quota enforcement on, image preparation waits for the overload check; otherwise
            // it runs right away in this callback.
            if (shouldUseAiCreatePicQuotaLimit()) {
                checkAiCreatePicQuotaThenPrepareTask(
                        requestId,
                        graphics,
                        totalBounds,
                        requestRepository,
                        runtimeConfig);
            } else {
                Log.i(TAG, "AI生图限流已绕过，直接准备图片 requestId=" + requestId);
                prepareTaskAndRun(requestId, graphics, totalBounds, requestRepository, runtimeConfig);
            }
        });
    }

    private void prepareTaskAndRun(long requestId,
                                   List<MSGraphic> graphics,
                                   RectF totalBounds,
                                   WhiteboardRepository requestRepository,
                                   HandDrawImageRuntimeConfig runtimeConfig) {
        // Re-checked because this method can run from the quota callback, after a cancel or
        // timeout.
        if (!isRequestActive(requestId)) {
            Log.i(TAG, "请求已失效，忽略AI生图图片准备 requestId=" + requestId);
            return;
        }

        Bitmap drawBitmap = generateDrawBitmap(graphics, totalBounds);
        if (drawBitmap == null || drawBitmap.isRecycled()) {
            failRequest(requestId, new RuntimeException("生成笔迹Bitmap失败"));
            return;
        }

        // The size of the unscaled render is passed on as the target size. For example, a
        // 2160x1000 render is sent at 1080x500 but still reports a 2160x1000 target.
        int width = drawBitmap.getWidth();
        int height = drawBitmap.getHeight();

        // Returns either a new scaled bitmap or the very same drawBitmap object when no scaling is
        // needed.
        Bitmap compressedBitmap = compressImageIfNeeded(drawBitmap);
        if (compressedBitmap == null) {
            failRequest(requestId, new RuntimeException("图片压缩失败"));
            return;
        }

        File tempFile = saveCompressedBitmapToFile(compressedBitmap);
        if (tempFile == null) {
            failRequest(requestId, new RuntimeException("保存临时图片文件失败"));
            return;
        }

        // Recycling waits until the file is written because compressedBitmap may be drawBitmap
        // itself. Recycling earlier would make saveCompressedBitmapToFile reject it as recycled.
        drawBitmap.recycle();
        // The first attempt starts with retryCount 0.
        runAiTask(
                requestId,
                tempFile,
                graphics,
                totalBounds,
                width,
                height,
                0,
                requestRepository,
                runtimeConfig);
    }

    /**
     * 生图前先查询每日额度，达到上限时弹窗提示并终止请求。
     */
    private void checkAiCreatePicQuotaThenPrepareTask(long requestId,
                                                      List<MSGraphic> sourceGraphics,
                                                      RectF totalBounds,
                                                      WhiteboardRepository requestRepository,
                                                      HandDrawImageRuntimeConfig runtimeConfig) {
        // The device id prefers the cached number, as getAiCreatePicDeviceId shows; the reply
        // arrives in the callback below.
        requestRepository.checkAICreatePicOverload(
                getAiCreatePicDeviceId(),
                AI_CREATE_PIC_APP_CODE,
                AI_CREATE_PIC_APP_SECRET,
                (limitInfo, error) -> {
                    if (!isRequestActive(requestId)) {
                        Log.i(TAG, "请求已失效，忽略AI生图限流回调 requestId=" + requestId);
                        return Unit.INSTANCE;
                    }

                    // A null limitInfo means the query failed. The error text is wrapped in a
                    // RuntimeException, and the user gets the generic failure toast.
                    if (limitInfo == null) {
                        Log.e(TAG, "AI生图限流查询失败: " + error);
                        failRequest(requestId, new RuntimeException(error));
                        return Unit.INSTANCE;
                    }

                    // At the daily limit a dialog replaces the toast, so showUserMessage is false;
                    // the listener still receives onRecognizeError.
                    if (limitInfo.isOverload()) {
                        Log.i(TAG, "AI生图功能超出每日限额: " + limitInfo);
                        showAiQuotaLimitDialog();
                        failRequest(
                                requestId,
                                new RuntimeException("AI create pic daily limit exceeded"),
                                false);
                        return Unit.INSTANCE;
                    }

                    prepareTaskAndRun(
                            requestId,
                            sourceGraphics,
                            totalBounds,
                            requestRepository,
                            runtimeConfig);
                    return Unit.INSTANCE;
                });
    }

    /**
     * Falls back to a toast when no live Activity can be found or the popup throws. Either way the
     * UI work happens on the main thread.
     */
    private void showAiQuotaLimitDialog() {
        Runnable showDialogRunnable = () -> {
            Activity activity = findActivity(popupContext);
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                Toaster.showToast(context, context.getString(R.string.aigc_generator_daily_limit_exceeded));
                return;
            }

            try {
                new XPopup.Builder(activity)
                        .asCustom(new AiQuotaLimitDialog(activity))
                        .show();
            } catch (Exception e) {
                Log.e(TAG, "show AI quota limit dialog failed", e);
                Toaster.showToast(context, context.getString(R.string.aigc_generator_daily_limit_exceeded));
            }
        };

        // Runs inline when already on the main thread; otherwise it posts to the main-looper
        // handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showDialogRunnable.run();
        } else {
            timeoutHandler.post(showDialogRunnable);
        }
    }

    /**
     * The compare-and-set comes first, so a concurrent timeout or cancel that already ended this
     * request stops this path from resetting state a second time.
     */
    private void finishRegionUnavailable(long requestId) {
        if (!deactivateRequest(requestId)) {
            return;
        }

        stopTimeout();
        resetExecutionState();
        showAiRegionUnavailableDialog();
    }

    private void showAiRegionUnavailableDialog() {
        Runnable showDialogRunnable = () -> {
            Activity activity = findActivity(popupContext);
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                Toaster.showToast(context, context.getString(R.string.aigc_region_unavailable_message));
                return;
            }

            try {
                new XPopup.Builder(activity)
                        .asCustom(new AiRegionUnavailableDialog(activity))
                        .show();
            } catch (Exception e) {
                Log.e(TAG, "show AI region unavailable dialog failed", e);
                Toaster.showToast(context, context.getString(R.string.aigc_region_unavailable_message));
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            showDialogRunnable.run();
        } else {
            timeoutHandler.post(showDialogRunnable);
        }
    }

    /**
     * Unwraps ContextWrapper layers until it finds an Activity. It returns null once a base
     * context is not a wrapper, for example the application context.
     */
    private Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            current = ((ContextWrapper) current).getBaseContext();
        }
        return null;
    }

    /**
     * Unions the bounds of available traces and then pads them. For example, (100,50,300,200) and
     * (250,180,400,260) union to (100,50,400,260) and pad to (80,30,420,280).
     */
    private RectF calculateTotalBounds(List<MSGraphic> graphics) {
        RectF totalBounds = new RectF();
        boolean first = true;

        for (MSGraphic graphic : graphics) {
            // Only available MSGraphicTrace items count; other graphics and traces with a null
            // bound are skipped.
            if (!(graphic instanceof MSGraphicTrace) || !graphic.isAvailable()) {
                continue;
            }

            RectF bound = ((MSGraphicTrace) graphic).getBound();
            if (bound == null) {
                continue;
            }

            if (first) {
                totalBounds.set(bound);
                first = false;
            } else {
                totalBounds.union(bound);
            }
        }

        // Left and top are clamped at 0, so a trace starting at x=10 gets only 10 px of padding on
        // that side; right and bottom always get the full 20.
        float padding = 20f;
        totalBounds.left = Math.max(0, totalBounds.left - padding);
        totalBounds.top = Math.max(0, totalBounds.top - padding);
        totalBounds.right = totalBounds.right + padding;
        totalBounds.bottom = totalBounds.bottom + padding;

        return totalBounds;
    }

    /**
     * Returns null when the rounded size is zero or negative, which prepareTaskAndRun treats as a
     * failure.
     */
    private Bitmap generateDrawBitmap(List<MSGraphic> graphics, RectF totalBounds) {
        // Rounded up so that fractional bounds are not clipped; width 340.2 becomes 341.
        int bitmapWidth = (int) Math.ceil(totalBounds.width());
        int bitmapHeight = (int) Math.ceil(totalBounds.height());
        if (bitmapWidth <= 0 || bitmapHeight <= 0) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // Shifts canvas coordinates so that the bounds' top-left corner lands at bitmap pixel
        // (0,0).
        canvas.translate(-totalBounds.left, -totalBounds.top);

        // One shared black, round-capped, anti-aliased stroke paint is handed to every available
        // trace's snapShotWithCustomPaint.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);

        for (MSGraphic graphic : graphics) {
            if (graphic instanceof MSGraphicTrace && graphic.isAvailable()) {
                ((MSGraphicTrace) graphic).snapShotWithCustomPaint(canvas, paint);
            }
        }

        return bitmap;
    }

    private Bitmap compressImageIfNeeded(Bitmap originalBitmap) {
        try {
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();

            // The scale is capped at 1, so images are only shrunk. For example, 2160x1080 gives
            // 1080/2160 = 0.5 and becomes 1080x540, while 800x600 gives min(1, 1.35) = 1 and is
            // left as is.
            float scale = Math.min(1f, MAX_IMAGE_DIMENSION / (float) Math.max(width, height));
            Bitmap scaledBitmap = originalBitmap;

            if (scale < 1f) {
                scaledBitmap = Bitmap.createScaledBitmap(
                        originalBitmap,
                        (int) (width * scale),
                        (int) (height * scale),
                        true
                );
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = COMPRESS_QUALITY_BASE;

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] imageBytes = baos.toByteArray();

            // Lowers JPEG quality in steps of 10, from 100 down to no less than 10, for as long as
            // the encoded bytes exceed MAX_FILE_SIZE.
            while (imageBytes.length > MAX_FILE_SIZE && quality > 10) {
                baos.reset();
                quality -= 10;
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                imageBytes = baos.toByteArray();
            }

            baos.close();
            return scaledBitmap;
        } catch (Exception e) {
            Log.e(TAG, "compressImageIfNeeded failed", e);
            return null;
        }
    }

    private File saveCompressedBitmapToFile(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            Log.e(TAG, "Bitmap 为 null 或已回收");
            return null;
        }

        try {
            // Recreates the directory in case the cache was cleared after construction.
            if (!tempImageDir.exists()) {
                boolean created = tempImageDir.mkdirs();
                Log.i(TAG, "再次创建临时目录: " + tempImageDir.getAbsolutePath() + " 结果: " + created);
            }

            // The file name uses the current time in milliseconds; every run writes a new file
            // into the temp directory.
            String fileName = "hand_draw_" + System.currentTimeMillis() + ".png";
            File tempFile = new File(tempImageDir, fileName);

            FileOutputStream fos = new FileOutputStream(tempFile);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();

            Log.i(TAG, "保存临时文件成功: " + tempFile.getAbsolutePath() + " 压缩结果: " + compressed);
            // Returns null when Bitmap.compress reports false, even though a file may already
            // exist on disk.
            return compressed ? tempFile : null;
        } catch (Exception e) {
            Log.e(TAG, "保存临时图片文件失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Increments the generator and publishes the new id as the active one; an older request's
     * callbacks then fail isRequestActive.
     */
    private long beginRequest() {
        long requestId = requestIdGenerator.incrementAndGet();
        activeRequestId.set(requestId);
        return requestId;
    }

    private boolean isRequestActive(long requestId) {
        return activeRequestId.get() == requestId;
    }

    /**
     * Swaps the id to 0 only if it still matches, so exactly one finishing path wins and the rest
     * see false.
     */
    private boolean deactivateRequest(long requestId) {
        return activeRequestId.compareAndSet(requestId, 0);
    }

    /**
     * Does not touch activeRequestId; each caller clears it first. This also reopens the isRunning
     * gate and hides the HUD.
     */
    private void resetExecutionState() {
        isRunning.set(false);

        aiWorkerThread = null;
        activeRepository = null;
        activeStrategy = null;
        activeModelResolver = null;

        NotificationCenter.INSTANCE.post("AI_HUD_HIDE", null);
    }

    /**
     * The arguments are snapshots taken before resetExecutionState nulls the fields. Exceptions
     * are only logged, so the caller goes on to reset state and notify.
     */
    private void cancelExecutionResources(Thread workerThread,
                                          WhiteboardRepository repository,
                                          HandDrawImageProviderStrategy strategy,
                                          AiImageModelResolver modelResolver) {
        try {
            // Extra debug logging happens only when the active strategy is the OpenAI one.
            if (strategy instanceof OpenAiHandDrawImageStrategy) {
                OpenAiDebugLogger.log(context, "cancelExecutionResources"
                        + ", workerThread=" + (workerThread == null ? "null" : workerThread.getName())
                        + ", workerInterrupted=" + (workerThread != null && workerThread.isInterrupted())
                        + ", repository=" + (repository == null ? "null" : repository.getClass().getSimpleName())
                        + ", strategy=" + (strategy == null ? "null" : strategy.getClass().getSimpleName()));
            }

            // Interrupting only signals the worker thread; it stops early only if the strategy's
            // blocking work responds to interruption.
            if (workerThread != null) {
                workerThread.interrupt();
                Log.i(TAG, "aiWorkerThread interrupted");
                if (strategy instanceof OpenAiHandDrawImageStrategy) {
                    OpenAiDebugLogger.log(context, "worker thread interrupted"
                            + ", workerThread=" + workerThread.getName()
                            + ", workerInterruptedAfter=" + workerThread.isInterrupted());
                }
            }

            if (repository != null) {
                repository.cancelRequest();
                Log.i(TAG, "WhiteboardRepository cancelRequest called");
            }

            if (strategy != null) {
                strategy.cancel();
                Log.i(TAG, "HandDrawImageProviderStrategy cancel called");
            }

            if (modelResolver != null) {
                modelResolver.cancel();
                Log.i(TAG, "AiImageModelResolver cancel called");
            }
        } catch (Exception e) {
            Log.e(TAG, "cancel execution exception", e);
        }
    }

    private void failRequest(long requestId, Exception e) {
        failRequest(requestId, e, true);
    }

    /**
     * Ignored if the request already ended. Otherwise it stops the timer, resets state and then
     * reports the error on the main thread.
     */
    private void failRequest(long requestId, Exception e, boolean showUserMessage) {
        if (!deactivateRequest(requestId)) {
            Log.i(TAG, "请求已失效，忽略失败回调 requestId=" + requestId);
            return;
        }

        stopTimeout();

        resetExecutionState();

        notifyError(e, showUserMessage);
    }

    private void startTimeout(long requestId, HandDrawImageRuntimeConfig runtimeConfig) {
        // The longer OpenAI timeout needs both the OpenAI provider and the workaround setting,
        // which is read at the moment the timer starts.
        final boolean useOpenAiWorkaround =
                runtimeConfig.getProvider() == HandDrawImageProvider.OPENAI
                        && HandDrawImageProviderConfig.isOpenAiCnNetworkWorkaroundEnabled(context);

        final long timeoutMs = useOpenAiWorkaround ? OPENAI_TIMEOUT : AI_TIMEOUT;

        timeoutRunnable = () -> {
            // The timeout deactivates first, so a result that arrives later is dropped by its own
            // deactivate or isRequestActive check.
            if (!deactivateRequest(requestId)) {
                return;
            }

            Log.e(TAG, "AI task timeout, requestId=" + requestId);
            if (activeStrategy instanceof OpenAiHandDrawImageStrategy) {
                OpenAiDebugLogger.log(context, "generator timeout"
                        + ", requestId=" + requestId
                        + ", timeoutMs=" + timeoutMs);
            }

            // Snapshots are taken before resetExecutionState clears the fields, so the right
            // objects are cancelled.
            Thread workerThread = aiWorkerThread;
            WhiteboardRepository repository = activeRepository;
            HandDrawImageProviderStrategy strategy = this.activeStrategy;
            AiImageModelResolver modelResolver = this.activeModelResolver;

            stopTimeout();

            cancelExecutionResources(workerThread, repository, strategy, modelResolver);

            resetExecutionState();

            notifyError(new RuntimeException("AI timeout"), true);
        };

        timeoutHandler.postDelayed(timeoutRunnable, timeoutMs);
    }

    private void stopTimeout() {
        if (timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
    }

    /**
     * getAndSet(0) invalidates the live request at once, so any pending callback sees it as
     * inactive. The listener receives no callback for a cancel.
     */
    public void cancel() {
        long cancelledRequestId = activeRequestId.getAndSet(0);

        // With no active id and no running flag there is nothing to stop, but the HUD is still
        // hidden in case it is showing.
        if (cancelledRequestId == 0 && !isRunning.get()) {
            NotificationCenter.INSTANCE.post("AI_HUD_HIDE", null);
            return;
        }

        Log.i(TAG, "cancel called, requestId=" + cancelledRequestId);
        if (activeStrategy instanceof OpenAiHandDrawImageStrategy) {
            OpenAiDebugLogger.log(context, "generator cancel called"
                    + ", requestId=" + cancelledRequestId);
        }

        Thread workerThread = aiWorkerThread;
        WhiteboardRepository repository = activeRepository;
        HandDrawImageProviderStrategy strategy = this.activeStrategy;
        AiImageModelResolver modelResolver = this.activeModelResolver;

        stopTimeout();

        cancelExecutionResources(workerThread, repository, strategy, modelResolver);

        resetExecutionState();

        Log.i(TAG, "AI task cancelled fully");
    }

    @Override
    public void cancelRecognition() {
        cancel();
    }

    /**
     * retryCount is passed along on every attempt. Only paths other than OpenAI upload the source
     * image, and each retry repeats that upload.
     */
    private void runAiTask(long requestId,
                           File tempFile,
                           List<MSGraphic> sourceGraphics,
                           RectF totalBounds,
                           int targetWidth,
                           int targetHeight,
                           int retryCount,
                           WhiteboardRepository requestRepository,
                           HandDrawImageRuntimeConfig runtimeConfig) {
        HandDrawImageProvider provider = runtimeConfig.getProvider();

        // OpenAI reads the local temp file directly, so ossUrl is null in its task.
        if (provider == HandDrawImageProvider.OPENAI) {
            Log.i(TAG, "OpenAI 链路跳过源图 OSS 上传，直接使用本地文件");
            runProviderStrategy(
                    requestId,
                    provider,
                    tempFile,
                    null,
                    sourceGraphics,
                    totalBounds,
                    targetWidth,
                    targetHeight,
                    retryCount,
                    requestRepository,
                    runtimeConfig
            );
            return;
        }

        Log.i(TAG, "开始上传OSS: " + tempFile.getAbsolutePath());

        requestRepository.uploadWhiteboardPic(tempFile, AI_CREATE_PIC_APP_CODE, AI_CREATE_PIC_APP_SECRET, (result, error) -> {
            if (!isRequestActive(requestId)) {
                Log.i(TAG, "请求已失效，忽略OSS回调 requestId=" + requestId);
                return Unit.INSTANCE;
            }

            if (result == null) {
                Log.e(TAG, "OSS上传失败: " + error);
                // A failed upload retries through runAiTask with retryCount + 1. For example,
                // failures at 0 and 1 retry, and a failure at 2 fails the request.
                if (retryCount < MAX_RETRY) {
                    Log.i(TAG, "OSS上传重试: " + (retryCount + 1));
                    runAiTask(
                            requestId,
                            tempFile,
                            sourceGraphics,
                            totalBounds,
                            targetWidth,
                            targetHeight,
                            retryCount + 1,
                            requestRepository,
                            runtimeConfig);
                    return Unit.INSTANCE;
                }
                failRequest(requestId, new RuntimeException(error));
                return Unit.INSTANCE;
            }

            // The uploaded source URL is passed into the task along with the local path.
            String ossUrl = result.getUrl();
            Log.i(TAG, "OSS上传成功: " + ossUrl);

            runProviderStrategy(
                    requestId,
                    provider,
                    tempFile,
                    ossUrl,
                    sourceGraphics,
                    totalBounds,
                    targetWidth,
                    targetHeight,
                    retryCount,
                    requestRepository,
                    runtimeConfig);

            return Unit.INSTANCE;
        });
    }

    /**
     * Volatile because cancel and the timeout read it from other threads to interrupt the current
     * worker.
     */
    private volatile Thread aiWorkerThread;

    /**
     * Each attempt gets a new strategy instance and a new worker thread. The blocking
     * generateImage call runs off the caller's thread.
     */
    private void runProviderStrategy(long requestId,
                                     HandDrawImageProvider provider,
                                     File tempFile,
                                     String ossUrl,
                                     List<MSGraphic> sourceGraphics,
                                     RectF totalBounds,
                                     int targetWidth,
                                     int targetHeight,
                                     int retryCount,
                                     WhiteboardRepository requestRepository,
                                     HandDrawImageRuntimeConfig runtimeConfig) {
        // 每次执行都创建新的 provider 策略实例。
        HandDrawImageProviderStrategy providerStrategy =
                HandDrawImageProviderFactory.create(runtimeConfig, context);
        // Published before the thread starts so that a cancel during generation can call
        // strategy.cancel.
        activeStrategy = providerStrategy;

        Log.i(TAG, "开始AI生图, provider=" + provider.getStoredValue());

        aiWorkerThread = new Thread(() -> {
            try {
                // Returns quietly if the request ended before the thread got to run.
                if (!isRequestActive(requestId)) {
                    return;
                }

                HandDrawAiTask task = new HandDrawAiTask(
                        ossUrl,
                        tempFile.getAbsolutePath(),
                        customPrompt,
                        targetWidth,
                        targetHeight,
                        generatedImageDir.getAbsolutePath()
                );

                // Blocks until the provider returns a URL or a local file path, or until it
                // throws.
                String generatedUrl = providerStrategy.generateImage(task);

                // A result that arrives after a cancel or timeout is discarded without any
                // callback.
                if (!isRequestActive(requestId)) {
                    return;
                }

                if (generatedUrl == null || generatedUrl.trim().isEmpty()) {
                    throw new RuntimeException("生成图片URL为空");
                }

                Log.i(TAG, "AI生成结果: " + generatedUrl);

                // OpenAI results go through the upload path below; other providers finish right
                // here.
                if (provider == HandDrawImageProvider.OPENAI) {
                    uploadGeneratedResultAndComplete(
                            requestId,
                            generatedUrl,
                            sourceGraphics,
                            totalBounds,
                            requestRepository);
                    return;
                }

                // 将生成结果物化到 SDK 的持久目录。
                String localImagePath = materializeGeneratedImage(generatedUrl);
                // Glide warms its cache in the background; a preload failure is only logged and
                // does not affect the result.
                preloadImageWithGlide(localImagePath);

                RecognizeResult recognizeResult = new RecognizeResult(
                        localImagePath,
                        1.0f,
                        1L,
                        sourceGraphics,
                        totalBounds
                );

                // Called on the worker thread; the listener may be invoked from this thread when
                // the quota is bypassed.
                submitAiCreatePicCountAndComplete(requestId, recognizeResult, requestRepository);
            } catch (Exception e) {
                Log.e(TAG, "AI任务异常", e);

                // Retries only while the request is still active and under MAX_RETRY, and it
                // restarts from runAiTask with a new strategy and thread.
                if (retryCount < MAX_RETRY && isRequestActive(requestId)) {
                    Log.i(TAG, "AI任务重试: " + (retryCount + 1));
                    runAiTask(
                            requestId,
                            tempFile,
                            sourceGraphics,
                            totalBounds,
                            targetWidth,
                            targetHeight,
                            retryCount + 1,
                            requestRepository,
                            runtimeConfig);
                } else {
                    failRequest(requestId, e);
                }
            }
        });
        aiWorkerThread.start();
    }

    /**
     * Runs on the worker thread. An http or https result finishes without a further upload, while
     * a local path is materialized and then uploaded.
     */
    private void uploadGeneratedResultAndComplete(long requestId,
                                                  String generatedResult,
                                                  List<MSGraphic> sourceGraphics,
                                                  RectF totalBounds,
                                                  WhiteboardRepository requestRepository) {
        if (generatedResult.startsWith("http://") || generatedResult.startsWith("https://")) {
            try {
                // 在线结果同样物化到 SDK 的持久目录。
                String localImagePath = materializeGeneratedImage(generatedResult);
                preloadImageWithGlide(localImagePath);

                RecognizeResult recognizeResult = new RecognizeResult(
                        localImagePath,
                        1.0f,
                        1L,
                        sourceGraphics,
                        totalBounds
                );

                submitAiCreatePicCountAndComplete(requestId, recognizeResult, requestRepository);
            } catch (Exception e) {
                failRequest(requestId, e);
            }
            return;
        }

        File generatedFile = new File(generatedResult);
        if (!generatedFile.exists()) {
            // Thrown to the caller, so runProviderStrategy's catch handles it, including a retry
            // if any are left.
            throw new IllegalStateException("生成结果文件不存在: " + generatedResult);
        }

        String localImagePath;
        // The path is materialized before the upload starts, so the listener gets the persistent
        // copy rather than the provider's file.
        try {
            // 上传前先把结果物化到 SDK 的持久目录。
            localImagePath = materializeGeneratedImage(generatedResult);
        } catch (Exception e) {
            failRequest(requestId, e);
            return;
        }

        // This uploads the original provider file, not the materialized copy.
        requestRepository.uploadWhiteboardPic(generatedFile, AI_CREATE_PIC_APP_CODE, AI_CREATE_PIC_APP_SECRET, (result, error) -> {
            if (!isRequestActive(requestId)) {
                Log.i(TAG, "请求已失效，忽略AI结果上传回调 requestId=" + requestId);
                return Unit.INSTANCE;
            }

            // A missing result, a null URL or a blank URL fails the request; a null error becomes
            // an empty string in the message.
            if (result == null || result.getUrl() == null || result.getUrl().trim().isEmpty()) {
                failRequest(requestId, new RuntimeException("AI结果上传失败: " + (error == null ? "" : error)));
                return Unit.INSTANCE;
            }

            // The uploaded URL is only logged; the listener still receives localImagePath.
            String finalUrl = result.getUrl();
            Log.i(TAG, "AI结果上传成功: " + finalUrl);

            preloadImageWithGlide(localImagePath);

            RecognizeResult recognizeResult = new RecognizeResult(
                    localImagePath,
                    1.0f,
                    1L,
                    sourceGraphics,
                    totalBounds
            );

            submitAiCreatePicCountAndComplete(requestId, recognizeResult, requestRepository);
            return Unit.INSTANCE;
        });
    }

    /**
     * Throws if construction did not set up the materializer; callers either wrap the call in
     * try/catch or let the worker catch it.
     */
    private String materializeGeneratedImage(String source) throws Exception {
        if (generatedImageMaterializer == null) {
            throw new IllegalStateException("AI image materializer is not initialized");
        }

        return generatedImageMaterializer.materialize(source);
    }

    /**
     * Counting is a last step that never blocks delivery. Without quota enforcement the result is
     * delivered at once; otherwise it is delivered after the count call returns.
     */
    private void submitAiCreatePicCountAndComplete(long requestId,
                                                   RecognizeResult recognizeResult,
                                                   WhiteboardRepository requestRepository) {
        if (!shouldUseAiCreatePicQuotaLimit()) {
            Log.i(TAG, "AI生图限流已绕过，跳过成功计数 requestId=" + requestId);
            completeRecognizeResult(requestId, recognizeResult);
            return;
        }

        requestRepository.addAICreatePicCount(
                getAiCreatePicDeviceId(),
                AI_CREATE_PIC_APP_CODE,
                AI_CREATE_PIC_APP_SECRET,
                (countInfo, error) -> {
                    if (!isRequestActive(requestId)) {
                        Log.i(TAG, "请求已失效，忽略AI生图计数回调 requestId=" + requestId);
                        return Unit.INSTANCE;
                    }

                    // A failed count is only logged, and the result is still delivered.
                    if (countInfo == null) {
                        Log.e(TAG, "AI生图成功计数提交失败: " + error);
                    } else {
                        Log.i(TAG, "AI生图成功计数提交成功: " + countInfo);
                    }

                    // Deactivates only after the count finishes, so a cancel during the count call
                    // drops the result.
                    if (!deactivateRequest(requestId)) {
                        Log.i(TAG, "请求已失效，丢弃生图结果 requestId=" + requestId);
                        return Unit.INSTANCE;
                    }

                    completeRecognizeResult(recognizeResult);
                    return Unit.INSTANCE;
                });
    }

    private boolean shouldUseAiCreatePicQuotaLimit() {
        return aiCreatePicQuotaLimitEnabled && !aiCreatePicQuotaLimitBypassedForCurrentLifecycle;
    }

    /**
     * Use this overload when the request id has not yet been cleared; the one below assumes the
     * caller already won deactivateRequest.
     */
    private void completeRecognizeResult(long requestId, RecognizeResult recognizeResult) {
        if (!deactivateRequest(requestId)) {
            Log.i(TAG, "请求已失效，丢弃生图结果 requestId=" + requestId);
            return;
        }

        completeRecognizeResult(recognizeResult);
    }

    /**
     * Stops the timer and resets state before calling the listener, so the listener may start a
     * new request right away. The call is made directly on the current thread.
     */
    private void completeRecognizeResult(RecognizeResult recognizeResult) {
        stopTimeout();
        resetExecutionState();

        // A local copy keeps a concurrent release from nulling the listener between the check and
        // the call.
        IHandWriteRecognizer.OnRecognizeListener listener = this.listener;
        if (listener != null) {
            listener.onRecognizeResult(recognizeResult);
        }
    }

    /**
     * Prefers the cached number and falls back to the id that ViiTalkIdManager gets or creates
     * when the cached number is null or empty.
     */
    private String getAiCreatePicDeviceId() {
        String viiTalkNumber = ViiTalkIdManager.getCachedViiTalkNumber(context);
        if (!TextUtils.isEmpty(viiTalkNumber)) {
            return viiTalkNumber;
        }

        return ViiTalkIdManager.getOrCreateDeviceId(context);
    }

    private void preloadImageWithGlide(String url) {
        MainThread.INSTANCE.runOnAsync(() -> {
            try {
                FutureTarget<File> future = Glide.with(context.getApplicationContext())
                        .downloadOnly()
                        .load(url)
                        .submit();

                // future.get blocks, which is why the whole download runs inside runOnAsync.
                File file = future.get();
                Log.i(TAG, "Glide缓存文件: " + file.getAbsolutePath());
            } catch (Exception e) {
                Log.e(TAG, "Glide下载失败", e);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Always posted to the main thread, because toasts and listener UI work need it.
     * showUserMessage is false only for the quota-limit case.
     */
    private void notifyError(Exception e, boolean showUserMessage) {
        MainThread.INSTANCE.runOnMainThread(() -> {
            if (showUserMessage) {
                Toaster.showToast(context, context.getString(R.string.aigc_generator_failed_retry));
            }

            IHandWriteRecognizer.OnRecognizeListener listener = this.listener;
            if (listener != null) {
                listener.onRecognizeError(e);
            }

            return null;
        });
    }

    /**
     * Cancels any request, drops the listener and deletes the temp inputs in the background; files
     * in generatedImageDir are left in place.
     */
    public void release() {
        cancel();

        listener = null;

        if (tempImageDir != null && tempImageDir.exists()) {
            // listFiles can return null on an I/O error; the array is captured now, so files
            // created after this call are not deleted.
            File[] files = tempImageDir.listFiles();
            if (files != null) {
                MainThread.INSTANCE.runOnAsync(() -> {
                    for (File f : files) {
                        f.delete();
                    }
                    Log.i(TAG, "临时缓存文件已删除");
                    return null;
                });
            }
        }
    }
}
