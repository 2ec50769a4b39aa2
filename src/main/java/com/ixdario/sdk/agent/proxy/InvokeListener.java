package com.ixdario.sdk.agent.proxy;

/**
 * Description: 接口调用的监听基类，仅用于分类。一般并不真正的使用此接口，而是使用它的实现接口，比如拦截、记录等，
 * 实际的接口可以有：
 *     {@link InvokeInterceptor} 监听：调用方法之前对其结果进行拦截
 *     {@link BeforeInvokeListener} 监听：调用方法之前监听调用方法
 *     {@link AfterInvokeListener} 监听：调用方法之后监听调用方法
 *
 */
public interface InvokeListener<T> {
}
