/*
 * Turns a hand-drawn sketch into a generated picture in two remote steps. First, a vision model is
 * asked to describe the sketch at the task's source image URL as an English prompt. That prompt
 * and the same sketch URL then go to an image-to-image synthesis call. The first image URL in the
 * synthesis response is downloaded with Glide, scaled to fit the task's target size, centered on a
 * white canvas and saved as a JPEG in the task's output directory, whose absolute path is
 * returned. Null is returned when the response carries no image URL, and cancel does nothing.
 */
package com.gartanix.mswhiteboardsdk.ocr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import com.alibaba.dashscope.aigc.imagesynthesis.ImageSynthesis;
import com.alibaba.dashscope.aigc.imagesynthesis.ImageSynthesisParam;
import com.alibaba.dashscope.aigc.imagesynthesis.ImageSynthesisResult;
import com.alibaba.dashscope.aigc.multimodalconversation.MultiModalConversation;
import com.alibaba.dashscope.aigc.multimodalconversation.MultiModalConversationOutput;
import com.alibaba.dashscope.aigc.multimodalconversation.MultiModalConversationParam;
import com.alibaba.dashscope.aigc.multimodalconversation.MultiModalConversationResult;
import com.alibaba.dashscope.common.MultiModalMessage;
import com.alibaba.dashscope.common.Role;
import com.alibaba.dashscope.utils.Constants;
import com.alibaba.dashscope.utils.JsonUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.gartanix.Defines;
import com.gartanix.mswhiteboardsdk.utils.ArkKeyProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

final class QwenHandDrawImageStrategy implements HandDrawImageProviderStrategy {

    private static final String TAG = "QwenHandDrawStrategy";
    private static final String VISION_MODEL = "qwen3-vl-plus";
    /**
     * JPEG quality on Bitmap.compress's 0–100 scale, used when the normalized result is written to
     * disk.
     */
    private static final int OUTPUT_QUALITY = 92;

    private final Context context;
    /**
     * Supplies the synthesis model name, its API key and the full endpoint URL. The vision step
     * takes its key from ArkKeyProvider instead.
     */
    private final HandDrawImageRuntimeConfig runtimeConfig;

    QwenHandDrawImageStrategy(Context context, HandDrawImageRuntimeConfig runtimeConfig) {
        this.context = context;
        this.runtimeConfig = runtimeConfig;
    }

    @Override
    public String generateImage(HandDrawAiTask task) throws Exception {
        // A null or blank vision key fails here, before any network call is made.
        String visionApiKey = ArkKeyProvider.getKey();
        if (visionApiKey == null || visionApiKey.trim().isEmpty()) {
            throw new IllegalStateException("千问视觉模型本地 API Key 为空");
        }
        visionApiKey = visionApiKey.trim();

        // The SDK's own base address setting, pointed at this machine when whiteboard.server is set.
        Constants.baseHttpApiUrl = Defines.serverUrl(Constants.baseHttpApiUrl);
        MultiModalConversation conv = new MultiModalConversation();
        // A single user message pairs the sketch URL with a text instruction asking what the image
        // depicts, answered as English prompt words with no explanation.
        MultiModalMessage userMessage = MultiModalMessage.builder().role(Role.USER.getValue())
                .content(Arrays.asList(
                        Collections.singletonMap("image", task.getSourceImageUrl()),
                        Collections.singletonMap("text", "图中描绘的是什么,给我英文提示词，不需要解释。"))).build();
        MultiModalConversationParam vlParam =
                MultiModalConversationParam.builder()
                        .apiKey(visionApiKey)
                        .model(VISION_MODEL)
                        .messages(Arrays.asList(userMessage))
                        .build();
        MultiModalConversationResult vlResult = conv.call(vlParam);
        // Reads the text of the first content item of the first choice. An empty list or a missing
        // "text" entry throws, and that exception leaves generateImage.
        String promptResult = vlResult.getOutput().getChoices().get(0).getMessage().getContent().get(0).get("text").toString();
        Log.i(TAG, "VL识别Prompt: " + promptResult);

        // Asks for one image (n = 1). The sketch URL is passed again so the synthesis works from
        // the same drawing the prompt describes.
        ImageSynthesisParam i2iParam = ImageSynthesisParam.builder()
                .model(runtimeConfig.getModel())
                .prompt(promptResult)
                .n(1)
                .sketchImageUrl(task.getSourceImageUrl())
                .style("<auto>")
                .apiKey(runtimeConfig.getApiKey())
                .build();

        // The configured URL must be the full image2image endpoint. Anything else throws
        // IllegalArgumentException before the synthesis call.
        String dashScopeBaseUrl = toDashScopeBaseUrl(runtimeConfig.getUrl());
        ImageSynthesis i2iGen = new ImageSynthesis("image2image", dashScopeBaseUrl);
        ImageSynthesisResult i2iResult = i2iGen.call(i2iParam);
        // The SDK result is serialized back to JSON so extractImageUrl can walk
        // output.results[0].url with fastjson.
        String responseJson = JsonUtils.toJson(i2iResult);
        String resultUrl = extractImageUrl(responseJson);
        // With no usable URL, nothing is downloaded or written and the caller gets null.
        if (resultUrl == null || resultUrl.trim().isEmpty()) {
            return null;
        }
        return normalizeResultToLocalPath(resultUrl, task);
    }

    @Override
    public void cancel() {
    }

