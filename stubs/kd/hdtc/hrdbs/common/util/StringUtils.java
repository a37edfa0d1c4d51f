/* Stand-in for the platform library: string checks. */
package kd.hdtc.hrdbs.common.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
