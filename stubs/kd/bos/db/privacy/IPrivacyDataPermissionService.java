/*
 * Stand-in for the host platform's IPrivacyDataPermissionService: the display strategy of a
 * desensitized field ("PLAINTEXT", "CLICKVIEW", "DESENSITIZE") for the current user, and the
 * decrypt permission check (a KDException when refused).
 */
package kd.bos.db.privacy;

public interface IPrivacyDataPermissionService {

	String getDesensitizeStrategy(String entity, String prop, String operateType);

	String getDesensitizeStrategy(String entity, String prop, String operateType, Object dObj);

	void checkDecryptPermission(String entity, String prop, String operateType, String operateTerminal, Object dObj);

	String getDefaultStrategy();

	boolean isSupportSearch();

	void clearCache();

	boolean isPrivacyEnable();
}