    /**
     * Derives the SDK base URL by dropping any query and then the fixed endpoint path. For
     * example, "<base>/services/aigc/image2image/image-synthesis?a=1" gives "<base>". Null becomes
     * empty and then fails the suffix check.
     */
    static String toDashScopeBaseUrl(String configuredUrl) {
        String normalizedUrl = configuredUrl == null ? "" : configuredUrl.trim();
        // The query must go first, or endsWith would see it instead of the path.
        int queryIndex = normalizedUrl.indexOf('?');
        if (queryIndex >= 0) {
            normalizedUrl = normalizedUrl.substring(0, queryIndex);
        }
        String apiPath = "/services/aigc/image2image/image-synthesis";
        if (!normalizedUrl.endsWith(apiPath)) {
            throw new IllegalArgumentException("千问生图 URL 与 DashScope SDK 接口不匹配");
        }
        return normalizedUrl.substring(0, normalizedUrl.length() - apiPath.length());
    }

    /**
     * Only the first entry in output.results is used. A missing level at any depth yields null,
     * and parse errors are logged and also yield null rather than throwing.
     */
    static String extractImageUrl(String responseJson) {
        try {
            JSONObject compactJson = JSON.parseObject(responseJson);
            if (compactJson == null) {
                return null;
            }
            JSONObject output = compactJson.getJSONObject("output");
            if (output == null) {
                return null;
            }
            JSONArray results = output.getJSONArray("results");
            if (results == null || results.isEmpty()) {
                return null;
            }
            JSONObject first = results.getJSONObject(0);
            return first == null ? null : first.getString("url");
        } catch (Exception e) {
            Log.e(TAG, "extractImageUrl failed", e);
            return null;
        }
    }

    private String normalizeResultToLocalPath(String resultUrl, HandDrawAiTask task) throws Exception {
        File outputDir = new File(task.getOutputDirPath());
        // An existing directory is reused. If mkdirs fails, the method throws before any download
        // starts.
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            throw new IllegalStateException("无法创建千问结果目录: " + outputDir.getAbsolutePath());
        }

        Bitmap sourceBitmap = null;
        Bitmap normalizedBitmap = null;
        FutureTarget<Bitmap> futureTarget = null;
        try {
            futureTarget = Glide.with(context)
                    .asBitmap()
                    .load(resultUrl)
                    .submit();
            // Blocks the calling thread until Glide has downloaded and decoded the result image.
            sourceBitmap = futureTarget.get();
            if (sourceBitmap == null) {
                throw new IllegalStateException("千问结果图下载为空");
            }

            normalizedBitmap = createCenteredBitmap(
                    sourceBitmap,
                    task.getTargetWidth(),
                    task.getTargetHeight());
            return saveBitmapToLocalFile(normalizedBitmap, outputDir);
        } finally {
            // The normalized bitmap is recycled only when it is a new canvas. If
            // createCenteredBitmap handed back the source, that bitmap still belongs to Glide and
            // is released through clear below instead.
            if (normalizedBitmap != null
                    && normalizedBitmap != sourceBitmap
                    && !normalizedBitmap.isRecycled()) {
                normalizedBitmap.recycle();
            }
            if (futureTarget != null) {
                // Releases Glide's hold on the downloaded bitmap even when scaling or saving
                // threw.
                Glide.with(context).clear(futureTarget);
            }
        }
    }

    /**
     * Letterboxes the source inside the target size while keeping its aspect ratio. For example,
     * 1024x768 into 800x800 gives scale min(0.78125, 1.0417) = 0.78125, so the image is 800x600
     * with white bands of 100 px above and below. A non-positive target returns the source
     * unchanged, so it is saved at its own size.
     */
    private Bitmap createCenteredBitmap(Bitmap sourceBitmap, int targetWidth, int targetHeight) {
        if (targetWidth <= 0 || targetHeight <= 0) {
            return sourceBitmap;
        }

        float scale = Math.min(
                targetWidth / (float) sourceBitmap.getWidth(),
                targetHeight / (float) sourceBitmap.getHeight());
        // Math.max keeps each side at least 1 px when the scale is tiny.
        int scaledWidth = Math.max(1, Math.round(sourceBitmap.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(sourceBitmap.getHeight() * scale));
        // When scaling would not change the size, no copy is made. The source is then drawn
        // directly.
        Bitmap scaledBitmap = scaledWidth == sourceBitmap.getWidth()
                && scaledHeight == sourceBitmap.getHeight()
                ? sourceBitmap
                : Bitmap.createScaledBitmap(sourceBitmap, scaledWidth, scaledHeight, true);

        Bitmap outputBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBitmap);
        // White fills the bands the scaled image leaves uncovered.
        canvas.drawColor(Color.WHITE);
        float offsetX = (targetWidth - scaledWidth) / 2f;
        float offsetY = (targetHeight - scaledHeight) / 2f;
        canvas.drawBitmap(scaledBitmap, offsetX, offsetY, null);
        // Only the intermediate scaled copy is recycled. The caller's source bitmap is left alone.
        if (scaledBitmap != sourceBitmap && !scaledBitmap.isRecycled()) {
            scaledBitmap.recycle();
        }
        return outputBitmap;
    }

    private String saveBitmapToLocalFile(Bitmap bitmap, File outputDir) throws Exception {
        // The name is built from the current time in milliseconds, for example
        // qwen_result_<millis>.jpg.
        File outputFile = new File(outputDir, "qwen_result_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outputFile);
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, OUTPUT_QUALITY, outputStream);
            outputStream.flush();
            // Success is checked after flushing. A false result from compress throws instead of
            // returning a path.
            if (!success) {
                throw new IllegalStateException("归一化后的千问结果图保存失败");
            }
            return outputFile.getAbsolutePath();
        } finally {
            if (outputStream != null) {
                // The stream is closed on success and on every failure path.
                outputStream.close();
            }
        }
    }
}
