/*
 * Every method has a default that returns null or an empty map, so an implementation overrides
 * only what it has. NO_OP overrides nothing and supplies no context.
 */
package com.gartanix.mswbframework.log;

import java.util.Collections;
import java.util.Map;

/**
 * Optional provider for global context like session/page/action and common extensions.
 */
public interface MSWBLogContextProvider {
    MSWBLogContextProvider NO_OP = new MSWBLogContextProvider() {
    };

    default String sessionId() {
        return null;
    }

    default String pageId() {
        return null;
    }

    default String actionId() {
        return null;
    }

    default Map<String, String> commonExt() {
        return Collections.emptyMap();
    }
}
