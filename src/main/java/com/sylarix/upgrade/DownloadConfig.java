/*
 * A read-only set of download options is put together through the nested Builder. The builder
 * starts from defaults (no require, InstallWay.DEFAULT, update.apk as file name, incremental on),
 * and each setter returns the builder so calls can be chained. build copies the four values into a
 * DownloadConfig, whose only constructor is private. The download manager reads these getters to
 * choose the file name, whether to try a patch first, how to install, and whether to ask before
 * installing.
 */
package com.sylarix.upgrade;

import com.sylarix.upgrade.bean.InstallWay;

public class DownloadConfig {

    private boolean require;
    private InstallWay installWay;
    private String apkName;
    private boolean supportIncremental;

    /**
     * When false the manager installs as soon as the APK is ready; when true it first shows a
     * dialog and installs only if the user confirms.
     */
    public boolean isRequire() {
        return require;
    }

    public InstallWay getInstallWay() {
        return installWay;
    }

    public String getApkName() {
        return apkName;
    }

    public boolean isSupportIncremental() {
        return supportIncremental;
    }

    /**
     * Every builder value is copied, so changing the builder after build leaves this config
     * unchanged.
     */
    private DownloadConfig(Builder builder) {
        require = builder.require;
        installWay = builder.installWay;
        apkName = builder.apkName;
        supportIncremental = builder.supportIncremental;
    }

    public static class Builder {
        private boolean require;
        private InstallWay installWay = InstallWay.DEFAULT;
        private String apkName = "update.apk";
        private boolean supportIncremental = true;

        /**
         * set Force update ?
         *
         * @param require true:  force update, false: prompt update
         */
        public Builder setRequire(boolean require) {
            this.require = require;
            return this;
        }

        public DownloadConfig build() {
            return new DownloadConfig(this);
        }

        /**
         * set Install way
         *
         * @param installWay silence or not
         */
        public Builder setInstallWay(InstallWay installWay) {
            this.installWay = installWay;
            return this;
        }

        /**
         * set support incremental update
         *
         * @param supportIncremental if open incremental, the patch is tried first
         */
        public Builder setSupportIncremental(boolean supportIncremental) {
            this.supportIncremental = supportIncremental;
            return this;
        }

        /**
         * file name of the downloaded apk, default
         * <code>update.apk</code>
         *
         * @param apkName will download apk file name
         */
        public Builder setApkName(String apkName) {
            // The name is stored as given and later appended to the download directory path, both
            // when saving and when installing.
            this.apkName = apkName;
            return this;
        }

    }

}
