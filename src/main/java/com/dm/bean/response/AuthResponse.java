package com.dm.bean.response;

import com.dm.mms.entity.DMAccount;
import com.dm.mms.entity.UpdateInfo;

/**
 * 账号认证响应：object 为账号，url 为逻辑服务器地址，update 为新版本信息
 */
public class AuthResponse extends DataResponse<DMAccount> {

    private String url;
    private UpdateInfo update;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public UpdateInfo getUpdate() {
        return update;
    }

    public void setUpdate(UpdateInfo update) {
        this.update = update;
    }
}
