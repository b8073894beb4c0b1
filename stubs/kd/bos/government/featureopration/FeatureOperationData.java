/*
 * Stand-in for the host platform's FeatureOperationData: one feature-usage record (code, name).
 */
package kd.bos.government.featureopration;

public class FeatureOperationData {

	private final String code;

	private final String name;

	public FeatureOperationData(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
