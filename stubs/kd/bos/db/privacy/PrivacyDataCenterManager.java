/*
 * Stand-in for the host platform's PrivacyDataCenterManager: hands out the encrypt and permission
 * services that ServiceFactory finds with java.util.ServiceLoader; the center is enabled when the
 * permission service says privacy is enabled.
 */
package kd.bos.db.privacy;

import kd.bos.service.ServiceFactory;

public class PrivacyDataCenterManager {

	public static boolean isEnable() {
		return getPermissionService().isPrivacyEnable();
	}

	public static IPrivacyEncryptService getEncryptService() {
		return ServiceFactory.getService(IPrivacyEncryptService.class);
	}

	public static IPrivacyDataPermissionService getPermissionService() {
		return ServiceFactory.getService(IPrivacyDataPermissionService.class);
	}
}
