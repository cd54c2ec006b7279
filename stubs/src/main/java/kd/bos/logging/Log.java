/* Stand-in for the host platform (kd.bos), which is not to be had here: only the members this module calls. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void warn(String message) {
        System.err.println("WARN " + name + " - " + message);
    }

    public void error(String message, Throwable error) {
        System.err.println("ERROR " + name + " - " + message);
        error.printStackTrace();
    }
}
