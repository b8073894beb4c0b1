/*
 * Answers whether the old, encrypt, desensitization or overall privacy switches are on by asking a
 * lazily resolved IPrivacyEnableQueryService, and reports false whenever the check throws.
 */
package kd.bos.privacy.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.IPrivacyEnableQueryService;
import kd.bos.service.ServiceFactory;

public class PrivacyEnableManager {

	private static final Log log = LogFactory.getLog(PrivacyEnableManager.class);

	/**
	 * Shared and resolved only once; when ServiceFactory lookup throws, the local
	 * PrivacyEnableQueryService is used instead.
	 */
	private static IPrivacyEnableQueryService privacyEnableQueryService = null;

	public PrivacyEnableManager() {
	}

	private static IPrivacyEnableQueryService getService() {
		if (privacyEnableQueryService == null) {
			try {
				privacyEnableQueryService = ServiceFactory.getService(IPrivacyEnableQueryService.class);
			} catch (Throwable t) {
				log.error(t);
				privacyEnableQueryService = new PrivacyEnableQueryService();
			}
		}
		return privacyEnableQueryService;
	}

	/**
	 * 旧脱敏开关是否开启
	 */
	public static boolean privacyOldIsEnable() {
		try {
			// Every switch check returns false instead of propagating an error, so a failing query
			// disables the feature.
			if (getService() == null) {
				return false;
			}
			return getService().getPrivacyOldEnable();
		} catch (Exception e) {
			log.error("privacyOldIsEnable fail:", e);
			return false;
		}
	}

	/**
	 * 新脱敏开关是否开启
	 */
	public static boolean privacyEncryptIsEnable() {
		try {
			if (getService() == null) {
				return false;
			}
			return getService().getPrivacyEncryptEnable();
		} catch (Exception e) {
			log.error("privacyEncryptIsEnable fail:", e);
			return false;
		}
	}

	/**
	 * 逻辑脱敏开关是否开启
	 */
	public static boolean privacyDesenIsEnable() {
		try {
			if (getService() == null) {
				return false;
			}
			return getService().getPrivacyDesenEnable();
		} catch (Exception e) {
			log.error("privacyDesenIsEnable fail:", e);
			return false;
		}
	}

	/**
	 * 所有脱敏开关是否开启
	 */
	public static boolean privacyIsEnable() {
		try {
			if (getService() == null) {
				return false;
			}
			return getService().getPrivacyIsEnable();
		} catch (Exception e) {
			log.error("privacyIsEnable fail:", e);
			return false;
		}
	}
}
