/*
 * Holds the update-check settings, built once through Builder: where to ask for updates, how the
 * request is formed and how often UpgradeManager polls. Builder supplies defaults and the private
 * constructor copies its values, after which only scope, app and checkUrl can still be changed.
 */
package com.sylarix.upgrade;

public class UpgradeConfig {
    private String currentVersionName;
    private String checkUrl;
    private String app;
    private String sn;
    private long initialDelay;
    /**
     * Always overwritten by the constructor with the builder's value; measured in seconds, since
     * UpgradeManager schedules with TimeUnit.SECONDS.
     */
    private long period = 10*60;
    /**
     * When true, checkUrl is requested as given; when false, UpgradeManager appends app, version,
     * scope, sn and an upgrade code as query parameters.
     */
    private boolean general;
    private int scope;

    public String getCurrentVersionName() {
        return currentVersionName;
    }

    private UpgradeConfig(Builder builder) {
        currentVersionName = builder.currentVersionName;
        checkUrl = builder.checkUrl;
        app = builder.app;
        sn = builder.sn;
        initialDelay = builder.initialDelay;
        period = builder.period;
        scope = builder.scope;
        general = builder.general;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setCheckUrl(String checkUrl) {
        this.checkUrl = checkUrl;
    }

    public boolean isGeneral() {
        return general;
    }

    public String getSn() {
        return sn;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    public long getPeriod() {
        return period;
    }

    public String getApp() {
        return app;
    }

    public String getCheckUrl() {
        return checkUrl;
    }

    public static class Builder {
        private Class clazz;
        private String currentVersionName;
        private String checkUrl;
        private String app;
        private String sn;
        /**
         * Defaults: first check 10 seconds after startAutoCheck, then one every 600 seconds (10 ×
         * 60), with scope 2.
         */
        private long initialDelay = 10;
        private long period = 10 * 60;
        private boolean general;
        private DownloadFileManager downloadFileManager;
        // 强制更新
        private boolean require = false;
        private int scope = 2;

        public Builder(String currentVersionName, String checkUrl) {
            this.currentVersionName = currentVersionName;
            this.checkUrl = checkUrl;
        }

        public Builder() {
        }

        public Builder setCurrentVersionName(String currentVersionName) {
            this.currentVersionName = currentVersionName;
            return this;
        }

        public Builder setCheckUrl(String checkUrl) {
            this.checkUrl = checkUrl;
            return this;
        }

        /**
         * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
         */
        public Builder setGeneral(Boolean general) {
            this.general = general;
            return this;
        }

        public Builder setInitialDelay(long initialDelay) {
            this.initialDelay = initialDelay;
            return this;
        }

        public Builder setPeriod(long period) {
            this.period = period;
            return this;
        }

        public Builder setSn(String sn) {
            this.sn = sn;
            return this;
        }

        public Builder setApp(String app) {
            this.app = app;
            return this;
        }


        public Builder setScope(int scope) {
            this.scope = scope;
            return this;
        }

        public Builder setRequire(boolean require) {
            this.require = require;
            return this;
        }

        public Builder setClazz(Class clazz) {
            this.clazz = clazz;
            return this;
        }

        /**
         * Nothing is validated here; a missing checkUrl or version only shows up when
         * UpgradeManager builds the request.
         */
        public UpgradeConfig build() {
            return new UpgradeConfig(this);
        }
    }
}
