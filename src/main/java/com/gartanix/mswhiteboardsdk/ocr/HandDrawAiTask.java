/*
 * Immutable value object for one hand-drawing AI request: the source image as a URL and as a path,
 * the prompt, the drawing's width and height, and the directory for results.
 */
package com.gartanix.mswhiteboardsdk.ocr;

final class HandDrawAiTask {

    private final String sourceImageUrl;
    private final String sourceImagePath;
    private final String prompt;
    /**
     * Drawing bounds; the generation strategy treats zero or negative values as unknown and falls
     * back to its defaults.
     */
    private final int targetWidth;
    private final int targetHeight;
    private final String outputDirPath;

    HandDrawAiTask(String sourceImageUrl,
                   String sourceImagePath,
                   String prompt,
                   int targetWidth,
                   int targetHeight,
                   String outputDirPath) {
        this.sourceImageUrl = sourceImageUrl;
        this.sourceImagePath = sourceImagePath;
        this.prompt = prompt;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.outputDirPath = outputDirPath;
    }

    String getSourceImageUrl() {
        return sourceImageUrl;
    }

    String getSourceImagePath() {
        return sourceImagePath;
    }

    String getPrompt() {
        return prompt;
    }

    int getTargetWidth() {
        return targetWidth;
    }

    int getTargetHeight() {
        return targetHeight;
    }

    String getOutputDirPath() {
        return outputDirPath;
    }
}
