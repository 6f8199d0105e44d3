/*
 * Process-wide settings kept in volatile static fields: engine mode, DNS IP strategy, and the
 * hosts that strategy applies to. Setters turn null into AUTO or OFF. Host names are normalised on
 * write and on lookup, so shouldApplyDnsStrategy matches regardless of case, surrounding spaces or
 * a trailing dot. supportsV2 probes by reflection for four Mars classes.
 */
package com.gartanix.mars;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class MarsConfig {
    private static volatile EngineMode mode = EngineMode.AUTO;
    private static volatile DnsIpStrategy dnsIpStrategy = DnsIpStrategy.OFF;
    private static volatile Set<String> dnsStrategyHosts = createDefaultDnsStrategyHosts();

    private MarsConfig() {
    }

    public static void setEngineMode(EngineMode newMode) {
        mode = newMode == null ? EngineMode.AUTO : newMode;
    }

    public static EngineMode getEngineMode() {
        return mode;
    }

    public static void setDnsIpStrategy(DnsIpStrategy strategy) {
        dnsIpStrategy = strategy == null ? DnsIpStrategy.OFF : strategy;
    }

    public static DnsIpStrategy getDnsIpStrategy() {
        return dnsIpStrategy;
    }

    /**
     * Null or empty input clears the set. Otherwise entries that normalise to null are dropped, so
     * a list of blanks also gives an empty set, and "A.example" and "a.example." collapse into one
     * entry.
     */
    public static void setDnsStrategyHosts(Collection<String> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            dnsStrategyHosts = Collections.emptySet();
            return;
        }
        Set<String> normalized = new HashSet<>();
        for (String host : hosts) {
            String value = normalizeHost(host);
            if (value != null) {
                normalized.add(value);
            }
        }
        // The finished set is published in a single write to the volatile field, so readers see
        // either the old set or the complete new one.
        dnsStrategyHosts = Collections.unmodifiableSet(normalized);
    }

    public static Set<String> getDnsStrategyHosts() {
        return dnsStrategyHosts;
    }

    static boolean shouldApplyDnsStrategy(String host) {
        String normalized = normalizeHost(host);
        if (normalized == null) {
            return false;
        }
        // The field is read once, so a single check uses one consistent set.
        Set<String> hosts = dnsStrategyHosts;
        return hosts.contains(normalized);
    }

    /**
     * Example: "  Host.Example. " becomes "host.example"; null, blank input or a lone "." gives
     * null.
     */
    private static String normalizeHost(String host) {
        if (host == null) {
            return null;
        }
        String value = host.trim();
        if (value.isEmpty()) {
            return null;
        }
        if (value.endsWith(".")) {
            value = value.substring(0, value.length() - 1);
        }
        if (value.isEmpty()) {
            return null;
        }
        return value.toLowerCase(Locale.US);
    }

    private static Set<String> createDefaultDnsStrategyHosts() {
        Set<String> defaults = new HashSet<>();
        defaults.add("dns-host.example");
        return Collections.unmodifiableSet(defaults);
    }

    public enum EngineMode {
        AUTO,
        FORCE_V1,
        FORCE_V2
    }

    public enum DnsIpStrategy {
        OFF,
        PREFER_IPV4,
        FORCE_IPV4
    }

    public static boolean supportsV2() {
        return classExists("com.tencent.mars.app.Context")
                && classExists("com.tencent.mars.stn.StnManager")
                && classExists("com.tencent.mars.sdt.SdtManager")
                && classExists("com.tencent.mars.app.AppManager");
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
