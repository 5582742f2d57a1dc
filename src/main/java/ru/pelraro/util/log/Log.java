/*
 * Each class gets a Log built from its LogConfig annotation: the tag (the simple class name when
 * none is given) and the lowest level printed. print() passes a message on only if the global
 * switch is on and its level is not below the logger's.
 */
package ru.pelraro.util.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Logger of a class: its tag and lowest level come from the class's {@link LogConfig}.
 * Output goes to android.util.Log while logging is enabled.
 */
public class Log {

    public enum Level {
        /**
         * Declaration order counts: print compares levels by position, V lowest and E highest.
         */
        V(android.util.Log.VERBOSE), D(android.util.Log.DEBUG), I(android.util.Log.INFO),
        W(android.util.Log.WARN), E(android.util.Log.ERROR);

        private final int mPriority;

        Level(int priority) {
            mPriority = priority;
        }
    }

    /**
     * Runtime retention lets getLog read the annotation by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface LogConfig {
        Level logLevel() default Level.D;

        String logTag() default "";
    }

    /**
     * One switch for all loggers; volatile so other threads see a change.
     */
    private static volatile boolean sEnabled = true;

    private final String mTag;
    private final Level mLevel;

    private Log(String tag, Level level) {
        mTag = tag;
        mLevel = level;
    }

    public static Log getLog(Class<?> clazz) {
        LogConfig config = clazz.getAnnotation(LogConfig.class);
        if (config == null) {
            // A class without LogConfig logs at D and above under its simple name.
            return new Log(clazz.getSimpleName(), Level.D);
        }
        String tag = config.logTag().isEmpty() ? clazz.getSimpleName() : config.logTag();
        return new Log(tag, config.logLevel());
    }

    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    public void debug(String message) {
        print(Level.D, message, null);
    }

    public void info(String message) {
        print(Level.I, message, null);
    }

    public void info(String message, Throwable error) {
        print(Level.I, message, error);
    }

    public void warn(String message) {
        print(Level.W, message, null);
    }

    public void error(String message) {
        print(Level.E, message, null);
    }

    private void print(Level level, String message, Throwable error) {
        if (sEnabled && level.compareTo(mLevel) >= 0) {
            android.util.Log.println(level.mPriority, mTag,
                    error == null ? message : message + '\n' + android.util.Log.getStackTraceString(error));
        }
    }
}
