/*
 * Stand-in for the host platform's default feature collector: logs each record (at INFO, through
 * kd.bos.logging under this class's name) instead of sending it anywhere.
 */
package kd.bos.government.featureopration;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class KafkaCollectorImpl implements FeatureOperationDataCollector {

	private static final Log log = LogFactory.getLog(KafkaCollectorImpl.class);

	@Override
	public void record(FeatureOperationData data) {
		log.info("feature operation {} {}", data.getCode(), data.getName());
	}
}
