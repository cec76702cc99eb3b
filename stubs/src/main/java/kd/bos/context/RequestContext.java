// Stand-in for the host platform's RequestContext: the current user, org, tenant and client path, set by the caller.
package kd.bos.context;

public class RequestContext {
    private static RequestContext current;
    private String userId;
    private long orgId;
    private String tenantCode;
    private String clientFullContextPath;

    public static RequestContext get() {
        return current;
    }

    /** Sets (or with null clears) the current context. */
    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null ? 0L : Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = tenantCode;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
