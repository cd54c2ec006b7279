/* Stand-in for the host platform (kd.bos), which is not to be had here: only the members this module calls. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
