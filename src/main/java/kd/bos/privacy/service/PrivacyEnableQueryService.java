/*
 * Reports whether privacy features are on for the current tenant or account. The masking and
 * encryption checks read only JVM system properties named by tenant id plus a fixed suffix, and
 * report false when no request context exists. The legacy check reads its own property first and,
 * only when that property is unset or empty, reads a stored JSON system parameter and caches the
 * answer per account.
 */
package kd.bos.privacy.service;

import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.privacy.IPrivacyEnableQueryService;
import kd.bos.util.StringUtils;

public class PrivacyEnableQueryService implements IPrivacyEnableQueryService {

    /**
     * Passed as the type to getLocalCache, which prefixes it again, so the region name is this
     * constant written twice.
     */
    private static final String PRIVACY_ENABLE_QUERY_REGION = "PrivacyEnableQueryService";

    @Override
    public boolean getPrivacyDesenEnable() {

        RequestContextInfo currentRc = null;
        try {
            currentRc = RequestContextInfo.get();
        } catch (Exception e) {

        }
        // Any exception from RequestContextInfo.get() is swallowed above, so a missing or failing
        // context ends here as false.
        if (currentRc == null) {
            return false;
        }
        String tenantId = currentRc.getTenantId();

        // 如果不走此段，默认不开启隐私
        if ("true".equals(System.getProperty(tenantId + "_privacydesencenter.enable"))) {
            return true;
        }

        return false;
    }

    @Override
    public boolean getPrivacyEncryptEnable() {

        RequestContextInfo currentRc = null;
        try {
            currentRc = RequestContextInfo.get();
        } catch (Exception e) {

        }
        if (currentRc == null) {
            return false;
        }
        String tenantId = currentRc.getTenantId();

        // 如果不走此段，默认不开启隐私
        if ("true".equals(System.getProperty(tenantId + "_privacyencrycenter.enable"))) {
            return true;
        }
        return false;
    }

    @Override
    public boolean getPrivacyOldEnable() {

        RequestContextInfo currentRc = null;
        try {
            currentRc = RequestContextInfo.get();
        } catch (Exception e) {

        }
        if (currentRc == null) {
            return false;
        }
        String tenantId = currentRc.getTenantId();

        if ("true".equals(System.getProperty(tenantId + "_privacycenter.enable"))) {
            return true;
        }

        if ("false".equals(System.getProperty(tenantId + "_privacycenter.enable"))) {
            return false;
        }

        // Only an unset or empty property reaches the stored parameter. Any other value, such as
        // "yes", skips this block and ends as false.
        if (StringUtils.isEmpty(System.getProperty(tenantId + "_privacycenter.enable"))) {

            String cacheKey = "openprivacycenter-" + RequestContext.getOrCreate().getAccountId();
            LocalMemoryCache localMemoryCache = getLocalCache(PRIVACY_ENABLE_QUERY_REGION);
            Boolean result = localMemoryCache.get(cacheKey);
            // A cached value is reused until it expires or clearCache empties the region.
            if (result != null) {
                return result;
            }
            // System.getProperty没有设置需要走此段
            String privacySecurityParamSql =
                " select top 1 fdata from t_bas_sysparameter where fparamid = (select fid from t_bas_sysparaconsole where fformid='bos_filesecurityparam')";
            // The loop keeps the last fdata read. With top 1 at most one row arrives, and no row
            // leaves null.
            String privacyStr = DB.query(DBRoute.basedata, privacySecurityParamSql, rs -> {
                String fdata = null;
                while (rs.next()) {
                    fdata = rs.getString("fdata");
                }
                return fdata;
            });
            if (StringUtils.isEmpty(privacyStr)) {
                // An empty or missing parameter returns false without caching it, so each such
                // call queries again.
                return false;
            }

            Map<String, Object> map = SerializationUtils.fromJsonString(privacyStr, Map.class);
            Object value = map.get("openprivacycenter");
            Boolean finalResult = false;
            // Only a JSON boolean counts. A string "true" or an absent key leaves false, and that
            // false is cached.
            if (value instanceof Boolean) {
                finalResult = (Boolean)value;
            }
            localMemoryCache.put(cacheKey, finalResult);
            return finalResult;
        }
        return false;

    }

    @Override
    public boolean getPrivacyIsEnable() {

        // Both the masking and the encryption properties must be "true". The legacy flag is not
        // consulted.
        if (this.getPrivacyDesenEnable() && this.getPrivacyEncryptEnable()) {
            return true;
        }
        return false;
    }

    protected static LocalMemoryCache getLocalCache(String type) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1800);
        info.setMaxItemSize(500);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
            RequestContext.getOrCreate().getAccountId(), PRIVACY_ENABLE_QUERY_REGION + type, info);
    }

    protected static void clearCache() {
        LocalMemoryCache localMemoryCache = getLocalCache(PRIVACY_ENABLE_QUERY_REGION);
        localMemoryCache.clear();
    }
}
