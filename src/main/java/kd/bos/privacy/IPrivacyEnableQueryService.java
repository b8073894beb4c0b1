/*
 * The privacy switches that PrivacyEnableManager asks for; PrivacyEnableQueryService answers them
 * and the host finds it through ServiceFactory.
 */
package kd.bos.privacy;

public interface IPrivacyEnableQueryService {

	boolean getPrivacyOldEnable();

	boolean getPrivacyEncryptEnable();

	boolean getPrivacyDesenEnable();

	boolean getPrivacyIsEnable();
}
