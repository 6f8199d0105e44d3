/*
 * Data holder describing an available update: version numbers and name, and the full package's
 * file name, MD5, size and download URLs. It also holds a patch with its own MD5 and URLs, plus an
 * old MD5 and size. Fields default to zero or null, except the two URL lists, which start as empty
 * ArrayLists.
 */
package com.sylarix.upgrade.bean;

import java.util.ArrayList;
import java.util.List;

public class NewVersionEntity {
    private int verId = 0;
    private long version = 0;
    private long minSpeedKB = 0;
    private String versionName = null;
    private String fileName = null;
    private String md5 = null;
    private String desc = null;
    /**
     * Starts as an empty mutable list so addUrl works at once. setUrls replaces it with the
     * caller's list, which is then shared; after setUrls(null), addUrl throws
     * NullPointerException.
     */
    private List<String> urls = new ArrayList<>();

    private String oldMd5 = null;
    private long oldFileSize = 0;
    private String patch = null;
    private String patchMd5 = null;
    private List<String> patchUrls = new ArrayList<>();
    private long fileSize = 0; // 全量包文件大小

    public int getVerId() {
        return verId;
    }

    public void setVerId(int verId) {
        this.verId = verId;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Returns the live list, not a copy, so changes the caller makes show up here.
     */
    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public void addUrl(String url) {
        this.urls.add(url);
    }

    public long getMinSpeedKB() {
        return minSpeedKB;
    }

    public String getOldMd5() {
        return oldMd5;
    }

    public void setOldMd5(String oldMd5) {
        this.oldMd5 = oldMd5;
    }

    public long getOldFileSize() {
        return oldFileSize;
    }

    public void setOldFileSize(long oldFileSize) {
        this.oldFileSize = oldFileSize;
    }

    public void setMinSpeedKB(long minSpeedKB) {
        this.minSpeedKB = minSpeedKB;
    }

    public String getPatch() {
        return patch;
    }

    public void setPatch(String patch) {
        this.patch = patch;
    }

    public String getPatchMd5() {
        return patchMd5;
    }

    public void setPatchMd5(String patchMd5) {
        this.patchMd5 = patchMd5;
    }

    /**
     * Also returns the live list. There is no add method, so callers add through this reference or
     * replace the list with setPatchUrls.
     */
    public List<String> getPatchUrls() {
        return patchUrls;
    }

    public void setPatchUrls(List<String> patchUrls) {
        this.patchUrls = patchUrls;
    }

    /**
     * Lists print through their own toString, and strings are single-quoted, so a null string
     * shows as 'null'.
     */
    @Override
    public String toString() {
        return "NewVersionEntity{" +
                "verId=" + verId +
                ", version=" + version +
                ", minSpeedKB=" + minSpeedKB +
                ", versionName='" + versionName + '\'' +
                ", fileName='" + fileName + '\'' +
                ", md5='" + md5 + '\'' +
                ", desc='" + desc + '\'' +
                ", urls=" + urls +
                ", oldMd5='" + oldMd5 + '\'' +
                ", oldFileSize=" + oldFileSize +
                ", patch='" + patch + '\'' +
                ", patchMd5='" + patchMd5 + '\'' +
                ", patchUrls=" + patchUrls +
                ", fileSize=" + fileSize +
                '}';
    }

    // Getter & Setter
    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
