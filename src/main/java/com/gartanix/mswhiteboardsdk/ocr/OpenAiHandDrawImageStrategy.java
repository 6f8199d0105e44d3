/*
 * Sends a hand-drawn source image and a prompt as a multipart image-edit request, then saves the
 * base64 image from the reply as a downscaled JPEG and returns that file's absolute path.
 * generateImage first checks that the source file exists. It then derives a size string with
 * buildRequestSize and builds the call through OpenAiImageApiClient. The call runs synchronously
 * on the caller's thread. HTTP failures, an empty body, an error inside the body and missing image
 * data each become an IllegalStateException. The call in flight is kept in activeCall, so cancel
 * can abort it from another thread. On success, normalizeResultToLocalFile decodes the image,
 * shrinks it with calculateScale and writes it with saveBitmapToLocalFile.
 */
package com.gartanix.mswhiteboardsdk.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The only per-request state is activeCall, and each generateImage overwrites it. With overlapping
 * requests, cancel reaches only the call stored most recently.
 */
final class OpenAiHandDrawImageStrategy implements HandDrawImageProviderStrategy {

    private static final String TAG = "OpenAiHandDrawStrategy";

    /**
     * These are the default bounds for the saved bitmap. They apply when the task target is
     * missing or larger than 1280x720. Otherwise each side of the target is raised to at least
     * MIN_RENDER_BOUND.
     */
    private static final int MAX_RENDER_WIDTH = 1280;
    private static final int MAX_RENDER_HEIGHT = 720;
    private static final int MIN_RENDER_BOUND = 256;
    /**
     * JPEG quality passed to Bitmap.compress, on its 0 to 100 scale.
     */
    private static final int OUTPUT_QUALITY = 92;
    /**
     * Limits for the requested size. Each edge must be 16 to 3840 and a multiple of 16. The longer
     * edge may be at most three times the shorter one. The area must lie between the two pixel
     * counts.
     */
    private static final int REQUEST_MIN_EDGE = 16;
    private static final int REQUEST_MAX_EDGE = 3840;
    private static final double REQUEST_MAX_ASPECT_RATIO = 3.0d;
    private static final long REQUEST_MIN_TOTAL_PIXELS = 655_360L;
    private static final long REQUEST_MAX_TOTAL_PIXELS = 8_294_400L;
    /**
     * Returned when the task bounds are not positive or when the computed size fails validation.
     */
    private static final String DEFAULT_REQUEST_SIZE = "1536x1024";
    /**
     * Sent unchanged as plain-text form fields in every edit request.
     */
    private static final String REQUEST_QUALITY = "high";
    private static final String OUTPUT_FORMAT = "jpeg";
    private static final String OUTPUT_COMPRESSION = "15";

    private final Context context;
    private final HandDrawImageRuntimeConfig runtimeConfig;
    /**
     * generateImage writes this before execute, and cancel reads it from any thread; volatile
     * makes the latest call visible there. It is never cleared, so a later cancel acts on the last
     * finished call.
     */
    private volatile Call<OpenAiImageEditResponse> activeCall;

    OpenAiHandDrawImageStrategy(Context context, HandDrawImageRuntimeConfig runtimeConfig) {
        this.context = context;
        this.runtimeConfig = runtimeConfig;
    }

