package com.dm.mms.entity;

/**
 * 新版本信息
 */
public class UpdateInfo {

    private String version;//版本名
    private int vc;//版本号
    private String url;//下载地址
    private String note;//更新日志

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getVc() {
        return vc;
    }

    public void setVc(int vc) {
        this.vc = vc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
