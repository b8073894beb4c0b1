/*
 * Stand-in for the host platform's RequestContext: the current request's tenant, account, user,
 * language and third-party app id, held per thread (threads started from a request inherit it).
 * Setting a context starts a new request, which empties the thread's ThreadCache.
 */
package kd.bos.context;

import kd.bos.cache.ThreadCache;
import kd.bos.lang.Lang;

public class RequestContext {

	private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

	private final String tenantId;

	private final String accountId;

	private final long currUserId;

	private final Lang lang = Lang.defaultLang();

	private String api3rdAppId;

	RequestContext(String tenantId, String accountId, long currUserId) {
		this.tenantId = tenantId;
		this.accountId = accountId;
		this.currUserId = currUserId;
	}

	public static RequestContext get() {
		return CURRENT.get();
	}

	/**
	 * The current context, or a new empty one (not set on the thread) when there is none.
	 */
	public static RequestContext getOrCreate() {
		RequestContext ctx = CURRENT.get();
		return ctx != null ? ctx : new RequestContext(null, null, 0L);
	}

	/**
	 * Host side: makes ctx the thread's context (null removes it) and starts a new request.
	 */
	public static void set(RequestContext ctx) {
		if (ctx == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(ctx);
		}
		ThreadCache.clear();
	}

	public String getTenantId() {
		return tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public Lang getLang() {
		return lang;
	}

	public String getApi3rdAppId() {
		return api3rdAppId;
	}

	/**
	 * Host side: marks the request as coming from an integrated third-party app.
	 */
	public void setApi3rdAppId(String api3rdAppId) {
		this.api3rdAppId = api3rdAppId;
	}
}
