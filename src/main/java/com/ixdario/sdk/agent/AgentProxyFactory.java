package com.ixdario.sdk.agent;

import com.ixdario.sdk.agent.proxy.InvokeInterceptor;
import com.ixdario.sdk.agent.proxy.ProxyHandler;
import com.ixdario.sdk.agent.logger.InvokeLogger;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Description: IAgent 的代理对象创建工厂
 */
class AgentProxyFactory {

    /**
     * 创建IAgent对象的代理实例
     * @return IAgent接口实例
     */
    static IAgent createAgentProxy() {
        // The proxy exposes only IAgent, so AgentImpl methods outside that interface cannot be
        // reached through it.
        AgentImpl agent = new AgentImpl();
        ClassLoader classLoader = AgentImpl.class.getClassLoader();
        ProxyHandler<AgentImpl> proxyHandler = new ProxyHandler<>(agent);

        // 增加日志监听
        proxyHandler.addListener(new InvokeLogger<>("IAgent"));

        // 增加本地调用拦截器
        proxyHandler.addListener((InvokeInterceptor<AgentImpl>) AgentProxyFactory::invokeAgent);

        // 返回代理对象
        return (IAgent)Proxy.newProxyInstance(classLoader, new Class[]{IAgent.class}, proxyHandler);
    }

    /**
     * 自定义对IAgent对象方法的调用处理逻辑，在未初始化完成时的特殊处理
     * @param agent IAgent对象实例
     * @param method 方法对象
     * @param args 方法参数
     * @return 未初始化时的默认返回值或InvokeInterceptor.PASS_THROUGH
     */
    private static Object invokeAgent(AgentImpl agent, Method method, Object[] args) {
        String methodName = method.getName();
        // These methods skip the initialization check because they must work before native
        // initialization has finished; initCamera is pure Java.
        if ("init".equals(methodName) || "setAgentListener".equals(methodName) || "isInit".equals(methodName) || "printVersionInfo".equals(methodName) || "initCamera".equals(methodName)) {
            return InvokeInterceptor.PASS_THROUGH;
        }
        // -10 is the operation code that ErrorMessages maps to initialization failure.
        if (!agent.isNativeInitialized()) {
            // 未初始化完成时按返回类型返回默认值，其余返回初始化失败的错误码
            return ProxyHandler.failureValue(method, -10);
        }
        return InvokeInterceptor.PASS_THROUGH;
    }

    /**
     * 创建SDKListener对象的代理实例
     * @param listener SDKListener对象实例
     * @return SDKListener接口实例
     */
    static SDKListener createListenerProxy(SDKListener listener) {
        // No interceptor is added here, so every callback reaches the listener whether or not the
        // agent is initialized.
        ProxyHandler<SDKListener> proxyHandler = new ProxyHandler<>(listener);
        ClassLoader classLoader = listener.getClass().getClassLoader();

        // 增加日志监听
        proxyHandler.addListener(new InvokeLogger<>("SDKListener"));
        return (SDKListener)Proxy.newProxyInstance(classLoader, new Class[]{SDKListener.class}, proxyHandler);
    }
}
