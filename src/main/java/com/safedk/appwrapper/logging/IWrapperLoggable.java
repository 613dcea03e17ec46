/*
 * Logging calls at four levels, plus one that reports an exception.
 */
package com.safedk.appwrapper.logging;

/**
 * The wrapper's logger.
 */
public interface IWrapperLoggable {
    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void exception(Exception e);
}
