/* Stand-in for the platform: a logger writing to standard error. */
package kd.bos.logging;

import java.util.Arrays;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        System.err.println(name + " INFO " + message + " " + Arrays.toString(args));
    }

    public void error(String message, Throwable throwable) {
        System.err.println(name + " ERROR " + message + " " + throwable);
    }
}
