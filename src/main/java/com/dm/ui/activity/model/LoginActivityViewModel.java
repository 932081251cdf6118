/*
 * Holds login-screen state: a login flag, the chosen registration method and an auto-login switch
 * as lazily created LiveData, plus plain strings for the phone numbers and password entered.
 * initialize creates the first two holders, so that needLogin and changeMethod, which skip a
 * missing holder, take effect.
 */
package com.dm.ui.activity.model;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

public class LoginActivityViewModel extends ViewModel {

    private MutableLiveData<Integer> flagLogin;
    private MutableLiveData<Integer> registerMethod;
    private MutableLiveData<Boolean> autoLogin;

    public String registerPhone;
    public String registerPass;
    public String loginPhone;

    public void initialize() {
        this.getFlagLogin();
        this.getMethod();
    }

    public LiveData<Integer> getFlagLogin() {
        if (flagLogin == null) {
            flagLogin = new MutableLiveData<>();
            flagLogin.setValue(0);
        }
        return flagLogin;
    }

    /**
     * Moves the flag from its default of 0 to 240; observers of getFlagLogin see the change.
     */
    public void needLogin() {
        if (flagLogin != null) {
            flagLogin.setValue(240);
        }
    }

    public LiveData<Integer> getMethod() {
        if (registerMethod == null) {
            registerMethod = new MutableLiveData<>();
            registerMethod.setValue(0);
        }
        return registerMethod;
    }

    public void changeMethod(int method) {
        if (registerMethod != null) {
            registerMethod.setValue(method);
        }
    }

    public LiveData<Boolean> isAutoLogin() {
        if (autoLogin == null) {
            autoLogin = new MutableLiveData<>();
            autoLogin.setValue(false);
        }
        return autoLogin;
    }

    /**
     * Unlike the other setters, this one creates the holder if it is missing, and it does so
     * without the false default.
     */
    public void setAutoLogin(boolean value) {
        if (autoLogin == null) {
            autoLogin = new MutableLiveData<>();
        }
        autoLogin.setValue(value);
    }
}
