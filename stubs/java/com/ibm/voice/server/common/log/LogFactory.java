/*
 * Stand-in for the voice server's logging package (com.ibm.voice.server.common.log), which
 * cannot be had here. Tracers and loggers write to standard error; a tracer's levels follow the
 * system property trace.level (hex: 800 level 1, 1000 levels 1 and 2, 2000 levels 1 to 3).
 */
package com.ibm.voice.server.common.log;

public class LogFactory
{
    public static ITracer createTracer(String product, String component)
    {
        return new Tracer(component);
    }

    public static ILogger createLogger(String product, String component, String subcomponent)
    {
        return new Logger(component);
    }

    /** The trace level bits set by the property trace.level, 0 when unset or not hex. */
    static long traceLevel()
    {
        String level = System.getProperty("trace.level");
        try {
            return (level == null) ? 0 : Long.parseLong(level.trim(), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void print(String source, String className, String methodName, String text)
    {
        System.err.println("[" + source + "] " + className + "." + methodName + ": " + text);
    }

    static String list(Object[] args)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; args != null && i < args.length; i++) {
            if (i > 0) sb.append(", ");
            Object arg = args[i];
            sb.append(arg instanceof Object[] ? list((Object[]) arg) : String.valueOf(arg));
        }
        return sb.toString();
    }

    static class Tracer implements ITracer
    {
        private final String _source;

        Tracer(String source) { _source = source; }

        public boolean isLevel1() { return traceLevel() >= 0x800; }
        public boolean isLevel2() { return traceLevel() >= 0x1000; }
        public boolean isLevel3() { return traceLevel() >= 0x2000; }

        public void entry(Object session, String className, String methodName, Object... args)
        {
            print(_source, className, methodName, "entry(" + list(args) + ")");
        }

        public void exit(Object session, String className, String methodName)
        {
            print(_source, className, methodName, "exit");
        }

        public void exit(Object session, String className, String methodName, Object result)
        {
            print(_source, className, methodName, "exit: " + list(new Object[] { result }));
        }

        public void trace(Object session, long type, String className, String methodName, String message)
        {
            print(_source, className, methodName, message);
        }

        public void trace(Object session, long type, String className, String methodName, String message, Object data)
        {
            print(_source, className, methodName, message + " " + data);
        }

        public void exception(Object session, String className, String methodName, Throwable t)
        {
            print(_source, className, methodName, "exception: " + t);
        }
    }

    static class Logger implements ILogger
    {
        private final String _source;

        Logger(String source) { _source = source; }

        public void msg(Object session, long type, String className, String methodName, String key, Object... args)
        {
            print(_source, className, methodName, key + ((args.length == 0) ? "" : " " + list(args)));
        }

        public void exception(Object session, long type, String className, String methodName, Throwable t)
        {
            print(_source, className, methodName, "exception: " + t);
        }
    }
}
