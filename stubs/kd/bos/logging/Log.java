/* Stand-in for the platform: a logger writing to standard error. */
package kd.bos.logging;

public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        StringBuilder text = new StringBuilder(message);
        int at = 0;
        for (Object arg : args) {
            at = text.indexOf("{}", at);
            if (at < 0) {
                break;
            }
            String value = String.valueOf(arg);
            text.replace(at, at + 2, value);
            at += value.length();
        }
        System.err.println(name + " INFO " + text);
    }

    /**
     * Only the throwable's toString is printed, without the stack trace that a platform logger
     * records.
     */
    public void error(String message, Throwable throwable) {
        System.err.println(name + " ERROR " + message + " " + throwable);
    }
}
