/*
 * Keeps one IAgent proxy, created when the class first loads, and turns numeric error codes into
 * messages by delegating to ErrorMessages.
 */
package com.ixdario.sdk.agent;

import com.ixdario.sdk.bean.ErrorMessages;

/**
 * Description: IAgent Java代理对象的持有者
 */
public final class AgentHolder {

    /**
     * Every getAgent call returns this same proxy, so its logging and initialization checks cover
     * all callers.
     */
    private static final IAgent agent = AgentProxyFactory.createAgentProxy();

    public static IAgent getAgent() {
        return agent;
    }

    public static String getOperationError(int errorCode) {
        return ErrorMessages.getOperationErrorMessage(errorCode);
    }

    public static String getCallError(int errorCode) {
        return ErrorMessages.getCallErrorMessage(errorCode);
    }
}