    @Override
    public String generateImage(HandDrawAiTask task) throws Exception {
        // Start time for every elapsedMs value, including the one in the exception log.
        long requestStartAt = System.currentTimeMillis();
        File sourceFile = new File(task.getSourceImagePath());
        // A missing file fails before any network work, so sourceExists in the next log is always
        // true.
        if (!sourceFile.exists()) {
            OpenAiDebugLogger.log(context, "source file missing path=" + sourceFile.getAbsolutePath());
            throw new IllegalStateException("OpenAI 输入图片不存在: " + sourceFile.getAbsolutePath());
        }

        String requestSize = buildRequestSize(task);
        // Read on every request, so a changed setting takes effect on the next call. It is passed
        // to createService as its forceHttp11 flag.
        boolean forceHttp11 = HandDrawImageProviderConfig.isOpenAiCnNetworkWorkaroundEnabled(context);
        OpenAiDebugLogger.log(context, "request start, sourcePath=" + sourceFile.getAbsolutePath()
                + ", sourceBytes=" + sourceFile.length()
                + ", sourceExists=" + sourceFile.exists()
                + ", targetWidth=" + task.getTargetWidth()
                + ", targetHeight=" + task.getTargetHeight()
                + ", requestSize=" + requestSize
                + ", promptLength=" + (task.getPrompt() == null ? 0 : task.getPrompt().length())
                + ", forceHttp11=" + forceHttp11);

        // Built outside the try block, so a failure here propagates without the request-exception
        // log.
        List<MultipartBody.Part> imageParts = OpenAiImageApiClient.createImageParts(Collections.singletonList(sourceFile));
        try {
            OpenAiDebugLogger.log(context, "create service");
            // Each request creates a new service from the configured API key. The call is stored
            // before execute so cancel can reach it. The arguments must follow the parameter order
            // of edit.
            activeCall = OpenAiImageApiClient.createService(runtimeConfig.getApiKey(), forceHttp11).edit(
                    runtimeConfig.getUrl(),
                    OpenAiImageApiClient.plainTextPart(runtimeConfig.getModel()),
                    imageParts,
                    OpenAiImageApiClient.plainTextPart(task.getPrompt()),
                    OpenAiImageApiClient.plainTextPart(requestSize),
                    OpenAiImageApiClient.plainTextPart(REQUEST_QUALITY),
                    OpenAiImageApiClient.plainTextPart(OUTPUT_FORMAT),
                    OpenAiImageApiClient.plainTextPart(OUTPUT_COMPRESSION),
                    OpenAiImageApiClient.plainTextPart("auto"));
            OpenAiDebugLogger.log(context, "call execute begin, thread=" + Thread.currentThread().getName()
                    + ", interrupted=" + Thread.currentThread().isInterrupted());
            // Blocks until the response arrives. Cancelling from another thread makes this throw,
            // and the catch below logs and rethrows that exception.
            Response<OpenAiImageEditResponse> response = activeCall.execute();
            long elapsedMs = System.currentTimeMillis() - requestStartAt;
            OpenAiDebugLogger.log(context, "call execute end, elapsedMs=" + elapsedMs
                    + ", successful=" + response.isSuccessful()
                    + ", code=" + response.code()
                    + ", message=" + safeValue(response.message()));
            if (!response.isSuccessful()) {
                String requestId = response.headers().get("x-request-id");
                // Reading the error body consumes it, so it is read once and the same text is used
                // in both the log and the exception.
                String errorBody = readErrorBody(response);
                OpenAiDebugLogger.log(context, "http failure, code=" + response.code()
                        + ", requestId=" + safeValue(requestId)
                        + ", elapsedMs=" + elapsedMs
                        + ", body=" + safeValue(errorBody));
                StringBuilder error = new StringBuilder("OpenAI 生图 HTTP 错误: " + response.code());
                // The request id and the body are added only when each one is non-blank.
                if (requestId != null && !requestId.trim().isEmpty()) {
                    error.append(", requestId=").append(requestId);
                }
                if (errorBody != null && !errorBody.trim().isEmpty()) {
                    error.append(", body=").append(errorBody);
                }
                throw new IllegalStateException(error.toString());
            }

            OpenAiImageEditResponse result = response.body();
            if (result == null) {
                OpenAiDebugLogger.log(context, "empty body, elapsedMs=" + elapsedMs);
                throw new IllegalStateException("OpenAI 生图返回为空");
            }
            // A successful HTTP reply can still carry an error object. It fails only when that
            // object has a non-null message; otherwise processing continues to the image data.
            if (result.getError() != null && result.getError().getMessage() != null) {
                OpenAiDebugLogger.log(context, "body error, elapsedMs=" + elapsedMs
                        + ", message=" + safeValue(result.getError().getMessage()));
                throw new IllegalStateException(result.getError().getMessage());
            }

            // Only the first image is used; a null or blank value counts as a failed generation.
            String imageBase64 = OpenAiResponseMapper.INSTANCE.firstImageBase64(result);
            if (imageBase64 == null || imageBase64.trim().isEmpty()) {
                OpenAiDebugLogger.log(context, "missing image data, elapsedMs=" + elapsedMs);
                throw new IllegalStateException("OpenAI 生图未返回图片数据");
            }
            File normalizedFile = normalizeResultToLocalFile(imageBase64, task);
            OpenAiDebugLogger.log(context, "request success, elapsedMs=" + elapsedMs
                    + ", outputPath=" + normalizedFile.getAbsolutePath()
                    + ", outputBytes=" + normalizedFile.length());
            return normalizedFile.getAbsolutePath();
        } catch (Exception exception) {
            OpenAiDebugLogger.log(context, "request exception, elapsedMs=" + (System.currentTimeMillis() - requestStartAt)
                    + ", thread=" + Thread.currentThread().getName()
                    + ", interrupted=" + Thread.currentThread().isInterrupted()
                    + ", callCanceled=" + (activeCall != null && activeCall.isCanceled())
                    + ", type=" + exception.getClass().getSimpleName()
                    + ", message=" + safeValue(exception.getMessage()));
            throw exception;
        }
    }

