package com.sylarix.upgrade.processor;

/**
 * Generic over T, the type that hasNewVersion inspects for an update.
 */
public interface CheckUpdateProcessor<T> {
    boolean filterUpdate();

    boolean hasNewVersion(T apk, String Tag, String cdnMd5);

}
