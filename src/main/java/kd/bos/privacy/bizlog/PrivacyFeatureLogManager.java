/*
 * Decides from privacy configuration maps whether desensitization, encryption, desensitization
 * permissions or creator-visible desensitization are in use, and calls PrivacyFeatureDataLogUtil
 * once for each feature found. Every public method runs inside an EntityTraceSpan that is tagged
 * with why it returned early or what it recorded. Each method also catches every Exception and
 * only logs it, so a failure in feature logging never reaches the caller. The class keeps no
 * state, and the private constructor leaves INSTANCE as its only object.
 */
package kd.bos.privacy.bizlog;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.privacy.IPrivacyGlobalControl;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.model.DesenAuthor;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.util.StringUtils;

/**
 *
 * 隐私相关特征采集管理
 */
public class PrivacyFeatureLogManager {

    private static final Log log = LogFactory.getLog(PrivacyFeatureLogManager.class);

    /**
     * Compared case-insensitively, so a rule or algorithm of "no" or "No" also counts as unused.
     */
    private static final String NO_USE = "NO";  // 不使用

    public static final PrivacyFeatureLogManager INSTANCE = new PrivacyFeatureLogManager();

    private PrivacyFeatureLogManager(){}

    /**
     * 记录脱敏规则使用记录
     * 若字段中设置的脱敏规则不为空且不为NO，则视作使用脱敏特征
     * @param desensitizationMap 脱敏配置map
     */
    public void recordDesensitizeLog(Map<String, Map<String, Map<String, PrivacyEncryptModel>>> desensitizationMap) {
        try (EntityTraceSpan span = EntityTracer.create(this.getClass().getSimpleName(), "recordDesensitizeLog")) {
            // Null and empty input are tagged on the span, and the method returns without
            // recording anything.
            if (null == desensitizationMap || desensitizationMap.isEmpty()) {
                span.addLocaleTag("paramIsEmpty", desensitizationMap);
                return;
            }
            // Walks all three map levels and stops at the first non-null model whose rule is
            // neither empty nor NO. Null models are skipped, so a map that holds only nulls
            // records nothing. Example: rules "", "no" and any other text give a match on the
            // third model.
            boolean useDesensitize = desensitizationMap.values().stream()
                    .flatMap(midMap -> midMap.values().stream())
                    .flatMap(innerMap -> innerMap.values().stream())
                    .filter(Objects::nonNull)
                    .anyMatch(model -> (StringUtils.isNotEmpty(model.getDesensitizeRule())
                            && !NO_USE.equalsIgnoreCase(model.getDesensitizeRule())));
            // Recorded at most once per call, however many fields match.
            if (useDesensitize) {
                span.addLocaleTag("recordDesensitization", true);
                PrivacyFeatureDataLogUtil.recordDesensitization();
            }
        } catch (Exception ignore) {
            log.error("recordDesensitizeLog,error", ignore);
        }
    }

    /**
     * 记录加密规则使用记录
     * 若字段中设置的加密算法不为空且不为NO，则视作使用加密特征
     * @param encrypt 加密配置map
     */
    public void recordEncryptLog(Map<String, Map<String, PrivacyEncryptModel>> encrypt) {
        try (EntityTraceSpan span = EntityTracer.create(this.getClass().getSimpleName(), "recordEncryptLog")) {
            // Null and empty input are only tagged, and nothing is recorded.
            if (null == encrypt || encrypt.isEmpty()) {
                span.addLocaleTag("encryptIsNull", encrypt);
                return;
            }
            // Same test as for desensitization, but over two map levels and the encryption
            // algorithm. The first model whose algorithm is non-empty and not NO ends the search.
            boolean useEncrypt = encrypt.values().stream()
                    .flatMap(innerMap -> innerMap.values().stream())
                    .filter(Objects::nonNull)
                    .anyMatch(model -> (StringUtils.isNotEmpty(model.getEncryptAlgorithm())
                            && !NO_USE.equalsIgnoreCase(model.getEncryptAlgorithm())));
            if (useEncrypt) {
                span.addLocaleTag("recordEncrypt", true);
                PrivacyFeatureDataLogUtil.recordEncrypt();
            }
        } catch (Exception ignore) {
            log.error("recordEncryptLog,error", ignore);
        }
    }

