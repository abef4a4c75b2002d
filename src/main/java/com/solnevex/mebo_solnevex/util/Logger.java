/*
 * Wraps android.util.Log under a fixed tag and prefixes each message with the simple name of the
 * class that created the logger. Each level method checks the level, formats the message and
 * passes it to the matching Log call. Messages at DEBUG or above are always written, and lower
 * ones only when the platform reports the tag as loggable.
 */
package com.solnevex.mebo_solnevex.util;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public final class Logger {
    /**
     * Stack frames from these classes are skipped when finding the caller. The set is filled by
     * the static initializer, which runs before any constructor.
     */
    private static final Set<String> ignoredClasses;
    private final String tag;
    private final String prefix;
    private int minLevel = Log.DEBUG;

    public Logger() {
        this.tag = "tensorflow";
        // Use the simple name of the first caller outside the logging frames.
        String className = Logger.class.getSimpleName();
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int length = stackTrace.length;
        int index = 0;

        String callerClassName;
        // The first frame whose class is not ignored is taken as the creator, and the last dotted
        // part of its name is used, so a.b.Foo gives Foo and a nested class keeps its $ suffix. If
        // every frame is ignored, the name stays Logger.
        for (; index < length; ++index) {
            StackTraceElement elem = stackTrace[index];
            callerClassName = elem.getClassName();
            if (!ignoredClasses.contains(callerClassName)) {
                String[] classParts = callerClassName.split("\\.");
                className = classParts[classParts.length - 1];
                break;
            }
        }

        // An empty name gives no prefix rather than a bare colon.
        if (className.length() > 0) {
            className = className + ": ";
        }

        this.prefix = className;
    }

    public boolean isLoggable(int level) {
        // minLevel is never changed in this class, so only VERBOSE depends on Log.isLoggable.
        return level >= this.minLevel || Log.isLoggable(this.tag, level);
    }

    private String formatMessage(String format, Object... args) {
        // With no arguments the text is used as is, so a literal % in a plain message is not
        // parsed as a format specifier.
        return this.prefix + (args.length > 0 ? String.format(format, args) : format);
    }

    public void debug(String format, Object... args) {
        if (this.isLoggable(Log.DEBUG)) {
            Log.d(this.tag, this.formatMessage(format, args));
        }

    }

    public void info(String format, Object... args) {
        if (this.isLoggable(Log.INFO)) {
            Log.i(this.tag, this.formatMessage(format, args));
        }

    }

    public void warn(String format, Object... args) {
        if (this.isLoggable(Log.WARN)) {
            Log.w(this.tag, this.formatMessage(format, args));
        }

    }

    public void error(String format, Object... args) {
        if (this.isLoggable(Log.ERROR)) {
            Log.e(this.tag, this.formatMessage(format, args));
        }

    }

    public void error(Throwable t, String format, Object... args) {
        if (this.isLoggable(Log.ERROR)) {
            Log.e(this.tag, this.formatMessage(format, args), t);
        }

    }

    public void verbose(String format, Object... args) {
        if (this.isLoggable(Log.VERBOSE)) {
            Log.v(this.tag, this.formatMessage(format, args));
        }

    }

    static {
        ignoredClasses = new HashSet<>(3);
        ignoredClasses.add("dalvik.system.VMStack");
        ignoredClasses.add("java.lang.Thread");
        // getCanonicalName gives the dotted name that stack frames report for this top-level
        // class.
        ignoredClasses.add(Logger.class.getCanonicalName());
    }
}
