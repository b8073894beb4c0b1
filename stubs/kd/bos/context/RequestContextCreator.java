/*
 * Stand-in for the host platform's RequestContextCreator: sets a new request context for a
 * tenant, account and user on the current thread.
 */
package kd.bos.context;

public class RequestContextCreator {

	public static void createBatch(String tenantId, String accountId, String userId) {
		RequestContext.set(new RequestContext(tenantId, accountId, Long.parseLong(userId)));
	}
}
