/*
 * Shared constants for API replies. Each module has a base code (store 10000, employee 11000 and
 * so on up to consume 22000), and a small offset is added to it for each specific case. Ready-made
 * ApiResponse objects pair a code with a Chinese message for the user, and plain strings hold the
 * success messages.
 */
package com.dm.bean.response;

/**
 * 接口响应码
 */
public interface IResponseCode {

    int RC_OK = 200; // 成功
    int RC_CREATE_BASE = 100; //创建
    int RC_UPDATE_BASE = 300; //更新
    int RC_DELETE_BASE = 200; //删除
    int RC_LIST_BASE = 400;  //列表
    int RC_QUERY_BASE = 500; //查询
    int RP_VERSION_FAILED = 100;
    int RC_DAILY_STATISTICS_BASE = 30000;//日统计
    int RC_MONTHLY_STATISTICS_BASE = 40000; //月统计

    int RC_TOKEN_EXPIRED = 9000; //登录状态已经过期
    /**
     * Interface fields are implicitly public static final, so each ApiResponse here is one
     * instance. It is created when the interface is initialised and every caller shares it.
     */
    ApiResponse RP_TOKEN_EXPIRED = new ApiResponse(RC_TOKEN_EXPIRED, "您还没有登录云服务或者登录已经过期");
    int RC_NO_PERMISSION = 9001; //未授权
    ApiResponse RP_NO_PERMISSION = new ApiResponse(RC_NO_PERMISSION, "您没有权限进行这项操作");
    int RC_PARAM_INVALIDE = 9002; //参数无效
    ApiResponse RP_PARAM_INVALID = new ApiResponse(RC_PARAM_INVALIDE, "您提交的信息格式错误");
    int RC_STORE_BASE = 10000; //店面
    /**
     * The literals 001 to 005 are octal and equal 1 to 5, so these codes run from 10001 to 10005.
     * A digit 8 or 9 after the leading zero would not compile.
     */
    ApiResponse RP_STORE_NOT_FOUND = new ApiResponse(RC_STORE_BASE + 001, "相关的店面不存在");
    ApiResponse RP_STORE_INVALID = new ApiResponse(RC_STORE_BASE + 002, "相关的店面已经关闭");
    ApiResponse RP_STORE_NO_MEMBER = new ApiResponse(RC_STORE_BASE + 003, "你不在此店面中,无权操作");
    ApiResponse RP_STORE_PERMISSION = new ApiResponse(RC_STORE_BASE + 004, "你无权在店面中进行这项操作");
    ApiResponse RP_STOREID_NOT_FOUND = new ApiResponse(RC_STORE_BASE + 005, "必须传递参数storeid");

    int RC_EMPLOYEE_BASE = 11000; //员工

    int RC_TITLE_BASE = 12000; //职位
    int RC_ADDMINUS_BASE = 13000; //加减算

    int RC_ANNOUNCEMENT_BASE =16000;//公告

    int RC_APPLICANT_BASE =17000;//申请加入者


    int RC_PAYMENT_BASE = 18000;//支付
    int RC_CHARGE_ACTIVITY_BASE = 19000;//储值活动
    int RC_CUSTOMER_BASE = 20000;//会员
    int RC_SERVICE_BASE = 21000;//服务
    int RC_CONSUME_BASE = 22000;//消费

    /**
     * Consume codes are RC_CONSUME_BASE plus an offset, so they start at 22001.
     */
    ApiResponse RP_CONSUME_INVALID_PARAMETER = new ApiResponse(RC_CONSUME_BASE + 1, "消费时参数不正确");
    ApiResponse RP_CONSUME_NO_ENOUGH_MONEY = new ApiResponse(RC_CONSUME_BASE + 2, "会员卡上没有足够的金额");
    ApiResponse RP_CONSUME_INVALID_CUSTOMER_ID = new ApiResponse(RC_CONSUME_BASE + 3, "无效的会员");
    ApiResponse RP_CONSUME_INVALID_PASSWORD = new ApiResponse(RC_CONSUME_BASE + 3, "密码无效");

    String RS_CLOSE_OK = "关闭成功";
    String RS_LIST_OK = "查询成功";
    String RS_QUERY_OK = "获取成功";
    String RS_CREATE_OK = "创建成功";
    String RS_UPDATE_OK = "更新成功";
    String RS_DELETE_OK = "删除成功";


}