    @Override
    public void cancel() {
        // Reads the volatile field once, so the null check and cancel act on the same call.
        Call<OpenAiImageEditResponse> call = activeCall;
        if (call != null) {
            OpenAiDebugLogger.log(context, "cancel called, thread=" + Thread.currentThread().getName()
                    + ", callCanceledBefore=" + call.isCanceled());
            call.cancel();
            OpenAiDebugLogger.log(context, "cancel finished, callCanceledAfter=" + call.isCanceled());
        } else {
            OpenAiDebugLogger.log(context, "cancel called, activeCall is null");
        }
    }

    /**
     * Turns the task bounds into a WxH size that passes isValidRequestSize. The steps are: raise
     * each edge to 16, cap the aspect ratio at 3, cap the longest edge, floor to multiples of 16,
     * shrink to the area maximum, then grow to the area minimum. For example, 1000x500 floors to
     * 992x496, which is 492,032 pixels. Growing to the minimum area gives 1152x576.
     */
    private String buildRequestSize(HandDrawAiTask task) {
        int bboxWidth = task.getTargetWidth();
        int bboxHeight = task.getTargetHeight();
        if (bboxWidth <= 0 || bboxHeight <= 0) {
            Log.w(TAG, "手绘尺寸无效，回退默认 OpenAI 尺寸: " + DEFAULT_REQUEST_SIZE);
            return DEFAULT_REQUEST_SIZE;
        }

        int requestWidth = Math.max(REQUEST_MIN_EDGE, bboxWidth);
        int requestHeight = Math.max(REQUEST_MIN_EDGE, bboxHeight);
        double aspectRatio = Math.max(requestWidth, requestHeight) / (double) Math.min(requestWidth, requestHeight);
        if (aspectRatio > REQUEST_MAX_ASPECT_RATIO) {
            // Shrink the longer edge down to the maximum allowed aspect ratio
            if (requestWidth >= requestHeight) {
                // Example: 800x200 has a ratio of 4, so the width becomes round(200*3) = 600.
                requestWidth = (int) Math.round(requestHeight * REQUEST_MAX_ASPECT_RATIO);
            } else {
                requestHeight = (int) Math.round(requestWidth * REQUEST_MAX_ASPECT_RATIO);
            }
        }

        // Applies one factor to both edges so the longest edge is at most 3840. The factor is
        // capped at 1, so this step never enlarges.
        double scaleToFitEdge = Math.min(1.0d, REQUEST_MAX_EDGE / (double) Math.max(requestWidth, requestHeight));
        requestWidth = Math.max(REQUEST_MIN_EDGE, (int) Math.floor(requestWidth * scaleToFitEdge));
        requestHeight = Math.max(REQUEST_MIN_EDGE, (int) Math.floor(requestHeight * scaleToFitEdge));

        // Rounding down keeps each edge at or below its scaled value, with 16 as the floor.
        requestWidth = floorToMultipleOf16(requestWidth);
        requestHeight = floorToMultipleOf16(requestHeight);

        long totalPixels = (long) requestWidth * requestHeight;
        // Example: 4000x3000 is first capped to 3840x2880, which is 11,059,200 pixels. The factor
        // sqrt(0.75), about 0.866, gives 3325x2494, which floors to 3312x2480 = 8,213,760 pixels.
        if (totalPixels > REQUEST_MAX_TOTAL_PIXELS) {
            double scaleToFitArea = Math.sqrt(REQUEST_MAX_TOTAL_PIXELS / (double) totalPixels);
            requestWidth = floorToMultipleOf16((int) Math.floor(requestWidth * scaleToFitArea));
            requestHeight = floorToMultipleOf16((int) Math.floor(requestHeight * scaleToFitArea));
            totalPixels = (long) requestWidth * requestHeight;
        }

        if (totalPixels < REQUEST_MIN_TOTAL_PIXELS) {
            // Edges are already at least 16, so totalPixels is at least 256; Math.max only guards
            // the division.
            double scaleToReachMinArea = Math.sqrt(REQUEST_MIN_TOTAL_PIXELS / (double) Math.max(1L, totalPixels));
            // Rounding up keeps the area at or above the target. Example: 992x496 with a factor of
            // about 1.154 gives 1145x573, which rounds up to 1152x576 = 663,552 pixels.
            requestWidth = ceilToMultipleOf16((int) Math.ceil(requestWidth * scaleToReachMinArea));
            requestHeight = ceilToMultipleOf16((int) Math.ceil(requestHeight * scaleToReachMinArea));
            // Clamping to 3840 can leave the area short or shift the ratio; the check below
            // catches that.
            requestWidth = Math.min(requestWidth, REQUEST_MAX_EDGE);
            requestHeight = Math.min(requestHeight, REQUEST_MAX_EDGE);
            totalPixels = (long) requestWidth * requestHeight;
        }

        // Any remaining violation, for example one caused by rounding in the area steps, falls
        // back to the default size instead of sending an out-of-range size.
        if (!isValidRequestSize(requestWidth, requestHeight, totalPixels)) {
            Log.w(TAG, "OpenAI 请求尺寸非法，回退默认尺寸. request=" + requestWidth + "x" + requestHeight
                    + ", pixels=" + totalPixels);
            return DEFAULT_REQUEST_SIZE;
        }

        String requestSize = requestWidth + "x" + requestHeight;
        Log.i(TAG, "OpenAI 请求尺寸: sourceBounds=" + bboxWidth + "x" + bboxHeight
                + ", requestSize=" + requestSize + ", requestPixels=" + totalPixels);
        return requestSize;
    }

