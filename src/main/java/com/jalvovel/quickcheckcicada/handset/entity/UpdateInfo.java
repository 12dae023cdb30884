/*
 * Describes an available app update: version name and code, download URL, a mandatory flag and
 * release notes. Every field is a String, so a caller must parse versionCode and mandatory before
 * comparing or branching on them; nothing here does that or checks the URL.
 */
package com.jalvovel.quickcheckcicada.handset.entity;

public class UpdateInfo {
    private String version;      // 版本号
    private String versionCode;  // 版本码
    private String url;          // 下载地址
    /**
     * Kept as text rather than boolean, so how a value counts as true is left to whoever reads
     * this field.
     */
    private String mandatory;   // 是否强制更新
    private String description; // 升级描述

    public String getDescription() {
        return description;
    }

    public String getMandatory() {
        return mandatory;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMandatory(String mandatory) {
        this.mandatory = mandatory;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

}
