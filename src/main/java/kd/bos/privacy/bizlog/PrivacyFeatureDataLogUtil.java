/*
 * Reports privacy feature usage by building a FeatureOperationData from a fixed code and label and
 * passing it to one collector that all callers share. Each method records one feature per call and
 * does no deduplication, so callers decide when a feature counts as used.
 */
package kd.bos.privacy.bizlog;

import kd.bos.government.featureopration.FeatureOperationData;
import kd.bos.government.featureopration.FeatureOperationDataCollector;
import kd.bos.government.featureopration.KafkaCollectorImpl;

/**
 *
 * 隐私相关特征数据采集工具类
 */
public class PrivacyFeatureDataLogUtil {

    /**
     * Created once when the class loads, and every record method goes through this one instance.
     */
    private static FeatureOperationDataCollector reporter = new KafkaCollectorImpl();

    /**
     * 记录脱敏特征使用
     */
    public static void recordDesensitization(){
        reporter.record(new FeatureOperationData("FB-20250616-0005", "desensitization"));
    }

    /**
     * 记录加密特征使用
     */
    public static void recordEncrypt(){
        reporter.record(new FeatureOperationData("FB-20250616-0006", "encrypt"));
    }

    /**
     * 记录脱敏权限特征使用
     */
    public static void recordDesensitizationPermission(){
        reporter.record(new FeatureOperationData("FB-20250616-0007", "desensitization permission"));
    }

    /**
     * 记录创建人可查看脱敏特征使用
     */
    public static void recordCreatorDesensitizationPermission(){
        reporter.record(new FeatureOperationData("FB-20250616-0008", "creator desensitization permission"));
    }

}
