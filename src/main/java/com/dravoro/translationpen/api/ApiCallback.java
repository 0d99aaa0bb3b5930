/*
 * Callback interface reporting either a string result or an exception.
 */
package com.dravoro.translationpen.api;

public interface ApiCallback {
    void onSuccess(String result);

    void onFailure(Exception e);
    
}
