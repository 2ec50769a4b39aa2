/*
 * ProxyHandler calls this before interceptors and the target method on every proxied call.
 */
package com.ixdario.sdk.agent.proxy;

import java.lang.reflect.Method;

/**
 * Description: 实现此接口用于对代理对象调用方法之前进行监听
 */

public interface BeforeInvokeListener<T> extends InvokeListener<T> {

    void beforeInvoke(T t, Method method, Object[] args);
}
