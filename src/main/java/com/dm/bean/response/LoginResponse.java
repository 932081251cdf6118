package com.dm.bean.response;

import com.dm.mms.entity.AccountFinance;
import com.dm.mms.entity.Applicant;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Store;
import com.dm.mms.enumerate.Role;

import java.util.List;

/**
 * 登录响应：员工、角色、门店及账号财务信息
 */
public class LoginResponse extends ApiResponse {

    private Employee employee;
    private Role role;
    private Store store;
    private List<Store> stores;
    private String authority;//角色权限
    private AccountFinance finance;
    private int leftSms;//剩余短信条数
    private Applicant applicantSent;//已提交的加入申请
    private int miniProgram;

    public Employee getEmployee() {
        return employee;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public List<Store> getStores() {
        return stores;
    }

    public void setStores(List<Store> stores) {
        this.stores = stores;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public AccountFinance getFinance() {
        return finance;
    }

    public void setFinance(AccountFinance finance) {
        this.finance = finance;
    }

    public int getLeftSms() {
        return leftSms;
    }

    public void setLeftSms(int leftSms) {
        this.leftSms = leftSms;
    }

    public Applicant getApplicantSent() {
        return applicantSent;
    }

    public void setApplicantSent(Applicant applicantSent) {
        this.applicantSent = applicantSent;
    }

    public int getMiniProgram() {
        return miniProgram;
    }

    public void setMiniProgram(int miniProgram) {
        this.miniProgram = miniProgram;
    }
}
