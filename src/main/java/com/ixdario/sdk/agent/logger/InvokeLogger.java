/*
 * Logs each proxied call before it runs, writing the method name and its arguments under the tag
 * given at construction.
 */
package com.ixdario.sdk.agent.logger;

import com.ixdario.sdk.agent.proxy.BeforeInvokeListener;
import com.ixdario.utils.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Description: 接口调用的日志记录
 */

public class InvokeLogger<T> implements BeforeInvokeListener<T> {

    private String tag = "";

    /**
     * 构造器
     * @param tag 日志类型标识
     */
    public InvokeLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void beforeInvoke(T t, Method method, Object[] args) {
        // For a method with no parameters the proxy passes a null args array, which
        // Arrays.toString prints as "null".
        Log.info(tag, "%s@%s", method.getName(), Arrays.toString(args));
    }
}
