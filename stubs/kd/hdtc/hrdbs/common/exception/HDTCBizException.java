/* Stand-in for the platform library: a business error shown to the user. */
package kd.hdtc.hrdbs.common.exception;

public class HDTCBizException extends RuntimeException {

    public HDTCBizException(String message) {
        super(message);
    }
}
