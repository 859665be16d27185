/*
 * Stand-in for the voice server's logging package (com.ibm.voice.server.common.log), which
 * cannot be had here. Only the members that the grammar compiler calls.
 */
package com.ibm.voice.server.common.log;

/**
 * Logs messages, given by their message key and arguments, and exceptions.
 */
public interface ILogger
{
    void msg(Object session, long type, String className, String methodName, String key, Object... args);
    void exception(Object session, long type, String className, String methodName, Throwable t);
}
