/*
 * Generates an image from a hand drawing through a remote image generation API and returns the
 * path of a local JPEG copy. generateImage derives a request size from the drawing's bounds,
 * builds the request from the runtime config and the task, and runs the Retrofit call
 * synchronously on the calling thread. HTTP errors, empty bodies, reported errors and missing URLs
 * become IllegalStateException. The returned image URL is loaded as a bitmap through Glide, shrunk
 * to fit a render bound and saved as JPEG. activeCall is volatile so cancel, called from another
 * thread, can abort the call in flight.
 */
package com.gartanix.mswhiteboardsdk.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

final class DoubaoHandDrawImageStrategy implements HandDrawImageProviderStrategy {

    private static final String TAG = "DoubaoHandDrawStrategy";
    private static final String DEFAULT_REQUEST_SIZE = "2048x2048";
    /**
     * Upper bound for the saved image, used whenever the drawing's bounds are missing or larger
     * than this.
     */
    private static final int MAX_RENDER_WIDTH = 1280;
    private static final int MAX_RENDER_HEIGHT = 720;
    private static final int MIN_RENDER_BOUND = 256;
    private static final int OUTPUT_QUALITY = 92;
    /**
     * Request limits: the pixel count must lie between 2560x1440 and 4096x4096 worth of pixels,
     * and the aspect ratio between 1:16 and 16:1.
     */
    private static final long MIN_REQUEST_TOTAL_PIXELS = 3_686_400L;
    private static final long MAX_REQUEST_TOTAL_PIXELS = 16_777_216L;
    private static final double MIN_REQUEST_ASPECT_RATIO = 0.0625d;
    private static final double MAX_REQUEST_ASPECT_RATIO = 16d;

    private final Context context;
    private final HandDrawImageRuntimeConfig runtimeConfig;
    private volatile Call<DoubaoImageGenerateResponse> activeCall;

    DoubaoHandDrawImageStrategy(Context context, HandDrawImageRuntimeConfig runtimeConfig) {
        this.context = context;
        this.runtimeConfig = runtimeConfig;
    }

