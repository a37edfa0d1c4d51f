/* Stand-in for the platform: the request context, with a fixed user and org id. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return 1L;
    }

    public long getOrgId() {
        return 100000L;
    }
}
