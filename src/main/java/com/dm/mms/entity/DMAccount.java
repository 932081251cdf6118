package com.dm.mms.entity;

/**
 * 云账号
 */
public class DMAccount {

    private int id;
    private String login;//登录手机号
    private String password;//MD5
    private String name;
    private String identity;
    private String token;
    private LogicServer server;
    private int bindMode;//绑定方式
    private boolean bindImeiNew;
    private int loginPolicy;//1 为禁止电脑登录
    private String notice;//登录公告
    private String emContact;//紧急联系人电话
    private boolean feedback;//有未读的问题反馈

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public LogicServer getServer() {
        return server;
    }

    public void setServer(LogicServer server) {
        this.server = server;
    }

    public int getBindMode() {
        return bindMode;
    }

    public void setBindMode(int bindMode) {
        this.bindMode = bindMode;
    }

    public boolean isBindImeiNew() {
        return bindImeiNew;
    }

    public void setBindImeiNew(boolean bindImeiNew) {
        this.bindImeiNew = bindImeiNew;
    }

    public int getLoginPolicy() {
        return loginPolicy;
    }

    public void setLoginPolicy(int loginPolicy) {
        this.loginPolicy = loginPolicy;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getEmContact() {
        return emContact;
    }

    public void setEmContact(String emContact) {
        this.emContact = emContact;
    }

    public boolean isFeedback() {
        return feedback;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }
}
