/*
 * Stand-in for the host platform's PrivacyCenterUtils: gives the IPrivacyCenterService that
 * ServiceFactory finds with java.util.ServiceLoader.
 */
package kd.bos.dataentity.privacy;

import kd.bos.service.ServiceFactory;

public class PrivacyCenterUtils {

	public static IPrivacyCenterService getService() {
		return ServiceFactory.getService(IPrivacyCenterService.class);
	}
}
