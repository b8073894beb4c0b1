/*
 * Base of the desensitize strategies: desensitize hands the value to desensitizeInternal, replace
 * puts a mask character on a range of positions, and getDefaultValue is the mask shown for values
 * a strategy cannot mask.
 */
package kd.bos.privacy.strategy;

import kd.bos.privacy.IDesensitizeStrategy;
import kd.bos.privacy.model.PrivacyEncryptModel;

public abstract class AbstractDesensitizeStrategy implements IDesensitizeStrategy {

	private static final String DEFAULT_VALUE = "******";

	@Override
	public String desensitize(PrivacyEncryptModel encryptModel, Object value) {
		return desensitizeInternal(encryptModel, value);
	}

	protected abstract String desensitizeInternal(PrivacyEncryptModel encryptModel, Object value);

	/**
	 * 将[start, end)位置的字符替换为掩码字符
	 */
	protected String replace(String value, int start, int end, char mask) {
		StringBuilder sb = new StringBuilder(value);
		for (int i = start; i < end; i++) {
			sb.setCharAt(i, mask);
		}
		return sb.toString();
	}

	protected String getDefaultValue() {
		return DEFAULT_VALUE;
	}
}
