/*
 * Stand-in for the voice server's logging package (com.ibm.voice.server.common.log), which
 * cannot be had here. Only the members that the grammar compiler calls.
 */
package com.ibm.voice.server.common.log;

/**
 * Traces entry, exit, exceptions and free text at three levels.
 */
public interface ITracer
{
    boolean isLevel1();
    boolean isLevel2();
    boolean isLevel3();

    void entry(Object session, String className, String methodName, Object... args);
    void exit(Object session, String className, String methodName);
    void exit(Object session, String className, String methodName, Object result);
    void trace(Object session, long type, String className, String methodName, String message);
    void trace(Object session, long type, String className, String methodName, String message, Object data);
    void exception(Object session, String className, String methodName, Throwable t);
}
