/*
 * Exposes the public invocation API by forwarding every call, unchanged, to the static methods of
 * InvocationSupport. The class holds no fields, so tags and properties live wherever
 * InvocationSupport keeps them, and each instance behaves the same.
 */
package com.melravo.trace.invocation.api;

import com.melravo.trace.api.invocation.annotations.InvocationAPIService;
import com.melravo.trace.invocation.InvocationSupport;

public class InvocationAPIServiceImpl implements InvocationAPIService {

    /**
     * The typed Boolean, Number and String overloads pass the value straight through with no
     * conversion.
     */
    @Override
    public void setTag(String key, Boolean value) {
        InvocationSupport.setTag(key, value);
    }

    @Override
    public void setTag(String key, Number value) {
        InvocationSupport.setTag(key, value);
    }

    @Override
    public void setTag(String key, String value) {
        InvocationSupport.setTag(key, value);
    }

    @Override
    public <T> T getTag(String key) {
        return InvocationSupport.getTag(key);
    }

    @Override
    public void setTag(String key, Object value) {
        InvocationSupport.setTag(key, value);
    }

    /**
     * Returns whatever InvocationSupport.setTagIfAbsent returns for the key; nothing is added or
     * checked here.
     */
    @Override
    public <T> T setTagIfAbsent(String key, T value) {
        return InvocationSupport.setTagIfAbsent(key, value);
    }

    /**
     * Properties use their own get, put and remove calls in InvocationSupport, separate from the
     * tag calls above.
     */
    @Override
    public <T> T getProperty(String key) {
        return InvocationSupport.getProperty(key);
    }

    @Override
    public void putProperty(String key, Object value) {
        InvocationSupport.putProperty(key, value);
    }

    @Override
    public <T> T putPropertyIfAbsent(String key, T value) {
        return InvocationSupport.putPropertyIfAbsent(key, value);
    }

    @Override
    public <T> T removeProperty(String key) {
        // The generic result is cast to the type the caller expects, so a wrong T fails at the
        // caller's assignment.
        return InvocationSupport.removeProperty(key);
    }
}
