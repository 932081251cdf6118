package com.dm.support.okhttp.api;

import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.ServicePrice;
import com.dm.mms.entity.SupplyGoodPrice;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The three queries are form posts built from the map. The map in queryServicePrice may carry
 * any keys. update and create send a RequestBody unchanged, and both yield
 * DataResponse<CustomerGrade>.
 */
public interface GradeApi {

    /**
     * 查询会员等级的商品价格
     */
    @FormUrlEncoded
    @POST("api/grade/querygoodprice.do")
    Observable<QueryResponse<SupplyGoodPrice>> queryGoodsPrice(@FieldMap Map<String, String> queryParams);

    /**
     * 查询会员等级列表
     */
    @FormUrlEncoded
    @POST("api/grade/querylist.do")
    Observable<QueryResponse<CustomerGrade>> queryGradeList(@FieldMap Map<String, String> queryParams);

    /**
     * 查询会员等级的服务价格
     */
    @FormUrlEncoded
    @POST("api/grade/queryprice.do")
    Observable<QueryResponse<ServicePrice>> queryServicePrice(@FieldMap Map<String, String> queryParams);

    /**
     * 更新会员卡信息
     */
    @POST("api/grade/update.do")
    Observable<DataResponse<CustomerGrade>> update(@Body RequestBody cardInfo);

    /**
     * 创建会员卡信息
     */
    @POST("api/grade/create.do")
    Observable<DataResponse<CustomerGrade>> create(@Body RequestBody cardInfo);


}
