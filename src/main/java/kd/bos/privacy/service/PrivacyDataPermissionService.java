/*
 * Decides, for the current user, whether a privacy-protected field is shown as plaintext,
 * click-to-view or desensitized, and enforces that choice when decryption is requested.
 * getDesensitizeStrategy first asks a desensitization plugin and otherwise walks a fallback chain:
 * the global check switch, API callers, grants to the user, grants through user groups and roles,
 * a creator rule from the global control record, and finally the form default from
 * PrivacyEncryptService. Grants are read from the sys database by joining authority,
 * permitted-user and scheme-config rows for one scheme group, and are then held in an
 * account-scoped local memory cache. Per-thread results are memoized in ThreadCache, and
 * clearCache empties the local cache so changed grants are seen before the 30-minute timeout.
 */
package kd.bos.privacy.service;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.IPrivacyGlobalControl;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.IPrivacyDataPermissionService;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.entity.property.CreaterProp;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.bizlog.PrivacyFeatureLogManager;
import kd.bos.privacy.desen.DesenContextArgs;
import kd.bos.privacy.desen.DesenOperateType;
import kd.bos.privacy.desen.DesenStrategy;
import kd.bos.privacy.desen.IPrivacyDesenPluginProxy;
import kd.bos.privacy.model.DesenAuthor;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 脱敏相关业务服务
 *
 */
public class PrivacyDataPermissionService implements IPrivacyDataPermissionService {
    private static final Log log = LogFactory.getLog(PrivacyDataPermissionService.class);

    /**
     * Distributed cache key that clearCache removes, together with the scheme-limit and
     * field-count keys.
     */
    private static final String CACHE_KEY_TOTALCOUNT = "TOTALCOUNT";

    /** 分布式缓存的区域名称。 **/
    private static final String CACHE_KEY = "privacy-permission";

    private static final int CACHE_USERCLICKCOUNT_TIMEOUT = 60 * 60;

    private static final int CACHE_USER_MESSAGE_TIMEOUT = 60 * 60;

    /** 脱敏策略的缓存key */
    private static final String CACHE_DESENSITIZE_STRATEGY = "DesensitizeStrategy";

    private static final String CACHE_SCHEMELIMIT = "CACHE_SCHEMELIMIT";

    private static final String CACHE_KEY_FIELD_COUNT = "FIELDCOUNT";

    private static final String BOS_PRIVACY_IMPLEMENT = "bos-privacy-implement";

    /**
     * Supplies the scheme group id of an entity, the check that a field is desensitized, and the
     * form-level fallback strategy.
     */
    private final PrivacyEncryptService privacyService = new PrivacyEncryptService();

