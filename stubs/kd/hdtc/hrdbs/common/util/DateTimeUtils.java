/* Stand-in for the platform library: the current time. */
package kd.hdtc.hrdbs.common.util;

import java.util.Date;

public class DateTimeUtils {

    public static Date getNowDateTime() {
        return new Date();
    }
}
