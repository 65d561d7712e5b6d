// Stand-in for the host platform (kd.bos): a logger that writes to standard error. "{}" in a
// message takes the arguments in order; arguments left over are appended.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String message) {
        System.err.println("INFO  " + name + " - " + message);
    }

    public void info(String message, Object... args) {
        info(format(message, args));
    }

    public void error(String message) {
        System.err.println("ERROR " + name + " - " + message);
    }

    public void error(Throwable e) {
        error(String.valueOf(e));
    }

    public void error(String message, Throwable e) {
        error(message + ": " + e);
    }

    public void error(String message, Object... args) {
        error(format(message, args));
    }

    private static String format(String message, Object... args) {
        StringBuilder out = new StringBuilder();
        String rest = String.valueOf(message);
        int i = 0;
        int at;
        while (args != null && i < args.length && (at = rest.indexOf("{}")) >= 0) {
            out.append(rest, 0, at).append(args[i++]);
            rest = rest.substring(at + 2);
        }
        out.append(rest);
        while (args != null && i < args.length) {
            out.append(' ').append(args[i++]);
        }
        return out.toString();
    }
}
