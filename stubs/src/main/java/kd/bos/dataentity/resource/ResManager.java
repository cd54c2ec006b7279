/* Stand-in for the host platform (kd.bos), which is not to be had here: only the members this module calls. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
