package com.elvator.tools.tasks;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * 获取手机数据请求类
 */
public interface IPhoneCheckRequest {


    /**URL根路径*/
    String URL_BASE = System.getProperty("adapter.url", "http://adapter.example");

    /**获取任务描述文件URL*/
    String URL_GET_TASK_DESC = URL_BASE + "/adapter/queryinfo.do";

    String URL_GET_VERSION = URL_BASE + "/adapter/queryversion.do";
    
    /**反馈URL*/
    String URL_PUT_TASK_DESC = URL_BASE + "/adapter/uploadinfo.do";

    HttpRequestBase getDataRequest() throws UnsupportedEncodingException;

    HttpRequestBase getVersionRequest() throws UnsupportedEncodingException;
}
