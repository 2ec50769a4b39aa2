package com.ixdario.sdk.agent.proxy;

import com.ixdario.utils.Log;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Description: 用于代理对象的方法调用处理类
 */

public class ProxyHandler<T> implements InvocationHandler {

    private T target;
    private List<InvokeListener<T>> listeners;

    /**
     * 构造函数
     * @param t 目标对象
     */
    public ProxyHandler(T t) {
        target = t;
        listeners = new ArrayList<>();
    }

    /**
     * 重写方法实现对目标对象的方法调用处理
     * @param proxy 代理对象实例
     * @param method 调用方法
     * @param args 方法参数集合
     * @return 方法的返回对象，出错时为返回类型的失败值
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        Object magic;
        try {
            // Before hooks run first, so a call that is rejected before initialization is still
            // logged.
            runBeforeHooks(method, args);
            magic = runInterceptors(method, args);
            // This is an identity check against the sentinel, so a real null, false or
            // empty-string result from an interceptor is returned as is.
            if (magic != InvokeInterceptor.PASS_THROUGH) {
                return magic;
            }

            // args is null for no-argument methods, which Method.invoke accepts. Exceptions from
            // the target arrive wrapped in InvocationTargetException, and the after hooks are then
            // skipped.
            Object object = method.invoke(target, args);
            runAfterHooks(method, args);
            return object;
        } catch (Exception e) {
            Log.error("ObjectProxy", "invoke method(%s) error!", method.getName());
            Log.logException(e);
        }
        // A failed call answers with a failure value of its return type, never the sentinel.
        return failureValue(method, -1);
    }

    /**
     * The value a call of method answers when it fails: errorCode for int, false for boolean, ""
     * for String and null otherwise.
     */
    public static Object failureValue(Method method, int errorCode) {
        Class<?> returnType = method.getReturnType();
        if (returnType == int.class) {
            return errorCode;
        } else if (returnType == boolean.class) {
            return false;
        }
        return returnType == String.class ? "" : null;
    }

    /**
     * 运行{@link BeforeInvokeListener#beforeInvoke}通知
     * @param method 方法对象
     * @param args 方法参数集合
     */
    private void runBeforeHooks(Method method, Object[] args) {
        for (InvokeListener<T> listener : listeners) {
            if (listener instanceof BeforeInvokeListener) {
                ((BeforeInvokeListener) listener).beforeInvoke(target, method, args);
            }
        }
    }

    /**
     * 运行{@link InvokeInterceptor#intercept}通知
     * @param method 方法对象
     * @param args 方法参数集合
     * @return 方法的返回对象
     */
    private Object runInterceptors(Method method, Object[] args) {
        for (InvokeListener<T> listener : listeners) {
            if (listener instanceof InvokeInterceptor) {
                // Only the first interceptor in the list is consulted. Any later interceptors
                // never run, even when the first one passes through.
                return ((InvokeInterceptor)listener).intercept(target, method, args);
            }
        }
        return InvokeInterceptor.PASS_THROUGH;
    }

    /**
     * 运行{@link AfterInvokeListener#afterInvoke}通知
     * @param method 方法对象
     * @param args 方法参数集合
     */
    private void runAfterHooks(Method method, Object[] args) {
        for (InvokeListener<T> listener : listeners) {
            if (listener instanceof AfterInvokeListener) {
                ((AfterInvokeListener)listener).afterInvoke(target, method, args);
            }
        }
    }

    /**
     * 增加调用监听器
     * @param listener 调用监听器实例
     */
    public void addListener(InvokeListener<T> listener) {
        listeners.add(listener);
    }
}
