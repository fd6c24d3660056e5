package com.obnoria.module.bean;

/**
 * The envelope of every API answer: code, msg and the payload in data. Java, so that callers may
 * read success both as {@code isSuccess()} and as the property {@code isSuccess}.
 */
public class ResultBean<T> {
    /** The answer code that means success. */
    public static final int SUCCESS = 200;

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}
