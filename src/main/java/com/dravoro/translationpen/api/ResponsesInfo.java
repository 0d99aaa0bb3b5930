package com.dravoro.translationpen.api;

/**
 * One translation result: code 200 with ok true and the text in data, or code -1 with ok false
 * and the error in message.
 */
public class ResponsesInfo {
    private int code;
    private String message;
    private String data;
    private boolean ok;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isOk() {
        return ok;
    }

    public void setOk(boolean ok) {
        this.ok = ok;
    }
}
