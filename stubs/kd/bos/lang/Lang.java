/*
 * Stand-in for the host platform's Lang: the languages, named by their locale ids; get() is the
 * current request's language, zh_CN by default.
 */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {

	zh_CN, zh_TW, en_US;

	public static Lang get() {
		RequestContext ctx = RequestContext.get();
		if (ctx == null || ctx.getLang() == null) {
			return defaultLang();
		}
		return ctx.getLang();
	}

	public static Lang defaultLang() {
		return zh_CN;
	}
}