    /**
     * All four conditions must hold: edge range, multiples of 16, pixel range and an aspect ratio
     * of at most 3.
     */
    private boolean isValidRequestSize(int width, int height, long totalPixels) {
        if (width < REQUEST_MIN_EDGE || height < REQUEST_MIN_EDGE || width > REQUEST_MAX_EDGE || height > REQUEST_MAX_EDGE) {
            return false;
        }
        if (width % 16 != 0 || height % 16 != 0) {
            return false;
        }
        if (totalPixels < REQUEST_MIN_TOTAL_PIXELS || totalPixels > REQUEST_MAX_TOTAL_PIXELS) {
            return false;
        }
        double aspectRatio = Math.max(width, height) / (double) Math.min(width, height);
        return aspectRatio <= REQUEST_MAX_ASPECT_RATIO;
    }

    private int floorToMultipleOf16(int value) {
        // Integer division rounds non-negative values down. For example, 40 becomes 32, and 10
        // becomes 16 through the minimum.
        return Math.max(REQUEST_MIN_EDGE, (value / 16) * 16);
    }

    private int ceilToMultipleOf16(int value) {
        // Adding 15 before dividing rounds up: 462 becomes 464, and 464 stays 464.
        return Math.max(REQUEST_MIN_EDGE, ((value + 15) / 16) * 16);
    }

