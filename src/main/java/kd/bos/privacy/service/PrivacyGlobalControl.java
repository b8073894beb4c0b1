/*
 * Supplies the privacy global control record and its eye switch. The record is loaded through
 * BusinessDataServiceHelper's cache and then held in a per-account local memory cache, so later
 * calls skip the load.
 */
package kd.bos.privacy.service;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.privacy.IPrivacyGlobalControl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PrivacyGlobalControl implements IPrivacyGlobalControl {

    private static final String CACHE_PRIVACYCENTER = "CACHE_PRIVACYCENTER";

    private static final String CACHE_GLOBALCONTROL = "globalcontrol";

    /**
     * Returned by isEyeSwitch when no global control record can be loaded.
     */
    private static boolean DEFAULT_EYESWITCH = Boolean.FALSE;

    public boolean isEyeSwitch() {
        DynamicObject globalControl = getGlobalControl();
        if (globalControl != null) {
            return globalControl.getBoolean("eyeswitch");
        }
        return DEFAULT_EYESWITCH;
    }

    @Override
    public DynamicObject getGlobalControl() {

        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_GLOBALCONTROL);
        String cacheKey = "privacy_global_control";
        DynamicObject dynamicObject = localMemoryCache.get(cacheKey);
        if (dynamicObject != null) {
            return dynamicObject;
        }
        dynamicObject = this.loadSingleFromCache("privacy_global_control", new QFilter[0]);
        // A null load is not cached, so every call repeats the load until a record exists.
        if (dynamicObject != null) {
            localMemoryCache.put(cacheKey, dynamicObject);
        }
        return dynamicObject;
    }

    private DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, filters);
    }

    /**
     * Regions are keyed by account id and named CACHE_PRIVACYCENTER followed by type, for example
     * "CACHE_PRIVACYCENTERglobalcontrol". Each region holds at most 100 items and has a timeout of
     * 1800.
     */
    private static LocalMemoryCache getLocalCache(String type) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(1800);
        info.setMaxItemSize(100);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
            RequestContext.getOrCreate().getAccountId(), CACHE_PRIVACYCENTER + type, info);
    }

    /**
     * Clears only the current account's region. A reload happens on the next getGlobalControl
     * call.
     */
    protected static void clearCache() {
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_GLOBALCONTROL);
        localMemoryCache.clear();
    }
}
