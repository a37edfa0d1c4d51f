/* Stand-in for the platform library: string checks. */
package kd.hr.hbp.common.util;

public class HRStringUtils extends kd.bos.dataentity.utils.StringUtils {
}
