/*
 * ProxyHandler calls this after the target method returns, unless an interceptor answered first.
 */
package com.ixdario.sdk.agent.proxy;

import java.lang.reflect.Method;

/**
 * Description: 实现此接口用于在调用方法后监听方法的回调
 */

public interface AfterInvokeListener<T> extends InvokeListener<T> {

    void afterInvoke(T t, Method method, Object[] args);
}
