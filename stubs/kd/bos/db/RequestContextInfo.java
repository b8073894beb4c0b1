/*
 * Stand-in for the host platform's RequestContextInfo: the database layer's view of the current
 * request context; null when the thread has none.
 */
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {

	private final String tenantId;

	private RequestContextInfo(String tenantId) {
		this.tenantId = tenantId;
	}

	public static RequestContextInfo get() {
		RequestContext ctx = RequestContext.get();
		return ctx == null ? null : new RequestContextInfo(ctx.getTenantId());
	}

	public String getTenantId() {
		return tenantId;
	}
}