    /**
     * Distributed cache in the privacy-permission region; in this class it is only used by
     * clearCache to drop keys.
     */
    private static final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_KEY, new DistributeCacheHAPolicy(true, true));

    /**
     * Prefix for local memory cache regions; getLocalCache appends the cache type, giving for
     * example PrivacyDataPermissionServiceDesensitizeStrategy.
     */
    private static final String PRIVACY_PERMISSION_SERVICE_REGION = "PrivacyDataPermissionService";

    /**
     * Routes the DataSet queries of getDesenStrategyAuthor to DB.queryDataSet through the IDB
     * interface rather than calling DB directly.
     */
    private IDB db = new IDB() {

        @Override
        public DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
            return DB.queryDataSet(algoKey, dbRoute, sql);
        }

        @Override
        public DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, SqlParameter[] selectParas) {
            return DB.queryDataSet(algoKey, dbRoute, sql, selectParas);
        }

    };

    /**
     * 获取动态的脱敏策略
     *
     * @param entity 单据标识
     * @param prop 字段标识
     * @param operateType 操作类型
     * @return 指定单据字段，指定操作类型脱敏策略
     */
    @Deprecated
    @Override
    public String getDesensitizeStrategy(String entity, String prop, String operateType) {
        // Passes a null object, so the result cannot depend on a specific record's id, its scheme
        // group or its creator.
        return getDesensitizeStrategy(entity, prop, operateType, null);
    }
    @Override
    public String getDesensitizeStrategy(String entity, String prop, String operateType, Object dObj) {
        // LIST requests ignore the record, so every row of a list shares one cache key and one
        // result.
        if ("LIST".equals(operateType)) {
            dObj = null;
        }
        Object objId;
        if (dObj instanceof DynamicObject){
            objId = ((DynamicObject) dObj).getPkValue();
        } else {
            objId = dObj;
        }
        // Key joins all four inputs with @@, for example order@@phone@@FORM@@1001; a missing
        // record gives the text null as the last part.
        String key = String.join("@@", entity, prop, operateType, String.valueOf(objId));
        Object finalDObj = dObj;
        return ThreadCache.get(key, () -> {
            DesenOperateType desenOperateType = null;
            // API and empty operation types skip the plugin, because no DesenOperateType is built
            // for them and the proxy is called only when one exists.
            if (StringUtils.isNotEmpty(operateType) && !"API".equalsIgnoreCase(operateType)) {
                desenOperateType = DesenOperateType.valueOf(operateType);
            }
            DesenContextArgs desenContextArgs = new DesenContextArgs();
            desenContextArgs.setEntity(entity);
            desenContextArgs.setProp(prop);
            desenContextArgs.setOperateType(desenOperateType);
            desenContextArgs.setdObj(finalDObj);
            String strategy = null;
            if (desenOperateType != null) {
                IPrivacyDesenPluginProxy proxy = IPrivacyDesenPluginProxy.create();
                if (proxy != null) {
                    DesenStrategy desenStrategy = proxy.getDesenStrategy(desenContextArgs);
                    if (desenStrategy != null) {
                        strategy = desenStrategy.toString();
                    }
                }
            }
            // An empty plugin answer counts as no answer, so the default chain decides.
            if (StringUtils.isEmpty(strategy)) {
                strategy = getDefaultDesenStrategy(entity, prop, operateType, finalDObj);
            }
            return strategy;
        });
    }

    /**
     * Resolution order: switch off gives CLICKVIEW; empty type gives the default strategy; API
     * depends on the caller; otherwise user grant, then group/role grant, then creator rule, then
     * form default or default strategy.
     */
    private String getDefaultDesenStrategy(String entity, String prop, String operateType, Object dObj) {
        if (!isCheckDesenPerm()) {
            return "CLICKVIEW";
        }
        if (StringUtils.isEmpty(operateType)) {
            return getDefaultStrategy();
        }

        if ("API".equals(operateType)) {
            return getDesensitizeStrategyByAPI(entity);
        }
        String operType;
        if ("LIST".equals(operateType)) {
            operType = "FORM";
        } else {
            operType = operateType;
        }
        // Concatenating with an empty string turns the group id into a String, which is used in
        // the cache keys and bound as a BIGINT parameter.
        String groupId = this.privacyService.getGroupId(entity, dObj) + "";

        // 先检查用户
        String strategy = getDesenStrategy(entity, prop, operType, groupId);
        if (strategy == null) {
            // 再检查用户组
            strategy = getDesenStrategyByUserGrp(entity, prop, operType, groupId);
        }
        if (strategy == null) {
            // 检查是否是创建者, 并且针对创建者设置了特殊的密评方案
            // 如果设置了则走设置的方案, 如果没有设置则走原有的校验逻辑
            if (isCheckDesenPerm() && isCurrentUserCreator(dObj)) {
                DynamicObject globalDObj = getGlobalControl();
                // An empty desenrule means no special creator scheme, so evaluation continues with
                // the form or default strategy.
                String desenrule = globalDObj.getString("desenrule");
                if (StringUtils.isNotEmpty(desenrule)) {
                    return desenrule;
                }
            }
            if ("FORM".equals(operType)) {
                Lang lang = RequestContext.getOrCreate().getLang();
                // 如果获取不到语言，则返回默认值
                if (null == lang) {
                    lang = Lang.defaultLang();
                }
                // FORM falls back to the field's configured form strategy in the request language;
                // EXPORT, PRINT and other types get getDefaultStrategy, which is DESENSITIZE here.
                strategy = this.privacyService.getDesenStrategy(entity, prop, String.valueOf(lang), dObj);
            } else {
                strategy = getDefaultStrategy();
            }
        }
        return strategy;
    }

    /**
     * Returns true only when the record is a DynamicObject, the global specialperm text contains
     * CREATOR, the type has a creator property of type CreaterProp, and the creator's primary key
     * equals the current user id.
     */
    private boolean isCurrentUserCreator(Object dObj) {
        if (dObj instanceof DynamicObject) {
            DynamicObject globalDObj = getGlobalControl();
            if (globalDObj != null) {
                String specialPerm = globalDObj.getString("specialperm");
                if (StringUtils.isNotEmpty(specialPerm) && specialPerm.contains("CREATOR")) {
                    DynamicObject dynamicObject = (DynamicObject) dObj;
                    DynamicObjectType dt = dynamicObject.getDynamicObjectType();
                    if (dt != null) {
                        DynamicProperty creatorProp = dt.getProperty("creator");
                        if (creatorProp instanceof CreaterProp) {
                            Object creator = creatorProp.getValueFast(dynamicObject);
                            if (creator instanceof DynamicObject) {
                                Object creatorId = ((DynamicObject) creator).getPkValue();
                                // The key is compared with equals against the boxed current user
                                // id, so a null creator key gives false.
                                if (creatorId != null && creatorId.equals(RequestContext.get().getCurrUserId())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks up the group/role grant for one entity and field; a missing entity or field entry
     * returns null so the caller moves to the creator and default steps.
     */
    private String getDesenStrategyByUserGrp(String entity, String prop, String operateType, String groupId) {
        Map<String, Map<String, DesenAuthor>> map = getDesenStrategyUserGrp(groupId);
        Map<String, DesenAuthor> entityMap = map.get(entity);
        if (entityMap == null) {
            return null;
        }
        DesenAuthor desenAuthor = entityMap.get(prop);
        return desenAuthor == null ? null : desenAuthor.getPolicyByOperateType(operateType);
    }

    /**
     * The first key, built from the user id, && and the group id, memoizes the user's group and
     * role ids in ThreadCache; the local memory cache key is then rebuilt from the user id, the
     * quoted id string and the group id.
     */
    private Map<String, Map<String, DesenAuthor>> getDesenStrategyUserGrp(String groupId) {
        long currUserId = RequestContext.get().getCurrUserId();
        String cacheKey = "UserGrp" + currUserId + "&&" + groupId;
        FourTuple<String, Set<Long>, List<Long>, Set<String>> tuple = getCombinationIds(currUserId, cacheKey);
        String combinationIds = tuple.item1;

        Map<String, Map<String, DesenAuthor>> result = null;
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_DESENSITIZE_STRATEGY);
        // A user with no groups, business roles or roles skips the query and ends with an empty
        // map.
        if (!StringUtils.isBlank(combinationIds)) {
            cacheKey = "UserGrp" + currUserId + "&&" + combinationIds + "&&" + groupId;
            // 优先从本地缓存中取
            result = localMemoryCache.get(cacheKey);
            if (result != null) {
                return result;
            }
            // Group ids and business role ids are numeric and are matched on fbasedataid; role ids
            // are strings and are matched on fpermrolesid.
            List<Long> numericValues = new ArrayList<>();
            List<String> stringValues = new ArrayList<>();
            numericValues.addAll(tuple.item2);
            numericValues.addAll(tuple.item3);
            stringValues.addAll(tuple.item4);
            result = new HashMap<>(8);
            if (!StringUtils.isBlank(combinationIds)) {
                StringBuilder sqls = new StringBuilder();
                List<SqlParameter> paramList = new ArrayList<>();
                sqls.append(  "SELECT A.fentryid, A.ffieldident, A.fentitynumber, A.fformpolicy,        A.fexportpolicy, A.fprintpolicy, A.fusertype FROM t_privacy_desen_authority A INNER JOIN t_privacy_scheme_permuser B ON A.fentryid = B.fentryid INNER JOIN T_PRIVACY_SCHEME_CONFIG C ON A.fid = C.fid ");

                StringBuilder conditionBuilder = new StringBuilder();
                boolean hasConditions = false;

                // 用户组与业务角色按 fbasedataid 匹配，通用角色按 fpermrolesid 匹配
                if (!numericValues.isEmpty()) {
                    addInCondition(conditionBuilder, paramList, "B.fbasedataid", numericValues, Types.BIGINT);
                    hasConditions = true;
                }
                if (!stringValues.isEmpty()) {
                    if (hasConditions) {
                        conditionBuilder.append(" OR ");
                    }
                    addInCondition(conditionBuilder, paramList, "B.fpermrolesid", stringValues, Types.VARCHAR);
                    hasConditions = true;
                }
                if (hasConditions) {
                    // Both IN lists sit in one parenthesised OR, so the AND on group and type
                    // applies to the whole match, for example WHERE (B.fbasedataid IN (?,?) OR
                    // B.fpermrolesid IN (?)) AND C.fgroupid = ? AND B.ftype != ?.
                    sqls.append("WHERE (").append(conditionBuilder).append(") ");
                }

                if (hasConditions) {
                    sqls.append( "AND C.fgroupid = ? AND B.ftype != ?");
                } else {
                    sqls.append("WHERE C.fgroupid = ? AND B.ftype != ?");
                }
                paramList.add(new SqlParameter(Types.BIGINT, groupId));
                // Rows whose permitted-user type is 0 are excluded; the two trailing parameters
                // follow the IN parameters, in the same order as the placeholders.
                paramList.add(new SqlParameter(Types.VARCHAR, "0"));
                SqlParameter[] params = paramList.toArray(new SqlParameter[0]);

                result = DB.query(new DBRoute("sys"), sqls.toString(), params, dataSet -> {
                    Map<String, Map<String, DesenAuthor>> finalResult = new HashMap<>(8);
                    while (dataSet.next()) {
                        String entitynumber = dataSet.getString("fentitynumber");
                        Map<String, DesenAuthor> entityMap = finalResult.get(entitynumber);
                        if (entityMap == null) {
                            entityMap = new HashMap<>(8);
                            finalResult.put(entitynumber, entityMap);
                        }
                        String field = dataSet.getString("ffieldident");
                        String formPolicy = dataSet.getString("fformpolicy");
                        String exportPolicy = dataSet.getString("fexportpolicy");
                        String printPolicy = dataSet.getString("fprintpolicy");
                        DesenAuthor desenAuthor = entityMap.get(field);
                        if (desenAuthor == null) {
                            desenAuthor = new DesenAuthor();
                            desenAuthor.setEntityNumber(entitynumber);
                            desenAuthor.setFieldIdent(field);
                            entityMap.put(field, desenAuthor);
                            desenAuthor.setFormPolicy(formPolicy);
                            desenAuthor.setExportPolicy(exportPolicy);
                            desenAuthor.setPrintPolicy(printPolicy);
                        } else {
                            mergePolicies(desenAuthor, formPolicy, exportPolicy, printPolicy);
                        }
                    }
                    return finalResult;

                });
            }

        }
        // An empty map is stored too, so an entity with no grants is answered from the cache
        // instead of being queried again.
        if (result == null || result.isEmpty()) {
            result = Collections.emptyMap();
        }
        // Stores under whichever key was assigned last, so with no group or role ids the entry
        // goes under the first UserGrp key.
        localMemoryCache.put(cacheKey, result);
        return result;
    }


    /**
     * Appends one placeholder and one typed parameter per value, then drops the trailing comma, so
     * three values give column IN (?,?,?); callers pass only non-empty lists, because with an
     * empty list the deleted character would be the opening parenthesis.
     */
    private void addInCondition(StringBuilder sqlBuilder, List<SqlParameter> paramList, String columnName, List<?> values, int sqlType) {
        sqlBuilder.append(columnName).append(" IN (");
        for (int i = 0; i < values.size(); i++) {
            sqlBuilder.append("?,");
            paramList.add(new SqlParameter(sqlType, values.get(i)));
        }
        sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
        sqlBuilder.append(")");
    }

    /**
     * Memoized per thread under cacheKey; returns the quoted id string, user group ids, business
     * role ids and role ids from PermissionServiceHelper.
     */
    private FourTuple<String, Set<Long>, List<Long>, Set<String>> getCombinationIds(long currUserId, String cacheKey) {
        return ThreadCache.get(cacheKey, new CacheLoader<FourTuple<String, Set<Long>, List<Long>, Set<String>>>() {
            @Override
            public FourTuple<String, Set<Long>, List<Long>, Set<String>> load() {
                List<Object> combinationList = new ArrayList<>();
                Set<Long> uidGrpIdSet = new HashSet<>();
                Set<Long> userIdSet = new HashSet<>(1);
                userIdSet.add(currUserId);
                Map<Long, Set<Long>> uidGrpIdSetMap = PermissionServiceHelper.getUIdGrpIdSetMap(userIdSet);
                if (uidGrpIdSetMap != null && !uidGrpIdSetMap.isEmpty()) {
                    // Without an entry in the helper's map the user keeps the empty set created
                    // above.
                    uidGrpIdSet = uidGrpIdSetMap.get(currUserId);
                }
                List<Long> bizRolesByUserID = PermissionServiceHelper.getBizRolesByUserID(currUserId);
                Set<String> rolesByUser = PermissionServiceHelper.getRolesByUser(currUserId);
                combinationList.addAll(uidGrpIdSet);
                combinationList.addAll(bizRolesByUserID);
                combinationList.addAll(rolesByUser);
                return new FourTuple<>(changeListToSqlStr(combinationList), uidGrpIdSet, bizRolesByUserID, rolesByUser);
            }
        });
    }


    /**
     * Lower number means more permissive access: PLAINTEXT 0, CLICKVIEW 1, DESENSITIZE 2.
     */
    private static final Map<String, Integer> priorityOrderMap = new HashMap<>(3);

    static {
        priorityOrderMap.put("PLAINTEXT", 0);
        priorityOrderMap.put("CLICKVIEW", 1);
        priorityOrderMap.put("DESENSITIZE", 2);
    }

    /**
     * Returns the more permissive of the new value next and the current value, keeping current on
     * ties; once current is PLAINTEXT it is returned without looking up next.
     */
    private String comparePriority(String next, String current) {
        if ("PLAINTEXT".equals(current)) {
            return current;
        }
        int nextRank = priorityOrderMap.get(next);
        int currentRank = priorityOrderMap.get(current);
        if (nextRank == currentRank) {
            return current;
        }
        return nextRank < currentRank ? next : current;
    }

    /**
     * Merges a further grant for a field that already has an author, keeping the more permissive
     * value of each policy.
     */
    private void mergePolicies(DesenAuthor desenAuthor, String formPolicy, String exportPolicy, String printPolicy) {
        desenAuthor.setFormPolicy(comparePriority(formPolicy, desenAuthor.getFormPolicy()));
        desenAuthor.setExportPolicy(comparePriority(exportPolicy, desenAuthor.getExportPolicy()));
        desenAuthor.setPrintPolicy(comparePriority(printPolicy, desenAuthor.getPrintPolicy()));
    }


    /**
     * 集合转化为拼接sql的字符串
     */
    private static String changeListToSqlStr(List<Object> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (Object item : list) {
            if (item == null) {
                continue;
            }
            String val = String.valueOf(item);
            if (StringUtils.isBlank(val)) {
                continue;
            }
            sb.append('\'').append(val).append("',");
        }
        String str = sb.toString();
        if (str.length() > 0) {
            return str.substring(0, str.length() - 1);
        }
        return "";
    }

    /**
     * 获取密文策略的查看权限策略,先检查用户
     *
     * @param entity 单据标识
     * @param prop 字段标识
     * @param operateType 操作类型
     * @return 指定单据字段，指定操作类型密文策略
     */
    private String getDesenStrategy(String entity, String prop, String operateType, String groupId) {
        RequestContext ctx = RequestContext.get();

        Map<String, Map<String, DesenAuthor>> map = getDesenStrategyAuthor(ctx.getCurrUserId(), groupId);
        Map<String, DesenAuthor> entityMap = map.get(entity);
        if (entityMap == null) {
            return null;
        }
        DesenAuthor desenAuthor = entityMap.get(prop);
        if (desenAuthor == null) {
            return null;
        }

        return desenAuthor.getPolicyByOperateType(operateType);
    }

    /**
     * 获取密文策略权限信息
     */
    private Map<String, Map<String, DesenAuthor>> getDesenStrategyAuthor(long userId, String groupId) {
        String cacheKey = "ALL" + userId + "-" + groupId;
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_DESENSITIZE_STRATEGY);

        // 优先从本地缓存中取
        Map<String, Map<String, DesenAuthor>> result = localMemoryCache.get(cacheKey);
        if (result != null) {
            return result;
        }
        result = new HashMap<>(8);

        String sql = "select A.fentitynumber,A.ffieldident,A.fformpolicy,A.fexportpolicy,A.fprintpolicy"
                + " from t_privacy_desen_authority A"
                + " inner join t_privacy_scheme_permuser B on A.fentryid = B.fentryid "
                + " inner join T_PRIVACY_SCHEME_CONFIG C on A.fid = C.fid"
                + " where B.FBasedataId = ? and C.fgroupid = ? ;";
        SqlParameter[] selectParas = new SqlParameter[2];
        selectParas[0] = new SqlParameter(":FBasedataId", Types.BIGINT, userId);
        selectParas[1] = new SqlParameter(":fgroupid", Types.BIGINT, groupId);

        // Failures are logged and rethrown, so nothing is cached and the next call queries again.
        try (DataSet dataSet = db.queryDataSet("getDesenStrategyAuthor", DBRoute.of("sys"), sql, selectParas)) {
            while (dataSet.hasNext()) {
                Row rs = dataSet.next();
                String entitynumber = rs.getString("fentitynumber");
                Map<String, DesenAuthor> entityMap = result.get(entitynumber);
                if (entityMap == null) {
                    entityMap = new HashMap<>(8);
                    result.put(entitynumber, entityMap);
                }
                String field = rs.getString("ffieldident");
                DesenAuthor desenAuthor = entityMap.get(field);
                if (desenAuthor == null) {
                    desenAuthor = new DesenAuthor();
                    desenAuthor.setEntityNumber(entitynumber);
                    desenAuthor.setFieldIdent(field);
                    entityMap.put(field, desenAuthor);
                    desenAuthor.setFormPolicy(rs.getString("fformpolicy"));
                    desenAuthor.setExportPolicy(rs.getString("fexportpolicy"));
                    desenAuthor.setPrintPolicy(rs.getString("fprintpolicy"));
                } else {
                    mergePolicies(desenAuthor, rs.getString("fformpolicy"), rs.getString("fexportpolicy"), rs.getString("fprintpolicy"));
                }
            }
        } catch (Exception e) {
            log.warn(e);
            throw e;
        }
        // 如果当前用户以及分配角色没有配置方案，则使用全局查看权限
        if (result.isEmpty()) {
            result = Collections.emptyMap();
        }
        localMemoryCache.put(cacheKey, result);
        // A permission log entry is written only when the map is loaded from the database, not
        // when it comes from the cache.
        PrivacyFeatureLogManager.INSTANCE.recordDesensitizePermissionLog(result, PrivacyCenterUtils.getService().getGlobalControl());
        return result;
    }

    /**
     * The entity is not used; only whether the request carries a third-party app id matters.
     */
    private String getDesensitizeStrategyByAPI(String entity) {
        RequestContext ctx = RequestContext.get();
        String api3rdAppId = ctx.getApi3rdAppId();
        // 如果是集成请求脱敏字段返回明文，非集成请求脱敏字段返回密文
        if (StringUtils.isEmpty(api3rdAppId)) {
            return "PLAINTEXT";
        }
        return "DESENSITIZE";
    }

    @Deprecated
    public void checkDecryptPermission(String entity, String prop, String operateType, String operateTerminal) {
        checkDecryptPermission(entity, prop, operateType, operateTerminal, null);
    }

    /**
     * 校验权限解密权限信息
     *
     * @param entity 单据标识
     * @param prop 字段标识
     * @param operateType 操作类型
     * @param operateTerminal 操作终端
     */
    @Override
    public void checkDecryptPermission(String entity, String prop, String operateType, String operateTerminal, Object dObj) {
        // A field that is not desensitized for this entity and language is refused outright,
        // before any strategy is worked out.
        if (!this.privacyService.isDesensitizeField(entity, prop, Lang.get().toString(), dObj)) {
            throw new KDException(PrivacyDataConstant.ERRORCODE,
                new Object[] {ResManager.loadKDString("没有权限查看数据。", "PrivacyDataPermissionService_3",
                    BOS_PRIVACY_IMPLEMENT)});
        }

        String strategy = getDesensitizeStrategy(entity, prop, operateType, dObj);
        // Any non-empty strategy other than DESENSITIZE passes, so both PLAINTEXT and CLICKVIEW
        // allow decryption; an empty strategy is refused like DESENSITIZE.
        if (!StringUtils.isEmpty(strategy) && !"DESENSITIZE".equals(strategy)) {
            return;
        }
        throw new KDException(PrivacyDataConstant.ERRORCODE,
            new Object[] {
                    ResManager.loadKDString("没有权限查看明文。", "PrivacyDataPermissionService_0", BOS_PRIVACY_IMPLEMENT)});
    }

    /**
     * 获取默认的策略
     */
    @Override
    public String getDefaultStrategy() {
        // With permission checks on, fields stay desensitized unless a grant says otherwise; with
        // checks off, the fallback is click-to-view.
        if (isCheckDesenPerm()) {
            return "DESENSITIZE";
        }
        return "CLICKVIEW";
    }

    /**
     * 是否校验密评权限
     */
    private boolean isCheckDesenPerm() {
        // A missing global control record counts as checks switched off.
        DynamicObject globalDObj = getGlobalControl();
        if (globalDObj != null) {
            return globalDObj.getBoolean("checkdesenperm");
        }
        return false;
    }

    /**
     * 是否支持查询
     */
    public boolean isSupportSearch() {
        // A missing global control record counts as search not supported.
        DynamicObject globalDObj = getGlobalControl();
        if (globalDObj != null) {
            return globalDObj.getBoolean("supportsearch");
        }
        return false;
    }

    /**
     * 获取隐私保护全局控制数据
     *
     * @return 隐私保护信息数据
     */
    private DynamicObject getGlobalControl() {
        // Read on every call, with no caching in this class.
        IPrivacyGlobalControl globalControl = PrivacyCenterUtils.getService().getGlobalControl();
        return globalControl.getGlobalControl();
    }

    /*
     * 清空缓存
     */
    public void clearCache() {
        // 脱敏策略本地缓存
        getLocalCache(CACHE_DESENSITIZE_STRATEGY).clear();
        // 脱敏策略缓存
        cache.remove(CACHE_DESENSITIZE_STRATEGY);
        cache.remove(CACHE_SCHEMELIMIT);
        cache.remove(CACHE_KEY_TOTALCOUNT);
        cache.remove(CACHE_KEY_FIELD_COUNT);
    }

    /**
     * Returns the local memory cache of the current account for the given type; entries expire
     * after 30 minutes and at most 500 are kept.
     */
    protected LocalMemoryCache getLocalCache(String type) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(30 * 60);
        info.setMaxItemSize(500);

        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                RequestContext.getOrCreate().getAccountId(), PRIVACY_PERMISSION_SERVICE_REGION + type, info);
    }

    public boolean isPrivacyEnable() {
        String cacheKey = "PrivacyDataPermission.isPrivacyEnable";
        // Memoized in ThreadCache; true when either the current or the older privacy switch
        // reports enabled.
        return ThreadCache.get(cacheKey, () -> PrivacyEnableManager.privacyIsEnable() || PrivacyEnableManager.privacyOldIsEnable());
    }

    /**
     * Narrow query abstraction covering the two DB.queryDataSet overloads; callers must close each
     * returned DataSet.
     */
    interface IDB {

        DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql);

        DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, SqlParameter[] selectParas);
    }
}
