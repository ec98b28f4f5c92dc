// Stand-in for the Loggly logging-service client library (com.loggly), written from how
// LogglyWrapper calls it.
package com.loggly;

public interface ILogglyClient {
    void setTags(String... tags);

    boolean log(String message);
}
