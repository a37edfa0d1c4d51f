/* Stand-in for the platform library: copying data entities. */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;

public class HRDynamicObjectUtils {

    /** Copies every property but the id. */
    public static void copy(DynamicObject src, DynamicObject dst) {
        DynamicObjectUtils.copy(src, dst, false);
    }
}
