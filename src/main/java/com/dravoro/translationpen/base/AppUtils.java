/*
 * Keeps the Application as a static Context so code without one, such as ToastUtil, can reach it;
 * it stays null until init runs.
 */
package com.dravoro.translationpen.base;

import android.app.Application;
import android.content.Context;

public class AppUtils {
    private static Context mBaseContext;


    /**
     * 获得当前的环境application
     */
    public static Context getBaseContext() {
        return mBaseContext;
    }

    public static void init(Application application) {
        mBaseContext = application;
    }

}
