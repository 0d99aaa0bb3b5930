/*
 * Receives a ResponsesInfo; RequestUtil calls it from a worker thread.
 */
package com.dravoro.translationpen.api;

public interface ResponsesCallback {

    void onCallback(ResponsesInfo responsesInfo);
}