    /**
     * 记录脱敏权限使用记录
     * 有一个字段的表单、导出或打印策略不为明文，则算作使用脱敏权限特征
     * @param desenPermissionMap 脱敏权限map
     * @param privacyGlobalControl 隐私全局控制
     */
    public void recordDesensitizePermissionLog(Map<String, Map<String, DesenAuthor>> desenPermissionMap, IPrivacyGlobalControl privacyGlobalControl) {
        try (EntityTraceSpan span = EntityTracer.create(this.getClass().getSimpleName(), "recordDesensitizePermissionLog")) {
            // 全局控制配置判空
            DynamicObject globalControl = privacyGlobalControl.getGlobalControl();
            if (globalControl == null) {
                span.addLocaleTag("globalControlIsNull", true);
                return;
            }
            // 查看脱敏配置
            boolean openDesenPerm = isOpenDesenPermission(globalControl);
            // 创建人可查看脱敏配置
            boolean openCreatorDesen = isOpenCreatorDesenPermission(globalControl);
            // With both settings off, the permission map is never read.
            if (!openDesenPerm && !openCreatorDesen) {  // 都没开启 无需进行后续逻辑
                span.addLocaleTag("closeDesensitizePermission", true);
                return;
            }
            // 脱敏权限list
            List<DesenAuthor> desenAuthors = desenPermissionMap.values().stream()
                    .flatMap(innerMap -> innerMap.values().stream())
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            boolean useDesenPermission = false;
            boolean useCreatorDesenPermission = false;
            // Both flags only ever change from false to true. They are computed whatever the
            // settings are, and the settings only decide when the loop may stop early. Example:
            // checkdesenperm is on and specialperm lacks CREATOR; the first author with any
            // non-PLAINTEXT policy ends the loop, and a creator author met before then still sets
            // the creator flag.
            for (DesenAuthor desenAuthor : desenAuthors) {
                useDesenPermission = (useDesenPermission || isUseDesenPermission(desenAuthor));
                useCreatorDesenPermission = (useCreatorDesenPermission || isUseCreatorDesenPermission(desenAuthor));
                if (hasUsePermissionOrNoOpen(useDesenPermission, openDesenPerm) && hasUsePermissionOrNoOpen(useCreatorDesenPermission, openCreatorDesen)) {
                    break;
                }
            }
            // The two features are recorded independently, each at most once per call.
            if (useDesenPermission) {
                span.addLocaleTag("recordDesensitizationPermission", true);
                PrivacyFeatureDataLogUtil.recordDesensitizationPermission();
            }
            if (useCreatorDesenPermission) {
                span.addLocaleTag("recordCreatorDesensitizationPermission", true);
                PrivacyFeatureDataLogUtil.recordCreatorDesensitizationPermission();
            }
        } catch (Exception ignore) {
            log.error("recordDesensitizePermissionLog,error", ignore);
        }
    }

    /**
     * 存在使用权 或者 未开启该设置，则无需继续查找
     * @param usePermissionMethod 是否已使用该权限
     * @param openPermissionSetting 是否开启该权限设置
     * @return 是否已确定结果
     */
    private boolean hasUsePermissionOrNoOpen(boolean usePermissionMethod, boolean openPermissionSetting) {
        // True means the search for this feature is settled: it is either found or its setting is
        // off.
        return usePermissionMethod || !openPermissionSetting;
    }

    private boolean isOpenDesenPermission(DynamicObject globalControl) {
        // checkdesenperm -- 查看脱敏
        return globalControl.getBoolean("checkdesenperm");
    }

    private boolean isOpenCreatorDesenPermission(DynamicObject globalControl) {
        // specialperm -- 特殊权限 CREATOR -- 创建人可查看
        String specialPerm = globalControl.getString("specialperm");
        // A case-sensitive substring test, so any specialperm text that contains CREATOR turns the
        // setting on.
        return StringUtils.isNotEmpty(specialPerm) && specialPerm.contains("CREATOR");
    }

    /**
     * 表单、导出、打印任一策略不为明文，则视作使用脱敏权限
     */
    private boolean isUseDesenPermission(DesenAuthor desenAuthor) {
        // equalsIgnoreCase returns false for null, so a missing policy counts as non-plaintext.
        // Example: form PLAINTEXT and export null gives true.
        return (!"PLAINTEXT".equalsIgnoreCase(desenAuthor.getFormPolicy()))
                || (!"PLAINTEXT".equalsIgnoreCase(desenAuthor.getExportPolicy()))
                || (!"PLAINTEXT".equalsIgnoreCase(desenAuthor.getPrintPolicy()));
    }

    /**
     * 只处理创建人可查看的埋点信息
     */
    private boolean isUseCreatorDesenPermission(DesenAuthor desenAuthor) {
        // Needs a field ident of "creator" in any case and a non-plaintext policy, so every
        // creator match is also a general desensitization-permission match.
        return "creator".equalsIgnoreCase(desenAuthor.getFieldIdent()) && isUseDesenPermission(desenAuthor);
    }

}
