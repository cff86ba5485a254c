/*
 * Forwards every call on a dynamic proxy, by reflection, to one target object. It unwraps
 * reflection's wrapper exception, so callers of the proxy see the target's own exceptions.
 */
package com.garmevel.elog.esearch.proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Passes every call on to the target service and rethrows what the target throws.
 */
public class ElogBaseSearchInvocationHandler implements InvocationHandler {

    private Object target;

    public ElogBaseSearchInvocationHandler(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // getCause() is the exception the target method threw; rethrowing it keeps its
            // original type for the proxy's caller.
            throw e.getCause();
        }
    }
}
