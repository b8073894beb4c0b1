/*
 * A desensitization rule: masks a value for a field's encrypt model. getStrategyName is the rule
 * id that DesensitizeStrategyFactory looks strategies up by.
 */
package kd.bos.privacy;

import kd.bos.privacy.model.PrivacyEncryptModel;

public interface IDesensitizeStrategy {

	String desensitize(PrivacyEncryptModel encryptModel, Object value);

	String getStrategyName();
}
