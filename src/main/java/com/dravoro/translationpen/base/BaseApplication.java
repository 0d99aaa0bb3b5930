/*
 * On creation, passes the Application to AppUtils.init and VtContextUtil.init after the
 * superclass's onCreate.
 */
package com.dravoro.translationpen.base;

import android.app.Application;

import cn.com.nordevo.vtble.VtContextUtil;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.init(this);
        VtContextUtil.init(this);
    }

}
