/* Stand-in for the platform library: emptiness checks. */
package kd.hdtc.hrdbs.common.util;

public class ObjectUtils extends kd.bos.dataentity.utils.ObjectUtils {
}
