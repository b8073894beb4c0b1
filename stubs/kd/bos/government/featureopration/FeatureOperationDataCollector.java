/*
 * Stand-in for the host platform's FeatureOperationDataCollector: a sink for feature-usage
 * records.
 */
package kd.bos.government.featureopration;

public interface FeatureOperationDataCollector {

	void record(FeatureOperationData data);
}
