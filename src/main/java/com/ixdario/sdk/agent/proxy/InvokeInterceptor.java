package com.ixdario.sdk.agent.proxy;

import java.lang.reflect.Method;

/**
 * Description: 实现此接口用于拦截代理对象调用方法的返回结果
 */

public interface InvokeInterceptor<T> extends InvokeListener<T> {

    /**
     * 表示不对方法的返回结果进行拦截
     */
    Object PASS_THROUGH = new Object();


    /**
     * 使本拦截器拦截调用方法的返回
     * @param t 调用对象实例
     * @param method 调用的方法对象
     * @param args 调用方法传递的参数对象集合
     * @return 方法的返回结果对象或PASS_THROUGH
     */
    Object intercept(T t, Method method, Object[] args);
}
