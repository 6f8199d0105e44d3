/*
 * Builds the strategy for whichever provider the runtime config names and hands each one the
 * application context and the whole config. DOUBAO and OPENAI get their own strategies, while
 * QWEN, null or any other value falls through to the QWEN strategy.
 */
package com.gartanix.mswhiteboardsdk.ocr;

import android.content.Context;

final class HandDrawImageProviderFactory {
    private HandDrawImageProviderFactory() {
    }

    static HandDrawImageProviderStrategy create(HandDrawImageRuntimeConfig config, Context context) {
        HandDrawImageProvider provider = config.getProvider();
        if (provider == HandDrawImageProvider.DOUBAO) {
            return new DoubaoHandDrawImageStrategy(context.getApplicationContext(), config);
        }
        if (provider == HandDrawImageProvider.OPENAI) {
            return new OpenAiHandDrawImageStrategy(context.getApplicationContext(), config);
        }
        return new QwenHandDrawImageStrategy(context.getApplicationContext(), config);
    }
}
