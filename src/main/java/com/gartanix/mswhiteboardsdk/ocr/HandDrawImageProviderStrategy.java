/*
 * One image provider's contract: generateImage per task, and cancel to abort it.
 */
package com.gartanix.mswhiteboardsdk.ocr;

interface HandDrawImageProviderStrategy {
    String generateImage(HandDrawAiTask task) throws Exception;

    void cancel();
}