    @Override
    public String generateImage(HandDrawAiTask task) throws Exception {
        String requestSize = buildRequestSize(task);
        // Model, prompt, source image URL and computed size vary per call; the remaining literal
        // arguments are fixed options of the request.
        DoubaoImageGenerateRequest request = new DoubaoImageGenerateRequest(
                runtimeConfig.getModel(),
                task.getPrompt(),
                task.getSourceImageUrl(),
                requestSize,
                false,
                "url",
                false
        );

        // The call is stored before execute, so cancel can reach it while execute blocks.
        activeCall = DoubaoImageApiClient.INSTANCE
                .createService(runtimeConfig.getApiKey())
                .generate(runtimeConfig.getUrl(), request);
        Response<DoubaoImageGenerateResponse> response = activeCall.execute();
        if (!response.isSuccessful()) {
            // The x-request-id header and the error body are appended to the exception message
            // when present.
            String requestId = response.headers().get("x-request-id");
            String errorBody = readErrorBody(response);
            StringBuilder message = new StringBuilder("豆包生图 HTTP 错误: " + response.code());
            if (requestId != null && !requestId.trim().isEmpty()) {
                message.append(", requestId=").append(requestId);
            }
            if (errorBody != null && !errorBody.trim().isEmpty()) {
                message.append(", body=").append(errorBody);
            }
            throw new IllegalStateException(message.toString());
        }

        DoubaoImageGenerateResponse body = response.body();
        if (body == null) {
            throw new IllegalStateException("豆包生图返回为空");
        }
        // A successful HTTP status can still carry an error object, and its message becomes the
        // exception text.
        if (body.getError() != null && body.getError().getMessage() != null) {
            throw new IllegalStateException(body.getError().getMessage());
        }

        String url = DoubaoResponseMapper.INSTANCE.firstImageUrl(body);
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalStateException("豆包生图未返回图片 URL");
        }
        return compressResultToLocalPath(url, task);
    }

    @Override
    public void cancel() {
        // Copied to a local so the null check and the cancel act on the same call even if
        // generateImage replaces it meanwhile.
        Call<DoubaoImageGenerateResponse> call = activeCall;
        if (call != null) {
            call.cancel();
        }
    }

    private String buildRequestSize(HandDrawAiTask task) {
        int sourceWidth = task.getTargetWidth();
        int sourceHeight = task.getTargetHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            Log.w(TAG, "手绘尺寸无效，回退默认豆包尺寸: " + DEFAULT_REQUEST_SIZE);
            return DEFAULT_REQUEST_SIZE;
        }

        // Example: a 1280x720 drawing has aspect 1.778 and 921,600 pixels, which is raised to the
        // 3,686,400 minimum; sqrt(3,686,400*1.778) gives 2560 and sqrt(3,686,400/1.778) gives
        // 1440, exactly the minimum.
        double sourceAspectRatio = (double) sourceWidth / (double) sourceHeight;
        double targetAspectRatio = Math.max(
                MIN_REQUEST_ASPECT_RATIO,
                Math.min(MAX_REQUEST_ASPECT_RATIO, sourceAspectRatio)
        );
        long sourcePixels = (long) sourceWidth * sourceHeight;
        long targetPixels = Math.max(
                MIN_REQUEST_TOTAL_PIXELS,
                Math.min(MAX_REQUEST_TOTAL_PIXELS, sourcePixels)
        );
        int requestWidth = Math.max(1, (int) Math.round(Math.sqrt(targetPixels * targetAspectRatio)));
        int requestHeight = Math.max(1, (int) Math.round(Math.sqrt(targetPixels / targetAspectRatio)));
        long requestPixels = (long) requestWidth * requestHeight;
        // Rounding can leave the product just outside the limits, so both sides are scaled by the
        // square root of the gap, rounding up when growing and down when shrinking.
        if (requestPixels < MIN_REQUEST_TOTAL_PIXELS) {
            double scale = Math.sqrt((double) MIN_REQUEST_TOTAL_PIXELS / (double) requestPixels);
            requestWidth = Math.max(1, (int) Math.ceil(requestWidth * scale));
            requestHeight = Math.max(1, (int) Math.ceil(requestHeight * scale));
        } else if (requestPixels > MAX_REQUEST_TOTAL_PIXELS) {
            double scale = Math.sqrt((double) MAX_REQUEST_TOTAL_PIXELS / (double) requestPixels);
            requestWidth = Math.max(1, (int) Math.floor(requestWidth * scale));
            requestHeight = Math.max(1, (int) Math.floor(requestHeight * scale));
        }
        long finalPixels = (long) requestWidth * requestHeight;
        // Final guard: any size still outside the pixel range falls back to the default instead of
        // being sent.
        if (finalPixels < MIN_REQUEST_TOTAL_PIXELS || finalPixels > MAX_REQUEST_TOTAL_PIXELS) {
            Log.w(TAG, "豆包请求尺寸落在非法像素区间，回退默认尺寸. request="
                    + requestWidth + "x" + requestHeight + ", pixels=" + finalPixels);
            return DEFAULT_REQUEST_SIZE;
        }
        String requestSize = requestWidth + "x" + requestHeight;
        Log.i(TAG, "豆包请求尺寸: sourceBounds=" + sourceWidth + "x" + sourceHeight
                + ", sourceAspect=" + sourceAspectRatio
                + ", requestSize=" + requestSize
                + ", requestPixels=" + finalPixels);
        return requestSize;
    }

    /**
     * Returns null when there is no error body and turns a read failure into text, so reading the
     * body cannot hide the HTTP error.
     */
    private String readErrorBody(Response<DoubaoImageGenerateResponse> response) {
        if (response.errorBody() == null) {
            return null;
        }
        try {
            return response.errorBody().string();
        } catch (IOException e) {
            return "读取错误响应失败: " + e.getMessage();
        }
    }

    private String compressResultToLocalPath(String imageUrl, HandDrawAiTask task) throws Exception {
        File outputDir = new File(task.getOutputDirPath());
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw new IllegalStateException("无法创建豆包结果目录: " + outputDir.getAbsolutePath());
        }

        FutureTarget<Bitmap> target = null;
        Bitmap originalBitmap = null;
        Bitmap scaledBitmap = null;
        try {
            // get() blocks until Glide has loaded and decoded the URL on this thread's behalf.
            target = Glide.with(context)
                    .asBitmap()
                    .load(imageUrl)
                    .submit();
            originalBitmap = target.get();
            if (originalBitmap == null) {
                throw new IllegalStateException("豆包结果图下载为空");
            }

            int targetWidth = MAX_RENDER_WIDTH;
            int targetHeight = MAX_RENDER_HEIGHT;
            // The drawing's own bounds are used only when both sides are positive and fit within
            // 1280x720; each side is then raised to at least 256.
            if (task.getTargetWidth() > 0
                    && task.getTargetHeight() > 0
                    && task.getTargetWidth() <= MAX_RENDER_WIDTH
                    && task.getTargetHeight() <= MAX_RENDER_HEIGHT) {
                targetWidth = Math.max(MIN_RENDER_BOUND, task.getTargetWidth());
                targetHeight = Math.max(MIN_RENDER_BOUND, task.getTargetHeight());
            }
            Log.i(TAG, "豆包结果图原始尺寸: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight()
                    + ", targetBounds=" + targetWidth + "x" + targetHeight
                    + ", handDrawBounds=" + task.getTargetWidth() + "x" + task.getTargetHeight());
            // Example: a 2048x2048 result for a 200x600 drawing gives bounds 256x600, scale
            // min(256/2048, 600/2048)=0.125 and a 256x256 saved image.
            float scale = calculateScale(originalBitmap.getWidth(), originalBitmap.getHeight(), targetWidth, targetHeight);
            Log.i(TAG, "豆包结果图缩放比例: " + scale);
            if (scale < 1f) {
                int scaledWidth = Math.max(1, Math.round(originalBitmap.getWidth() * scale));
                int scaledHeight = Math.max(1, Math.round(originalBitmap.getHeight() * scale));
                scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, true);
                Log.i(TAG, "豆包结果图缩放后尺寸: " + scaledWidth + "x" + scaledHeight);
            } else {
                // calculateScale never exceeds 1, so smaller results are saved at their own size
                // and never upscaled.
                scaledBitmap = originalBitmap;
                Log.i(TAG, "豆包结果图无需缩放，沿用原始尺寸: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
            }
            return saveBitmapToLocalFile(scaledBitmap, outputDir);
        } finally {
            // Only a bitmap created here is recycled; the original comes from Glide and is
            // released by clear.
            if (scaledBitmap != null && scaledBitmap != originalBitmap && !scaledBitmap.isRecycled()) {
                scaledBitmap.recycle();
            }
            if (target != null) {
                Glide.with(context).clear(target);
            }
        }
    }

    private float calculateScale(int resultWidth,
                                 int resultHeight,
                                 int targetWidth,
                                 int targetHeight) {
        // Non-positive result sizes give 1, which leaves the bitmap unscaled.
        if (resultWidth <= 0 || resultHeight <= 0) {
            return 1f;
        }
        float widthScale = targetWidth / (float) resultWidth;
        float heightScale = targetHeight / (float) resultHeight;
        // Taking the smaller ratio keeps the aspect ratio while fitting inside both bounds.
        return Math.min(1f, Math.min(widthScale, heightScale));
    }

    private String saveBitmapToLocalFile(Bitmap bitmap, File outputDir) throws Exception {
        File outputFile = new File(outputDir, "doubao_result_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(outputFile);
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, OUTPUT_QUALITY, fos);
            fos.flush();
            if (!success) {
                throw new IllegalStateException("压缩后的豆包结果图保存失败");
            }
            Log.i(TAG, "豆包结果图保存完成: path=" + outputFile.getAbsolutePath()
                    + ", size=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + ", bytes=" + outputFile.length());
            return outputFile.getAbsolutePath();
        } finally {
            // The stream is closed even when compression or logging fails.
            if (fos != null) {
                fos.close();
            }
        }
    }
}
