package com.dm.common.sqb.entity;

/**
 * Reply of the payment gateway: result_code "200" when the call went through, and the business
 * result in biz_response.
 */
public class SQBResponse {

    private String result_code;
    private String error_message;
    private BizResponse biz_response;

    public String getResult_code() {
        return result_code;
    }

    public void setResult_code(String result_code) {
        this.result_code = result_code;
    }

    public String getError_message() {
        return error_message;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }

    public BizResponse getBiz_response() {
        return biz_response;
    }

    public void setBiz_response(BizResponse biz_response) {
        this.biz_response = biz_response;
    }

    public static class BizResponse {
        private String result_code;
        private String error_message;
        private Data data;

        public String getResult_code() {
            return result_code;
        }

        public void setResult_code(String result_code) {
            this.result_code = result_code;
        }

        public String getError_message() {
            return error_message;
        }

        public void setError_message(String error_message) {
            this.error_message = error_message;
        }

        public Data getData() {
            return data;
        }

        public void setData(Data data) {
            this.data = data;
        }
    }

    public static class Data {
        private String sn;
        private String order_status;

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getOrder_status() {
            return order_status;
        }

        public void setOrder_status(String order_status) {
            this.order_status = order_status;
        }
    }
}