    /**
     * Returns null when there is no error body. If reading fails, it returns a message text
     * instead of letting the IOException escape.
     */
    private String readErrorBody(Response<OpenAiImageEditResponse> response) {
        if (response.errorBody() == null) {
            return null;
        }
        try {
            return response.errorBody().string();
        } catch (IOException exception) {
            return "读取错误响应失败: " + exception.getMessage();
        }
    }

    /**
     * Keeps each log entry on one line; null becomes an empty string.
     */
    private String safeValue(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('\n', ' ').replace('\r', ' ');
    }

    /**
     * Decodes the base64 image, shrinks it to fit the render bounds without upscaling, and saves
     * it as JPEG in the task's output directory. Both bitmaps are recycled before the method
     * returns or throws.
     */
    private File normalizeResultToLocalFile(String imageBase64, HandDrawAiTask task) throws Exception {
        File directory = new File(task.getOutputDirPath());
        // The exists check comes first so an existing directory is not treated as a mkdirs
        // failure.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("无法创建 OpenAI 结果目录: " + directory.getAbsolutePath());
        }

        byte[] imageBytes = Base64.decode(imageBase64, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not a decodable image; that null is
        // turned into an exception here.
        Bitmap originalBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (originalBitmap == null) {
            throw new IllegalStateException("OpenAI base64 图片解码失败");
        }

        Bitmap outputBitmap = null;
        try {
            int maxWidth = MAX_RENDER_WIDTH;
            int maxHeight = MAX_RENDER_HEIGHT;
            // The task target becomes the bound only when both sides are positive and fit within
            // 1280x720. Otherwise the 1280x720 box applies. For example, a 200x150 target gives
            // 256x256.
            if (task.getTargetWidth() > 0 && task.getTargetHeight() > 0
                    && task.getTargetWidth() <= MAX_RENDER_WIDTH && task.getTargetHeight() <= MAX_RENDER_HEIGHT) {
                maxWidth = Math.max(MIN_RENDER_BOUND, task.getTargetWidth());
                maxHeight = Math.max(MIN_RENDER_BOUND, task.getTargetHeight());
            }

            // Example: a 1536x1024 result with no usable target gets min(0.833, 0.703) = 0.703125
            // and is saved at 1080x720.
            float scale = calculateScale(originalBitmap.getWidth(), originalBitmap.getHeight(), maxWidth, maxHeight);
            if (scale < 1f) {
                int targetWidth = Math.max(1, Math.round(originalBitmap.getWidth() * scale));
                int targetHeight = Math.max(1, Math.round(originalBitmap.getHeight() * scale));
                outputBitmap = Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
            } else {
                // An image that already fits is saved at its decoded size.
                outputBitmap = originalBitmap;
            }

            return saveBitmapToLocalFile(outputBitmap, directory);
        } finally {
            // The identity check stops the original from being recycled through outputBitmap; it
            // is released separately below. Both steps run even when saving throws.
            if (outputBitmap != null && outputBitmap != originalBitmap && !outputBitmap.isRecycled()) {
                outputBitmap.recycle();
            }
            if (!originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
        }
    }

    private float calculateScale(int width, int height, int maxWidth, int maxHeight) {
        // Non-positive dimensions mean no scaling.
        if (width <= 0 || height <= 0) {
            return 1f;
        }
        float widthScale = (float) maxWidth / width;
        float heightScale = (float) maxHeight / height;
        return Math.min(1f, Math.min(widthScale, heightScale));
    }

    private File saveBitmapToLocalFile(Bitmap bitmap, File directory) throws Exception {
        // The name comes from the current time in milliseconds, and the extension matches the JPEG
        // format written below.
        File outputFile = new File(directory, "openai_result_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(outputFile);
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, OUTPUT_QUALITY, fileOutputStream);
            // Flushes before the success check, and the finally block closes the stream on every
            // path, including when compress reports failure.
            fileOutputStream.flush();
            if (!success) {
                throw new IllegalStateException("压缩后的 OpenAI 结果图保存失败");
            }
            Log.i(TAG, "OpenAI 结果图保存完成: path=" + outputFile.getAbsolutePath()
                    + ", size=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                    + ", bytes=" + outputFile.length());
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
        return outputFile;
    }
}
