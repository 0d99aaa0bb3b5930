/*
 * Shows a short toast through AppUtils' context, so AppUtils.init must run first.
 */
package com.dravoro.translationpen.base;

import android.widget.Toast;

public class ToastUtil {

    public static void showToast(String text) {
        Toast.makeText(AppUtils.getBaseContext(), text, Toast.LENGTH_SHORT).show();
        
    }
}
