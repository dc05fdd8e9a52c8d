/*
 * Logging interface with a name, a check per level (trace, debug, info, warn, error) plus
 * isLoggable for a LogLevel, and three log forms per level: message only, one argument and two
 * arguments.
 */
package unnamed;

public interface Logger3 {

  void debugOnly(final String format);

  void debugTwo(final String format, final Object arg1, final Object arg2);

  void debugWith(final String format, final Object arg);

  String getName();

  void infoOnly(final String format);

  void infoTwo(final String format, final Object arg1, final Object arg2);

  void infoWith(final String format, final Object arg);

  boolean isDebugEnabled();

  boolean isErrorEnabled();

  boolean isInfoEnabled();

  boolean isLoggable(final LogLevel priority);

  boolean isTraceEnabled();

  boolean isWarnEnabled();

  void traceOnly(final String format);

  void traceTwo(final String format, final Object arg1, final Object arg2);

  void traceWith(final String format, final Object arg);

  void warnOnly(final String format);

  void warnTwo(final String format, final Object arg1, final Object arg2);

  void warnWith(final String format, final Object arg);

  void errorOnly(final String format);

  void errorTwo(final String format, final Object arg1, final Object arg2);

  void errorWith(final String format, final Object arg);

}
