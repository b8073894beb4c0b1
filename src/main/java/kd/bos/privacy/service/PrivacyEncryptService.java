/*
 * Works out which database fields must be encrypted and which entity fields must be desensitized,
 * loads those schemes from the sys database into per-account local memory caches, and carries out
 * the value conversions. Encryption and decryption go through PermissionService, using a numeric
 * scheme id parsed from the model's algorithm string. Desensitization resolves one model per
 * entity, group and locale, then applies a strategy from DesensitizeStrategyFactory. Field lookups
 * merge active encryption schemes with pending task rows from t_privacy_task, and getEncryptFields
 * throws while the table has a task in status '2' or '5'. Caches fill lazily on first use and are
 * emptied through the clearCache methods, which also clear PrivacyGlobalControl and
 * PrivacyEnableQueryService.
 */
package kd.bos.privacy.service;

import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.collect.BosCaseInsensitiveMap;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.IPrivacyGlobalControl;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.exception.KDException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.privacy.DesensitizeStrategyFactory;
import kd.bos.privacy.IDesensitizeStrategy;
import kd.bos.privacy.bizlog.PrivacyFeatureLogManager;
import kd.bos.privacy.model.IPrivacyConst;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.privacy.utils.HashTool;
import kd.bos.privacy.utils.PrivacyDataConvertUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class PrivacyEncryptService implements IPrivacyEncryptService {

    private static final String BOS_PRIVACY_IMPLEMENT = "bos-privacy-implement";
    /**
     * Prefix of every cache region this class uses; getLocalCache appends one of the CACHE_TYPE_*
     * suffixes, giving one separate local cache per suffix and per account.
     */
    private static final String PRIVACY_ENCRYPT_SERVICE_REGION = "PRIVACY_ENCRYPT_SERVICE_REGION";
    private static final Log log = LogFactory.getLog(PrivacyEncryptService.class);
    /**
     * Cache suffixes. ISDATAMIGRATING is shared by geteffectiveTasks and
     * getIneffectiveTasksByMigrating, so clearing it drops both their results, while
     * NOTDATAMIGRATING holds only getIneffectiveTasks results.
     */
    public static final String CACHE_TYPE_ENCRYPT = "ENCRYPT";
    public static final String CACHE_TYPE_DESENSITIZE = "DESENSITIZE";
    public static final String CACHE_TYPE_NOTDATAMIGRATING = "NOTDATAMIGRATING";
    public static final String CACHE_TYPE_ISDATAMIGRATING = "ISTDATAMIGRATING";

    /**
     * Every SQL query in this class goes through this field rather than calling DB directly; the
     * two overloads pass through to DB.queryDataSet without and with bound parameters.
     */
    private IDB db = new IDB() {
        @Override
        public DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
            return DB.queryDataSet(algoKey, dbRoute, sql);
        }
         @Override
        public DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql,Object[] params){
            return DB.queryDataSet(algoKey,dbRoute,sql,params);
         }
    };

    /**
     * Encrypts the models one after another; the first failure throws, and models earlier in the
     * list keep the encrypted values already set on them.
     */
    public  void  encode(List<PrivacyDataModel> modelList) throws Exception{
        for (PrivacyDataModel model : modelList) {
            encodeInternal(model);
        }
    }

    /**
     * Same loop as encode, but each scheme is resolved from the pending task rows (types 1, 2 and
     * 3) instead of the active scheme table, and the effective-task check in getEncryptFields is
     * never consulted.
     */
    public  void  encodeWhenMigrate(List<PrivacyDataModel> modelList) throws Exception{
        for (PrivacyDataModel model : modelList) {
            encodeInternalWhenMigrate(model);
        }
    }

    @Override
    public boolean isDesensitizeField(String entityNumber, String fieldIdent) {
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(fieldIdent)) {
            return false;
        }

        // An empty map means either desensitization is switched off or this entity has no active
        // ungrouped scheme; both give false.
        Map<String, Map<String, PrivacyEncryptModel>> models = getDesensitizeModels(entityNumber);
        if(models.isEmpty()){
            return false;
        }

        Map<String, PrivacyEncryptModel> fieldMap = models.get(fieldIdent);

        if (fieldMap == null ||fieldMap.isEmpty()) {
            return false;
        }
        boolean isDesensitizeField = false;
        // Iteration stops at the first locale entry flagged true, so the result is true as soon as
        // one locale entry is desensitized.
        for (Map.Entry<String, PrivacyEncryptModel> entry : fieldMap.entrySet()) {
            PrivacyEncryptModel model = entry.getValue();
            if(model.isDesensitizeField()){
                isDesensitizeField = model.isDesensitizeField();
                break;
            }
        }
        return isDesensitizeField;
    }

    @Override
    public boolean isDesensitizeField(String entityNumber, String fieldIdent, String localeId, Object dynamicObject) {
        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(fieldIdent) || StringUtils.isEmpty(localeId)) {
            return false;
        }

        PrivacyEncryptModel encryptModel = getDesensitizeModel(entityNumber, fieldIdent, localeId, dynamicObject);
        if (encryptModel == null) {
            return false;
        }

        return encryptModel.isDesensitizeField();
    }

    /**
     * Package-private helper that returns the configured strategy name, falling back to the
     * permission service's default when inputs are empty or no model is found.
     */
    String getDesenStrategy(String entityNumber, String fieldIdent, String localeId, Object dynamicObject) {
        // The default is fetched on every call, even when a model is found and the default goes
        // unused.
        String defaultStrategy = PrivacyDataCenterManager.getPermissionService().getDefaultStrategy();

        if (StringUtils.isEmpty(entityNumber) || StringUtils.isEmpty(fieldIdent) || StringUtils.isEmpty(localeId)) {
            return defaultStrategy;
        }

        PrivacyEncryptModel encryptModel = getDesensitizeModel(entityNumber, fieldIdent, localeId,dynamicObject);
        if (encryptModel == null) {
            return defaultStrategy;
        }

        return encryptModel.getDesenStrategy();
    }

    @Override
    public boolean isDesensitizeField(String entityNumber, String fieldIdent, String localeId) {
        return isDesensitizeField(entityNumber, fieldIdent, localeId, null);
    }

    public void encode(PrivacyDataModel model) throws Exception{
        encodeInternal(model);
    }
    /**
     * Models whose encrypt marker is null are skipped by decodeInternal and keep whatever value
     * they already carry.
     */
    public void decode(List<PrivacyDataModel> list) throws Exception {
        for (PrivacyDataModel model : list) {
            decodeInternal(model);
        }
    }
    /**
     * The whole map goes to the permission service in one call; this method never sets values on
     * the models itself, it only checks the success flag and throws on failure.
     */
    public void decode(Map<String,List<PrivacyDataModel>> modelList) throws Exception{
        decodeInternal(modelList);
    }

    /**
     * Looks up PermissionService on every call and returns its raw JSON reply, which callers read
     * through its "success", "data" and "description" keys.
     */
    public JSONObject decryptData(long schemeId, String bizData){
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        return service.decryptData(schemeId,bizData);
    }

    public SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData) {

        PermissionService service = ServiceFactory.getService(PermissionService.class);
        return service.decryptData(bizData);
    }

    /**
     * All models are decrypted with the one scheme id parsed from encrypt rather than each model's
     * own marker.
     */
    public void decode(List<PrivacyDataModel> modelList ,String encrypt , Integer version)throws Exception{
        String valStr = "";
        // A non-numeric encrypt throws NumberFormatException before any model is touched.
        long schemeId =Long.parseLong(encrypt) ;
        for (PrivacyDataModel model : modelList) {
            JSONObject jsonObject= decryptData(schemeId ,model.getEncryptValue());
            // A failure on one model throws at once; models earlier in the list already hold their
            // converted plain values.
            if(Boolean.TRUE.equals(jsonObject.getBoolean("success"))){
                valStr = jsonObject.getString("data");
                model.setValue(PrivacyDataConvertUtils.convert(valStr,model.getFieldType()));
            }else{
                log.warn(String.format("decryptData error schemeId: %s and bizData %s",encrypt,model.getEncryptValue())+jsonObject.toJSONString());
                throw new KDException(PrivacyDataConstant.ERRORCODE, jsonObject.get("description"));
            }
        }

    }
    /**
     * Single-model form of the list decode; a null encrypt marker leaves the model unchanged.
     */
    public void decode(PrivacyDataModel model) throws Exception {
        decodeInternal(model);
    }

    /**
     * Fills the model's desensitize value in place; the caller reads it back with
     * getDesensitizeValue.
     */
    public void desensitize(PrivacyDataModel model) throws Exception {
        desensitizeInternal(model);
    }

    /**
     * Each model is resolved on its own, so entries of one list may use different rules, locales
     * or groups.
     */
    public void desensitize(List<PrivacyDataModel> modelList) throws Exception {
        for (PrivacyDataModel model : modelList) {
            desensitizeInternal(model);
        }
    }

    @Override
    public boolean isEncryptField(String  tableName, String fieldName ){
        Set<String> encryptFields = getEncryptFields(tableName);
        boolean isEncryptField = encryptFields.contains(fieldName);
        return  isEncryptField;
    }

    @Override
    public Object getDesensitizeValue(String  entityNum,String fieldIdent,String localeid,Object dynamicObject,Object value) {
        try {
            // The check uses the caller's locale, but the localized branch below then resolves a
            // separate model for each enabled language.
            if(!isDesensitizeField(entityNum,fieldIdent,localeid,dynamicObject)){
                return value;
            }
            // Localized values are desensitized once per language enabled in the system, so
            // languages not enabled are dropped from the returned LocaleString.
            if(value instanceof ILocaleString){
                ILocaleString localeValue = (ILocaleString) value;
                List<PrivacyDataModel> list = new ArrayList<>(6);
                IInteService inteService = ServiceFactory.getService(IInteService.class);
                List<EnabledLang> enableLangs = inteService.getMultiLangEnabledLang();
                // Each per-language model carries the same entity, field and record, so group
                // resolution gives the same group for all of them; only the locale-specific scheme
                // can differ.
                for(EnabledLang lang:enableLangs){
                    String localeId = lang.getNumber();
                    PrivacyDataModel data = new PrivacyDataModel();
                    data.setTableName(entityNum);
                    data.setFieldName(fieldIdent);
                    data.setDynamicObject(dynamicObject);
                    data.setValue(localeValue.get(localeId));
                    data.setLocaleId(localeId);
                    list.add(data);
                }
                desensitize(list);
                LocaleString string = new LocaleString();
                for(PrivacyDataModel dataModel:list){
                    string.put(dataModel.getLocaleId(),dataModel.getDesensitizeValue());
                }
                return string;
            }else{
                PrivacyDataModel data = new PrivacyDataModel();
                data.setTableName(entityNum);
                data.setFieldName(fieldIdent);
                data.setDynamicObject(dynamicObject);
                data.setValue(value);
                data.setLocaleId(localeid);
                desensitize(data);
                return data.getDesensitizeValue();
            }
        }catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    @Override
    public Set<String> getEncryptFields(String tableName){
        // Read from the ISDATAMIGRATING cache, so a change in task status is seen only after that
        // cache is cleared or times out.
        Map<String, Map<String, PrivacyEncryptModel>> effectiveTasks = geteffectiveTasks();
        Map<String, PrivacyEncryptModel> map = effectiveTasks.get(tableName);

        // The entity number in the message comes from whichever field entry iterates first; all
        // entries of one table normally share it.
        if(map!=null&& !map.isEmpty()){
            String entity = map.entrySet().iterator().next().getValue().getEntityNumber();
            log.warn("数据迁移任务处理中，暂不能操作单据。"+" tableName： "+tableName+ SerializationUtils.toJsonString(effectiveTasks));
            String msg = String.format(ResManager.loadKDString("数据迁移任务处理中，暂不能操作单据（%s）。", "PrivacyEncryptService_0", BOS_PRIVACY_IMPLEMENT), entity);
            throw new KDException(PrivacyDataConstant.WARNCODE,  new Object[]{msg});
        }
        // The returned key set covers active scheme fields plus any fields from pending type 2 and
        // 3 tasks.
        Set<String> encryptFields = getEncryptModelsByTable(tableName).keySet();
        return encryptFields;
    }

    /**
     * Encrypts one string with the given scheme through the permission service; the reply uses the
     * same JSON keys as decryptData.
     */
    public JSONObject encryptData(long schemeId, String bizData){
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        return service.encryptData(schemeId,bizData);
    }

    /**
     * Stores the sliding-window hash of the plain value; non-String and null values give a null
     * fuzzy hash.
     */
    public void buildFuzzyHash(PrivacyDataModel model){
        model.setFuzzyHash(innerBuildFuzzy(model.getValue()));
    }

    /**
     * Builds a hash used for partial matching. Each 4-character window is hashed separately and
     * the hashes are joined in order. For "abcdef" the windows are "abcd", "bcde" and "cdef", so
     * the result is three hashes concatenated.
     */
    public String innerBuildFuzzy(Object origin){
        if (origin == null) {
            return null;
        }
        if (origin instanceof String) {
            String originStr = (String) origin;

            // 按 4 个字符的滑动窗口拆分字符串，逐段计算哈希后拼接
            int length = originStr.length();
            List<String> subStrList = new ArrayList<>(length);
            // The bound length - 3 yields length - 3 windows; a string of 3 characters or fewer
            // yields none, and the joined result is then the empty string rather than null.
            for (int i = 0; i < length - 3; i++) {
                String substring = originStr.substring(i, i + 4);
                subStrList.add(HashTool.sha512(substring));
            }

            // Joining without a separator relies on each hash from HashTool.sha512 having a fixed
            // length, so a search can line up window hashes by position.
            String hash = subStrList.stream().collect(Collectors.joining(""));
            return hash;
        }

        return null;
    }
    /**
     * Encrypts one model with the scheme that getEncryptModelsByTable gives for its table and
     * field. That lookup throws while the table has an effective task, and it also throws when no
     * scheme or no algorithm is configured.
     */
    private void encodeInternal(PrivacyDataModel model){
        String valStr = "";

        // The field name must match a key of the merged map; pending type 2 and 3 task fields are
        // included, so they are still encrypted with the algorithm stored on their task row.
        PrivacyEncryptModel encryptModel =  getEncryptModelsByTable(model.getTableName()).get(model.getFieldName());
        if (encryptModel == null || StringUtils.isEmpty(encryptModel.getEncryptAlgorithm())) {
            log.info("encodeInternal.encryptModel is null");
            throw new KDException(
                    PrivacyDataConstant.ERRORCODE,
                    new Object[]{ResManager.loadKDString("无法获取加密方案。", "PrivacyEncryptService_4", BOS_PRIVACY_IMPLEMENT)});
        }
        // The version is written before encryption is attempted, so a failed call still leaves the
        // new version on the model.
        model.setVersion(encryptModel.getVersion());
        // The algorithm column holds a numeric scheme id; any other text throws
        // NumberFormatException here.
        long schemeId =Long.parseLong(encryptModel.getEncryptAlgorithm()) ;
        valStr = PrivacyDataConvertUtils.convert(model.getValue());

        JSONObject jsonObject = encryptData(schemeId ,valStr);
        // On success the algorithm string is stored as the encrypt marker; decodeInternal later
        // parses that same marker to choose the decryption scheme.
        if(Boolean.TRUE.equals(jsonObject.getBoolean("success"))){
            valStr = jsonObject.getString("data");
            model.setEncrypt(encryptModel.getEncryptAlgorithm());
            model.setEncryptValue(valStr);
            return ;
        }
        log.warn(String.format("encryptData error schemeId: %s and bizData %s",schemeId,model.getEncryptValue())+jsonObject.toJSONString());
        throw new KDException(PrivacyDataConstant.ERRORCODE, jsonObject.get("description"));

    }

    /**
     * Encryption path for use while a task is running; the scheme comes from pending task rows
     * rather than active schemes, and the effective-task check is skipped.
     */
    private void encodeInternalWhenMigrate(PrivacyDataModel model){
        String valStr = "";

        // The model map is built from task rows only, so a field with an active scheme but no
        // pending task throws the "no scheme" KDException here.
        PrivacyEncryptModel encryptModel =  getEncryptModelsByTableByMigrate(model.getTableName()).get(model.getFieldName());
        if (encryptModel == null || StringUtils.isEmpty(encryptModel.getEncryptAlgorithm())) {
            log.info("encodeInternal.encryptModel is null");
            throw new KDException(
                    PrivacyDataConstant.ERRORCODE,
                    new Object[]{ResManager.loadKDString("无法获取加密方案。", "PrivacyEncryptService_4", BOS_PRIVACY_IMPLEMENT)});
        }
        model.setVersion(encryptModel.getVersion());
        long schemeId =Long.parseLong(encryptModel.getEncryptAlgorithm()) ;
        valStr = PrivacyDataConvertUtils.convert(model.getValue());

        JSONObject jsonObject = encryptData(schemeId ,valStr);
        if(Boolean.TRUE.equals(jsonObject.getBoolean("success"))){
            valStr = jsonObject.getString("data");
            model.setEncrypt(encryptModel.getEncryptAlgorithm());
            model.setEncryptValue(valStr);
            return ;
        }
        log.warn(String.format("encryptData error schemeId: %s and bizData %s",schemeId,model.getEncryptValue())+jsonObject.toJSONString());
        throw new KDException(PrivacyDataConstant.ERRORCODE, jsonObject.get("description"));

    }

    /**
     * Merges pending task rows of types 1, 2 and 3 in that order, so for a field present in
     * several types the later type's model wins. For example, a field in both type 1 and type 3
     * ends up with the type 3 entry.
     */
    private Map<String,PrivacyEncryptModel> getEncryptModelsByTableByMigrate(String tableName){
        Map<String, PrivacyEncryptModel> ret = new HashMap<>();
        // Keys of the task maps are lower-cased when built, so the table name is lower-cased too.
        if (tableName != null) {
            tableName = getLowerCase(tableName);
        }
        Map<String, Map<String,PrivacyEncryptModel>> encodeTasks =getIneffectiveTasksByMigrating(String.valueOf(IPrivacyConst.GLOBAL.TASKTYPE.ENCODE));
        Map<String,PrivacyEncryptModel> encodeFields =encodeTasks.get(tableName);

        if(encodeFields !=null && !encodeFields.isEmpty() ){
            ret.putAll(encodeFields);
        }

        // Task type 2 rows carry the old encryption type as their algorithm (see
        // getIneffectiveTasksByMigrating).
        Map<String, Map<String,PrivacyEncryptModel>> decodeTasks =  getIneffectiveTasksByMigrating(String.valueOf(IPrivacyConst.GLOBAL.TASKTYPE.DECODE));
        Map<String,PrivacyEncryptModel> decodeFields =decodeTasks.get(tableName);

        if(decodeFields !=null && !decodeFields.isEmpty() ){
            ret.putAll(decodeFields);
        }
        // Type 3 rows in the migrating cache take the new scheme's algorithm, unlike
        // getIneffectiveTasks, which gives them the old one.
        Map<String, Map<String,PrivacyEncryptModel>> exchangeTasks =  getIneffectiveTasksByMigrating(String.valueOf(IPrivacyConst.GLOBAL.TASKTYPE.EXCHANGE));
        Map<String,PrivacyEncryptModel> exchangeFields =exchangeTasks.get(tableName);

        if(exchangeFields !=null && !exchangeFields.isEmpty() ){
            ret.putAll(exchangeFields);
        }
        return  ret;
    }

    /**
     * Decrypts one model in place, choosing the scheme from the model's own encrypt marker.
     */
    private void decodeInternal(PrivacyDataModel model) {
        String valStr = "";
        // A null marker means the value was never encrypted, so it is left as is without calling
        // the service.
        if (model.getEncrypt() == null) {
            return;
        }
        long schemeId =Long.parseLong(model.getEncrypt()) ;
        JSONObject jsonObject= decryptData(schemeId ,model.getEncryptValue());
        if(Boolean.TRUE.equals(jsonObject.getBoolean("success"))){
            valStr = jsonObject.getString("data");
            // The decrypted text is converted back to the field's declared type; a conversion
            // failure propagates to the caller.
            model.setValue(PrivacyDataConvertUtils.convert(valStr,model.getFieldType()));
            return ;
        }
        log.warn(String.format("decryptData error schemeId: %s and bizData :%s table :%s field :%s",model.getEncrypt(),model.getEncryptValue(),model.getTableName(),model.getFieldName())+jsonObject.toJSONString());
        throw new KDException(PrivacyDataConstant.ERRORCODE, jsonObject.get("description"));
    }

    /**
     * Batch decryption; it only reports failure, and no model values are written here.
     */
    private void decodeInternal(Map<String,List<PrivacyDataModel>> models){
        // An empty map returns at once without a service call.
        if(models.size()<=0){
            return ;
        }
        SchemeDataProcessingResult result= decryptData(models);
        // Boolean.TRUE.equals also treats a null success flag as failure.
        if(Boolean.TRUE.equals(result.isSuccess())){
            return;
        }
        throw new KDException(PrivacyDataConstant.ERRORCODE, result.getDescription());
    }

    /**
     * Reads the "groupmrg" flag that switches on group-based (custom) desensitization for records.
     */
    private boolean isUseCustomDesen(){
        IPrivacyGlobalControl globalControl = PrivacyCenterUtils.getService().getGlobalControl();
        try{
            DynamicObject globalControlObj = globalControl.getGlobalControl();
            if(globalControlObj==null){
                return false;
            }
            // A missing global control object means no grouping, so every record falls back to
            // group 0.
            return globalControlObj.getBoolean("groupmrg");

        }catch(Exception e){
            log.warn(e);
        }
        return false;
    }

    /**
     * Produces the masked value for one model. The outcome is the original value's text when no
     * desensitize scheme applies, unset when the scheme has neither rule nor type, and otherwise
     * the strategy's output.
     */
    private void desensitizeInternal(PrivacyDataModel model) {
        String entityNumber = model.getTableName();
        String fieldIdent = model.getFieldName();
        String localeId = model.getLocaleId();

        PrivacyEncryptModel encryptModel = getDesensitizeModel(entityNumber, fieldIdent, localeId,model.getDynamicObject());
        // A missing model and a model flagged as not desensitized are handled the same way.
        if ((encryptModel == null) || !encryptModel.isDesensitizeField()) {
            //没有配置脱敏方案，直接返回原始值
            if(model.getValue()!=null){
                // The plain value is stored as text so callers can always read the desensitize
                // value; a null value leaves it null.
                model.setDesensitizeValue(String.valueOf(model.getValue()));
            }
            return;
        }
        // With both rule and type null, the model's desensitize value is left exactly as it was
        // before the call.
        if (encryptModel.getDesensitizeRule() == null && encryptModel.getDesensitizeType() == null) {
            return;
        }

        // The strategy is keyed by the rule string; for CUSTOM schemes that rule is still what the
        // factory receives.
        IDesensitizeStrategy strategy = DesensitizeStrategyFactory.getStrategy(encryptModel.getDesensitizeRule());
        if(strategy==null){
            throw new RuntimeException(String.format(ResManager.loadKDString(
                    "实体[%1$s]，属性[%2$s]配置的策略[%3$s]未能找到对应策略",
                    "PrivacyEncryptService_3",
                    BOS_PRIVACY_IMPLEMENT,
                    new Object[0]),
                    encryptModel.getTableName(),
                    encryptModel.getFieldName(),
                    encryptModel.getDesensitizeRule()));
        }

        //通过配置的脱敏策略进行脱敏处理
        String desensitizeValue = strategy.desensitize(encryptModel,model.getValue());
        // Callers read this back with getDesensitizeValue after desensitize returns.
        model.setDesensitizeValue(desensitizeValue);
    }

    /**
     * Finds the desensitize model for one field. It first picks the record's group, then that
     * group's models for the entity, then the field's "default" locale entry. For one field type
     * it may switch to the locale-specific entry. Any missing level returns null.
     */
    private PrivacyEncryptModel getDesensitizeModel(String entityNumber, String fieldIdent, String localeId,Object dynamicObject) {
        try (EntityTraceSpan span = EntityTracer.create("PrivacyEncryptService","getDesensitizeModel")){

            // When a non-zero group is chosen, only that group's schemes are searched; there is no
            // fallback to the ungrouped (group 0) schemes.
            long groupId = getGroupId(entityNumber, dynamicObject);
            Map<String, Map<String, PrivacyEncryptModel>> encryptModels = getDesensitizeModels(entityNumber, groupId);
            if(span.isRealtime()){
                span.addLocaleTag("entityNumber", entityNumber);
                span.addLocaleTag("fieldIdent", fieldIdent);
                span.addLocaleTag("dynamicObject", dynamicObject);
                span.addLocaleTag("groupId", groupId);
            }
            // This also covers desensitization being switched off, in which case
            // getAllDesensitizeModels gives an empty map.
            if(encryptModels==null || encryptModels.isEmpty()){
                return  null;
            }
            Map<String, PrivacyEncryptModel> fieldMap = encryptModels.get(fieldIdent);
            if(fieldMap ==null || fieldMap.isEmpty()){
                return  null;
            }
            // Rows with an empty locale were stored under "default", so a field configured only
            // for specific locales has no entry here and yields null.
            PrivacyEncryptModel encryptModel = fieldMap.get("default");
            if(encryptModel==null){
                return  null;
            }

            // Only for field type "1112" and only when more than one language (or a non-default
            // one) is enabled does a locale-specific entry replace the default; in every other
            // case the default is used for all locales.
            if ("1112".equals(encryptModel.getFieldType()) && isMultiLangEnv()){
                PrivacyEncryptModel encryptModelTmp = fieldMap.get(localeId);
                if(encryptModelTmp!=null){
                    encryptModel = encryptModelTmp;
                }
            }

            if(span.isRealtime()){
                span.addLocaleTag("encryptModel.isDesensitizeField", encryptModel.isDesensitizeField());
                span.addLocaleTag("encryptModel.getDesensitizeRule", encryptModel.getDesensitizeRule());
                span.addLocaleTag("encryptModel.getDesenStrategy", encryptModel.getDesenStrategy());
            }
            return encryptModel;
        }

    }

    @Override
    public void clearCache() {
        clearAllCache();
    }

    /**
     * The desensitize cache holds models, group ids, groups and group-by data, so all of them are
     * reloaded on the next call.
     */
    public void clearDesensitizeCache() {
        getLocalCache(CACHE_TYPE_DESENSITIZE).clear();
        PrivacyGlobalControl.clearCache();
        PrivacyEnableQueryService.clearCache();
        log.info("kd.bos.privacy.service.PrivacyEncryptService.clearDesensitizeCache()");
    }

    @Override
    public void clearEncryptCache() {
        getLocalCache(CACHE_TYPE_ENCRYPT).clear();
        getLocalCache(CACHE_TYPE_ISDATAMIGRATING).clear();
        getLocalCache(CACHE_TYPE_NOTDATAMIGRATING).clear();
        PrivacyGlobalControl.clearCache();
        PrivacyEnableQueryService.clearCache();
        log.info("kd.bos.privacy.service.PrivacyEncryptService.clearEncryptCache()");
    }

    private void clearAllCache(){
        getLocalCache(CACHE_TYPE_ENCRYPT).clear();
        getLocalCache(CACHE_TYPE_DESENSITIZE).clear();
        getLocalCache(CACHE_TYPE_ISDATAMIGRATING).clear();
        getLocalCache(CACHE_TYPE_NOTDATAMIGRATING).clear();
        PrivacyGlobalControl.clearCache();
        PrivacyEnableQueryService.clearCache();
        log.info("kd.bos.privacy.service.PrivacyEncryptService.clearCache()");
    }

    @Override
    public void clearCache(String cacheKey) {
        getLocalCache(cacheKey).clear();
        log.info("kd.bos.privacy.service.PrivacyEncryptService.clearCache() and cacheKey:"+cacheKey);
    }

    /**
     * Returns the field-to-model map for a table. It starts from the active schemes and overlays
     * pending type 2 and then type 3 task fields, so a type 3 entry replaces a type 2 or active
     * entry for the same field.
     */
    public Map<String,PrivacyEncryptModel> getEncryptModelsByTable(String tableName){

        // This map may be the cached instance itself, so it must never be modified here.
        Map<String,PrivacyEncryptModel> result = getEncryptModelsByTableInternal(tableName);

        Map<String,PrivacyEncryptModel> ret = null;

        // 合并解密和状态互换任务中的字段
        if (tableName != null) {
            // Lower-casing happens after the active lookup because only the task maps are keyed in
            // lower case.
            tableName = getLowerCase(tableName);
        }
        Map<String, Map<String,PrivacyEncryptModel>> decodeTasks =  getIneffectiveTasks(String.valueOf(IPrivacyConst.GLOBAL.TASKTYPE.DECODE));
        Map<String,PrivacyEncryptModel> decodeFields =decodeTasks.get(tableName);

        if(decodeFields !=null && !decodeFields.isEmpty() ){
            // The copy is taken only when there is something to merge, so the shared cached map is
            // never mutated and the common case allocates nothing.
            if(ret == null){
                ret = new HashMap<>(result);
            }
            ret.putAll(decodeFields);
        }

        Map<String, Map<String,PrivacyEncryptModel>> exchangeTasks =  getIneffectiveTasks(String.valueOf(IPrivacyConst.GLOBAL.TASKTYPE.EXCHANGE));
        Map<String,PrivacyEncryptModel> exchangeFields =exchangeTasks.get(tableName);

        if(exchangeFields !=null && !exchangeFields.isEmpty() ){
            if(ret == null){
                ret = new HashMap<>(result);
            }
            ret.putAll(exchangeFields);
        }

        // With no pending task fields the cached map is returned directly; callers must treat it
        // as read-only.
        if(ret == null){
            ret = result;
        }
        return  ret;

    }

    /**
     * Returns the active schemes for a table, or an immutable empty map when none exist or when
     * checkBlackListEncrypt excludes the table.
     */
    private Map<String,PrivacyEncryptModel> getEncryptModelsByTableInternal(String tableName){
        //查询黑名单，如果命中，则不进行加密
        if(!checkBlackListEncrypt(tableName)){
            return Collections.emptyMap();
        }
        Map<String,PrivacyEncryptModel> tabMap =getAllEncryptModels().get(tableName);
        if(tabMap == null){
            tabMap = Collections.emptyMap();
        }
        return tabMap;
    }


    /**
     * Loads every active encryption scheme as table name to field name to model. The result is
     * cached under one key of the ENCRYPT cache until it is cleared or times out.
     */
    private  Map<String,Map<String,PrivacyEncryptModel>>  getAllEncryptModels(){
        // When both switches are off, the empty map is returned without touching the cache, so
        // enabling later needs no cache clear.
        if (!PrivacyEnableManager.privacyEncryptIsEnable() && !PrivacyEnableManager.privacyOldIsEnable()) {
            return Collections.emptyMap();
        }
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_ENCRYPT);

        String cacheKey = "getAllEncryptModels";
        // A hit needs no lock; on a miss the query runs inside the lock on the cache object.
        Map<String,Map<String,PrivacyEncryptModel>> result = localMemoryCache.get(cacheKey);
        if(result!=null){
            return  result;
        }
        // 多线程synchronized（锁）
        synchronized (localMemoryCache){
            // 按表名:Map<表名,Map<字段名,加密模型>>
            Map<String,Map<String,PrivacyEncryptModel>> modelMap = new BosCaseInsensitiveMap(8);
            // Rows whose algorithm is 'NO' or whose status is '0' are left out, so those fields
            // are never encrypted.
            String sql = "select C.fencrypt_table_name,C.fencrypt_field_name,C.fencrypt_field_ident," +
                    "C.fencrypt_algorithm,C.fversion,C.fencrypt_entity_number,C.fencrypt_field_type \n" +
                    "from t_privacy_scheme_encrypt c where   c.fencrypt_algorithm <> 'NO' and c.fencrypt_status <> '0' \n" +
                    "order by C.fencrypt_table_name ";

           try(DataSet rs = db.queryDataSet("PrivacyEncryptService.getAllEncryptModels", DBRoute.of("sys"), sql);){
               while(rs.hasNext()){
                   Row row = rs.next();
                   PrivacyEncryptModel model = new PrivacyEncryptModel();

                   model.setEncryptAlgorithm(row.getString("fencrypt_algorithm"));
                   model.setVersion(row.getInteger("FVERSION"));
                   model.setEntityNumber(row.getString("fencrypt_entity_number"));
                   model.setFieldIdent(row.getString("fencrypt_field_ident"));
                   model.setTableName(row.getString("fencrypt_table_name"));
                   model.setFieldName(row.getString("fencrypt_field_name"));
                   model.setFieldType(row.getString("fencrypt_field_type"));

                   // Both levels use BosCaseInsensitiveMap, so table and field names in this map
                   // are looked up the same way, whatever their case.
                   Map<String,PrivacyEncryptModel> tableMap = modelMap.get(model.getTableName());
                   if(tableMap ==null){
                       tableMap = new BosCaseInsensitiveMap(8);
                       modelMap.put(model.getTableName(),tableMap);
                   }
                   tableMap.put(model.getFieldName(),model);

                   // Fields of type "2005" also get a "_tag" entry with the same algorithm and
                   // version, so that column is encrypted with the same scheme.
                   if(IPrivacyConst.FieldType.TEXT.equals(model.getFieldType())){
                       PrivacyEncryptModel model_tag = buildTextTagModel(model);
                       tableMap.put(model_tag.getFieldName(),model_tag);
                   }
               }
           }catch (Exception e){
               log.error("privacycenter error",e);
               throw e;
           }
           // An empty result is cached as an immutable empty map, so a database with no schemes is
           // not queried again until the cache is cleared or times out.
           if(modelMap.isEmpty()){
               modelMap = Collections.emptyMap();
           }
           // The cache entry is stored before the report is queued, so the report runs against the
           // same map that readers see.
           localMemoryCache.put(cacheKey, modelMap);
           //上报到诊断
           final Map<String, Map<String, PrivacyEncryptModel>> snapshot = modelMap;
           // Reporting runs on a thread pool so it never delays the caller; the map is captured in
           // a final local for the lambda.
           ThreadPools.executeOnce("thread_recordEncryptLog", () -> {
               PrivacyFeatureLogManager.INSTANCE.recordEncryptLog(snapshot);
           });

           return modelMap;
        }
    }

    /**
     * Copies every field of the model and appends "_tag" to the ident and field name; for field
     * name "fdesc" the copy is keyed "fdesc_tag".
     */
    private static PrivacyEncryptModel buildTextTagModel(PrivacyEncryptModel model) {
        PrivacyEncryptModel model_tag = new PrivacyEncryptModel();
        model_tag.setEncryptAlgorithm(model.getEncryptAlgorithm());
        model_tag.setVersion(model.getVersion());
        model_tag.setEntityNumber(model.getEntityNumber());
        model_tag.setFieldIdent(model.getFieldIdent()+"_tag");
        model_tag.setTableName(model.getTableName());
        model_tag.setFieldName(model.getFieldName()+"_tag");
        model_tag.setFieldType(model.getFieldType());
        return model_tag;
    }


    /**
     * Public lookup that always uses group 0, the models that apply when no group matches.
     */
    public  Map<String,Map<String,PrivacyEncryptModel>> getDesensitizeModels(String entityNumber){
        return getDesensitizeModels(entityNumber,0L);
    }

    /**
     * Returns field ident to locale to model for one entity and group, or an empty map when there
     * is none.
     */
    private Map<String,Map<String,PrivacyEncryptModel>> getDesensitizeModels(String entityNumber,long groupId){
        String key = getGroupKey(entityNumber, groupId);
        Map<String, Map<String, PrivacyEncryptModel>> result = getAllDesensitizeModels().get(key);
        if (result == null) {
            return Collections.emptyMap();
        }
        return result;
    }

    /**
     * For entity "myentity" and group 0 the key is "myentity$$0"; all desensitize maps are keyed
     * this way.
     */
    private static String getGroupKey(String entityNumber, long groupId) {
        return entityNumber + "$$" + groupId;
    }

    /**
     * Loads all enabled desensitize schemes as group key to field ident to locale to model. FOLLOW
     * rows are resolved against their field's default entry after the query, and the whole result
     * is cached under one key.
     */
    private  Map<String,Map<String,Map<String,PrivacyEncryptModel>>> getAllDesensitizeModels(){
        if (!PrivacyEnableManager.privacyDesenIsEnable() && !PrivacyEnableManager.privacyOldIsEnable()) {
            return Collections.emptyMap();
        }
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_DESENSITIZE);

        String cacheKey = "getAllDesensitizeModels";
        Map<String,Map<String,Map<String,PrivacyEncryptModel>>> result = localMemoryCache.get(cacheKey);
        if(result!=null){
            return result;
        }
        // 多线程synchronized（锁）
        synchronized (localMemoryCache){
            // 获得锁后再取一遍，已有值则直接返回，跳过后续逻辑
            result = localMemoryCache.get(cacheKey);
            if(result!=null){
                return result;
            }

            // Map<实体编码$$分组id,Map<字段标识,Map<语种,脱敏方案>>>
            result = new HashMap<>(8);
            //加载禁止脱敏规则
            Map<String, String> nonDesensitization = loadNoDesensitizationRules();
            // FOLLOW rows are gathered per group key and resolved after the loop, because their
            // field's default row may come later in the result order.
            Map<String,Set<PrivacyEncryptModel>> followFieldMap = new HashMap<>(6);
            String sql = "SELECT D.fgroupid,C.fid, C.fdense_field_ident," +
                    "C.fdesensitize_rule,C.fdesenstrategy, C.fdense_entity_number,C.fdensefieldlocale,C.fdesensitize_type," +
                    "C.fplugin,C.fdense_field_type \n" +
                    " FROM T_PRIVACY_SCHEME_DESEN C " +
                    "  INNER JOIN T_PRIVACY_SCHEME_CONFIG D on C.fid = D.fid where  C.fdesensitiz_status = '1' " +
                    "order by C.fdense_entity_number, C.fdense_field_ident,C.fdensefieldlocale desc;";

            try(DataSet rs = db.queryDataSet("PrivacyEncryptService.getAllDesensitizeModels", DBRoute.of("sys"), sql);){
                while(rs.hasNext()){
                    Row row = rs.next();

                    PrivacyEncryptModel model = new PrivacyEncryptModel();
                    // Schemes are grouped by the config row's group id; 0 marks the ungrouped
                    // scheme that getDesensitizeModels(entityNumber) returns.
                    model.setGroupId(row.getLong("fgroupid"));
                    model.setSchemeId(row.getLong("fid"));
                    String fieldlocale = row.getString("fdensefieldlocale");
                    if(StringUtils.isEmpty(fieldlocale)){
                        fieldlocale = "default";
                    }

                    model.setDesensitizeType(row.getString("FDESENSITIZE_TYPE"));
                    model.setDesensitizeRule(row.getString("fdesensitize_rule"));
                    model.setEntityNumber(row.getString("fdense_entity_number"));
                    model.setFieldIdent(row.getString("fdense_field_ident"));
                    model.setFieldLocale(fieldlocale);
                    model.setFieldType(row.getString("fdense_field_type"));
                    model.setPlugin(row.getString("fplugin"));

                    // If two rows share group, entity, field and locale, the later one overwrites
                    // the earlier in fieldMap.
                    Map<String,Map<String,PrivacyEncryptModel>> entityMap = result.get(getGroupKey(model.getEntityNumber(),  model.getGroupId()));
                    if(entityMap ==null){
                        entityMap = new HashMap<>(8);
                        result.put(getGroupKey(model.getEntityNumber(), model.getGroupId()),entityMap);
                    }

                    Map<String,PrivacyEncryptModel> fieldMap = entityMap.get(model.getFieldIdent());
                    if(fieldMap ==null){
                        fieldMap = new HashMap<>(6);
                        entityMap.put(model.getFieldIdent(),fieldMap);
                    }

                    fieldMap.put(model.getFieldLocale(),model);
                    // FOLLOW rows get their desensitize flag only after the loop, so until then
                    // they keep the model's initial flag.
                    if("FOLLOW".equals(model.getDesensitizeRule())){
                        Set<PrivacyEncryptModel> followFields = followFieldMap.get(getGroupKey(model.getEntityNumber(),  model.getGroupId()));
                        if(followFields==null){
                            followFields = new HashSet<>(8);
                            followFieldMap.put(getGroupKey(model.getEntityNumber(), model.getGroupId()),followFields);
                        }
                        followFields.add(model);
                    }else{
                        // The rule is checked against the NO-rule id map, so a rule stored as the
                        // id of the NO rule counts as not desensitized.
                        model.setDesensitizeField(isDesensitizeModel(model, nonDesensitization));
                    }

                    // A missing strategy is derived from the flag. FOLLOW rows get one here from
                    // their not-yet-set flag, and it is replaced once the row is resolved.
                    String fdesenstrategy = row.getString("fdesenstrategy");
                    if(StringUtils.isEmpty(fdesenstrategy)){
                        if(model.isDesensitizeField()){
                            fdesenstrategy = "DESENSITIZE";
                        }else{
                            fdesenstrategy = "PLAINTEXT";
                        }
                    }
                    model.setDesenStrategy(fdesenstrategy);
                }
            }catch (Exception e){
                log.warn("privacycenter error",e);
                throw e;
            }

            // FOLLOW 方案沿用同一字段默认语种方案的配置
            for(Map.Entry<String,Set<PrivacyEncryptModel>> entry: followFieldMap.entrySet()){
                // The key is a group key such as "myentity$$0", not a bare entity number.
                String groupKey = entry.getKey();
                Set<PrivacyEncryptModel> followFields =entry.getValue();
                Map<String,Map<String,PrivacyEncryptModel>> entityMap = result.get(groupKey);
                if(entityMap==null){
                    continue;
                }

                for(PrivacyEncryptModel model : followFields){
                    Map<String,PrivacyEncryptModel> fieldMap = entityMap.get(model.getFieldIdent());
                    // fieldMap is never null here, because every FOLLOW model was put into its
                    // field's map during the loop.
                    PrivacyEncryptModel defaultModel = fieldMap.get("default");
                    // A FOLLOW row with no default row for its field cannot be resolved, so it is
                    // dropped, and the field is dropped too when nothing else is left.
                    if(defaultModel==null){
                        fieldMap.remove(model.getFieldLocale());
                        if(fieldMap.isEmpty()){
                            entityMap.remove(model.getFieldIdent());
                        }
                        continue;
                    }
                    //依随标识改为默认设置
                    model.setDesensitizeRule(defaultModel.getDesensitizeRule());
                    model.setPlugin(defaultModel.getPlugin());
                    model.setDesensitizeType(defaultModel.getDesensitizeType());
                    model.setDesensitizeField(isDesensitizeModel(model, nonDesensitization));

                    String fdesenstrategy = defaultModel.getDesenStrategy();
                    if(StringUtils.isEmpty(fdesenstrategy)){
                        if(model.isDesensitizeField()){
                            fdesenstrategy = "DESENSITIZE";
                        }else{
                            fdesenstrategy = "PLAINTEXT";
                        }
                    }
                    model.setDesenStrategy(fdesenstrategy);
                }

            }

            // An empty result is cached as an immutable empty map, so lookups never see null and
            // the query is not repeated on every call.
            if(result.isEmpty()){
                result = Collections.emptyMap();
            }
            localMemoryCache.put(cacheKey, result);
        }

        // Reached only by the thread that built the cache, so the report runs once per cache fill.
        PrivacyFeatureLogManager.INSTANCE.recordDesensitizeLog(result);
        return result;

    }

    /**
     * Decides whether a scheme really masks data. SYSTEM needs a rule that, after mapping NO-rule
     * ids to "NO", is neither "NO" nor "FOLLOW". CUSTOM needs a plugin name. Every other type
     * masks nothing.
     */
    private boolean isDesensitizeModel(PrivacyEncryptModel encryptModel, Map<String, String> nonDesensitization) {
        boolean isDesensitizeField;
        String rule = encryptModel.getDesensitizeRule();

        // SYSTEM：规则非空且不是 NO、FOLLOW 时脱敏；CUSTOM：配置了插件时脱敏
        switch (encryptModel.getDesensitizeType()){
            case "SYSTEM":
                // For example, if the NO rule has id "123", a SYSTEM scheme with rule "123" is
                // read as "NO" and does not desensitize.
                rule = nonDesensitization.getOrDefault(rule,rule);
                isDesensitizeField = StringUtils.isNotEmpty(rule) && (!rule.equals("NO")) && (!rule.equals("FOLLOW"));
                break;
            case "CUSTOM":
                isDesensitizeField =  StringUtils.isNotEmpty(encryptModel.getPlugin()) ;
                break;
            default:
                isDesensitizeField = false;
        }
        return  isDesensitizeField;
    }

    /**
     * Loads pending task rows (status '0', '1', '2' or '4') of one task type as lower-cased table
     * name to field name to model. Each type is cached under its own key in the NOTDATAMIGRATING
     * cache.
     */
    private Map<String,Map<String,PrivacyEncryptModel>>  getIneffectiveTasks(String ftask_type){
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_NOTDATAMIGRATING);

        String cacheKey = "ftask_type_"+ftask_type;

        // There is no lock here; concurrent first calls may each run the query, and the last put
        // wins.
        Map<String,Map<String,PrivacyEncryptModel>> result = localMemoryCache.get(cacheKey);
        if(result!=null){
            return  result;
        }

        result = new HashMap<>(6);
        // The right join keeps tasks that have no scheme row, but those rows have a null table
        // name and are skipped below.
        String sql = "SELECT C.fencrypt_table_name,C.fencrypt_field_name,C.fencrypt_field_ident," +
                "C.fencrypt_algorithm,C.fversion,C.fencrypt_entity_number," +
                "A.foldencrypt_type,A.ftask_type, A.ffield_type  FROM T_PRIVACY_SCHEME_ENCRYPT C " +
                "right join t_privacy_task A on C.fencrypt_table_name= A.ftable_name and C.fencrypt_field_name = A.ffield_name " +
                "where (A.ftask_status = '0'  or A.ftask_status = '1' " +
                "or A.ftask_status = '2'  or A.ftask_status = '4') and A.ftask_type = ?;";

        SqlParameter selectParas[] = new SqlParameter[1];
        selectParas[0] = new SqlParameter(":ftask_type", Types.VARCHAR, ftask_type);
        try(DataSet rs = db.queryDataSet("PrivacyEncryptService.getIneffectiveTasks", DBRoute.of("sys"), sql, selectParas);){
            while(rs.hasNext()){
                Row row = rs.next();

                String ftable_name =row.getString("fencrypt_table_name");
                // Task rows with no matching scheme row have no table name and add nothing.
                if(StringUtils.isEmpty(ftable_name)){
                    continue;
                }
                // Keys are lower-cased so getEncryptModelsByTable can find them with its
                // lower-cased table name.
                ftable_name = getLowerCase(ftable_name);
                Map<String,PrivacyEncryptModel> fieldMap = result.get(ftable_name);
                if(fieldMap==null){
                    fieldMap = new HashMap<>(6);
                    result.put(ftable_name,fieldMap);
                }

                PrivacyEncryptModel model = new PrivacyEncryptModel();
                String encryptAlgorithm;
                // Type 1 takes the scheme's current algorithm; every other type, including type 3,
                // takes the task's old encryption type.
                if(String.valueOf(IPrivacyConst.GLOBAL.TASKTYPE.ENCODE).equals(row.getString("ftask_type"))){
                    encryptAlgorithm =  "fencrypt_algorithm";
                }else if(String.valueOf(IPrivacyConst.GLOBAL.TASKTYPE.EXCHANGE).equals(row.getString("ftask_type"))){
                    encryptAlgorithm =  "foldencrypt_type";
                }else{
                    encryptAlgorithm = "foldencrypt_type";
                }

                model.setEncryptAlgorithm(row.getString(encryptAlgorithm));
                model.setVersion(row.getInteger("FVERSION"));
                model.setEntityNumber(row.getString("fencrypt_entity_number"));
                model.setFieldIdent(row.getString("fencrypt_field_ident"));
                model.setTableName(ftable_name);
                model.setFieldName(row.getString("fencrypt_field_name"));
                // The field type comes from the task row, so the "_tag" entry below follows the
                // task's field type rather than the scheme's.
                model.setFieldType(row.getString("ffield_type"));

                fieldMap.put(model.getFieldName(), model);
                if(IPrivacyConst.FieldType.TEXT.equals(model.getFieldType())){
                    PrivacyEncryptModel model_tag = buildTextTagModel(model);
                    fieldMap.put(model_tag.getFieldName(),model_tag);
                }
            }
            if(log.isInfoEnabled()){
                log.info("getIneffectiveTasks:"+SerializationUtils.toJsonString(result));
            }
        }catch (Exception e){
            log.warn("privacycenter error",e);
            throw e;
        }

        // Caching an empty map keeps a type with no pending tasks from being queried again until
        // the cache is cleared.
        if(result.isEmpty()){
            result = Collections.emptyMap();
        }
        localMemoryCache.put(cacheKey, result);

        return result;
    }

    /**
     * Same query and map layout as getIneffectiveTasks, but cached in the ISDATAMIGRATING cache,
     * and type 3 rows take the scheme's current algorithm instead of the old type.
     */
    private Map<String,Map<String,PrivacyEncryptModel>> getIneffectiveTasksByMigrating(String ftask_type){
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_ISDATAMIGRATING);

        String cacheKey = "ftask_type_"+ftask_type;

        Map<String,Map<String,PrivacyEncryptModel>> result = localMemoryCache.get(cacheKey);
        if(result!=null) {
            return result;
        }
        result = new HashMap<>(6);
        // Only the task type is bound; the status filter matches the one in getIneffectiveTasks.
        String sql = "SELECT C.fencrypt_table_name,C.fencrypt_field_name,C.fencrypt_field_ident" +
                ",C.fencrypt_algorithm,C.fversion,C.fencrypt_entity_number" +
                ",A.foldencrypt_type,A.ftask_type, A.ffield_type  FROM T_PRIVACY_SCHEME_ENCRYPT C " +
                "right join t_privacy_task A on C.fencrypt_table_name= A.ftable_name and C.fencrypt_field_name = A.ffield_name " +
                "where (A.ftask_status = '0'  or A.ftask_status = '1' " +
                "or A.ftask_status = '2'  or A.ftask_status = '4') and A.ftask_type = ?;";

            SqlParameter selectParas[] = new SqlParameter[1];
            selectParas[0] = new SqlParameter(":ftask_type", Types.VARCHAR, ftask_type);
            try (DataSet rs = db.queryDataSet("PrivacyEncryptService.getIneffectiveTasks"
                , DBRoute.of("sys"), sql, selectParas);) {
                while (rs.hasNext()) {
                Row row = rs.next();
                String ftable_name = row.getString("fencrypt_table_name");
                if (StringUtils.isEmpty(ftable_name)) {
                    continue;
                }
                ftable_name = getLowerCase(ftable_name);
                Map<String, PrivacyEncryptModel> fieldMap = result.get(ftable_name);
                if (fieldMap == null) {
                    fieldMap = new HashMap<>(6);
                    result.put(ftable_name, fieldMap);
                }
                PrivacyEncryptModel model = new PrivacyEncryptModel();
                String encryptAlgorithm;
                // Types 1 and 3 both use the new algorithm here, so encodeWhenMigrate encrypts
                // type 3 fields with the current scheme.
                if (String.valueOf(IPrivacyConst.GLOBAL.TASKTYPE.ENCODE).equals(row.getString("ftask_type"))) {
                    encryptAlgorithm = "fencrypt_algorithm";
                } else if (String.valueOf(IPrivacyConst.GLOBAL.TASKTYPE.EXCHANGE).equals(row.getString("ftask_type"))) {
                    encryptAlgorithm = "fencrypt_algorithm";
                } else {
                    encryptAlgorithm = "foldencrypt_type";
                }
                model.setEncryptAlgorithm(row.getString(encryptAlgorithm));
                model.setVersion(row.getInteger("FVERSION"));
                model.setEntityNumber(row.getString("fencrypt_entity_number"));
                model.setFieldIdent(row.getString("fencrypt_field_ident"));
                model.setTableName(ftable_name);
                model.setFieldName(row.getString("fencrypt_field_name"));
                model.setFieldType(row.getString("ffield_type"));
                fieldMap.put(model.getFieldName(), model);
                if (IPrivacyConst.FieldType.TEXT.equals(model.getFieldType())) {
                    PrivacyEncryptModel model_tag = buildTextTagModel(model);
                    fieldMap.put(model_tag.getFieldName(), model_tag);
                }
            }
            if (log.isInfoEnabled()) {
                log.info("getIneffectiveTasks:" + SerializationUtils.toJsonString(result));
            }
        } catch (Exception e) {
            log.warn("privacycenter error", e);
            throw e;
        }
        if (result.isEmpty()) {
            result = Collections.emptyMap();
        }
            localMemoryCache.put(cacheKey, result);
            return result;
    }



    private static String getLowerCase(String ftable_name) {
        return ftable_name.toLowerCase();
    }

    /**
     * Loads task rows in status '2' or '5' as table name to field name to model. getEncryptFields
     * uses this map to block access to those tables.
     */
    private Map<String,Map<String,PrivacyEncryptModel>>  geteffectiveTasks(){
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_ISDATAMIGRATING);

        String cacheKey = "geteffectiveTasks";

        Map<String,Map<String,PrivacyEncryptModel>> result = localMemoryCache.get(cacheKey);
        if(result!=null){
            return  result;
        }
        // Double-checked under the cache lock, so only the first thread queries on a miss.
        synchronized (localMemoryCache){
            result = localMemoryCache.get(cacheKey);
            if(result!=null){
                return  result;
            }
            Map<String,Map<String,PrivacyEncryptModel>> modelMap = new BosCaseInsensitiveMap(8);
            // Unlike the other task queries, no task type is bound and no field type is read, so
            // no "_tag" entries are created here.
            String sql = "SELECT C.fencrypt_table_name,C.fencrypt_field_name,C.fencrypt_field_ident,C.fencrypt_algorithm,C.fversion,C.fencrypt_entity_number,A.foldencrypt_type, A.ftask_type FROM T_PRIVACY_SCHEME_ENCRYPT C right join t_privacy_task A on C.fencrypt_table_name= A.ftable_name and C.fencrypt_field_name = A.ffield_name where A.ftask_status = '2' or A.ftask_status = '5'";
            try( DataSet rs = db.queryDataSet("PrivacyEncryptService.geteffectiveTasks", DBRoute.of("sys"), sql)) {
                while (rs.hasNext()) {
                    Row row = rs.next();

                    String encryptAlgorithm;
                    // Type 1 takes the current algorithm; every other type takes the old
                    // encryption type.
                    if (String.valueOf(IPrivacyConst.GLOBAL.TASKTYPE.ENCODE).equals(row.getString("ftask_type"))) {
                        encryptAlgorithm = "fencrypt_algorithm";
                    } else {
                        encryptAlgorithm = "foldencrypt_type";
                    }

                    String ftable_name = row.getString("fencrypt_table_name");
                    if(StringUtils.isEmpty(ftable_name)){
                        continue;
                    }
                    // Table names are kept as stored, not lower-cased, and are looked up through
                    // BosCaseInsensitiveMap.
                    Map<String, PrivacyEncryptModel> tableMap = modelMap.get(ftable_name);
                    if (tableMap == null) {
                        tableMap = new BosCaseInsensitiveMap(8);
                        modelMap.put(ftable_name, tableMap);
                    }

                    PrivacyEncryptModel model = new PrivacyEncryptModel();

                    // Only the presence of a table in this map is used by getEncryptFields; the
                    // model contents serve the log message.
                    model.setEncryptAlgorithm(row.getString(encryptAlgorithm));
                    model.setVersion(row.getInteger("FVERSION"));
                    model.setEntityNumber(row.getString("fencrypt_entity_number"));
                    model.setFieldIdent(row.getString("fencrypt_field_ident"));
                    model.setTableName(ftable_name);
                    model.setFieldName(row.getString("fencrypt_field_name"));

                    tableMap.put(model.getFieldName(), model);
                }
                if (log.isInfoEnabled()) {
                    log.info("geteffectiveTasks:" + SerializationUtils.toJsonString(modelMap));
                }
            }catch (Exception e){
                log.warn("privacycenter error",e);
                throw e;
            }

            // Caching the immutable empty map keeps the common no-task case from querying on every
            // getEncryptFields call.
            if(modelMap.isEmpty()){
                modelMap = Collections.emptyMap();
            }

            localMemoryCache.put(cacheKey, modelMap);

            return modelMap;

        }
    }

    /**
     * Currently excludes no table, so every table with a scheme is encrypted.
     */
    public boolean checkBlackListEncrypt(String tableName){
        // 未配置黑名单，所有表均参与加密
        return  true;
    }

    /**
     * Counts as multi-language unless no language is enabled, or exactly one is enabled and it is
     * the default; a single non-default language still counts.
     */
    private boolean isMultiLangEnv(){
        boolean isMultiLangEnv = true;
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        List<EnabledLang> enableLangs = inteService.getMultiLangEnabledLang();
        // Fetched from IInteService on every call, with no caching here.
        if(enableLangs==null || enableLangs.isEmpty() ){
            isMultiLangEnv = false;
        }else if(enableLangs.size()==1 && enableLangs.get(0).isDefault){
            //只有一种语言，且是默认语言
            isMultiLangEnv = false;
        }
        return  isMultiLangEnv;
    }

    /**
     * Returns the local cache for one suffix, scoped to the current request's account so tenants
     * never share scheme maps. The methods above lock on the returned object while filling it.
     */
    protected LocalMemoryCache getLocalCache(String type) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(600);
        info.setMaxItemSize(1000);

        // Entries use a timeout of 600 and at most 1000 items, so cached schemes are eventually
        // reloaded even without an explicit clear.
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(RequestContext.getOrCreate().getAccountId(), PRIVACY_ENCRYPT_SERVICE_REGION+type, info);
    }

    /**
     * Maps the id of every desensitize rule numbered "NO" to "NO"; isDesensitizeModel uses it to
     * read rules stored by id.
     */
    private Map<String, String> loadNoDesensitizationRules() {
        ORM orm = ORM.create();
        // Runs once per fill of the desensitize model cache, inside its lock.
        try (DataSet rules = orm.queryDataSet("loadDesensitizationRules",
                "privacy_desen_rules",
                "id,number",
                new QFilter[]{new QFilter("number", "=", "NO")},
                null)) {
            Map<String, String> strategyMap = new HashMap<>(16);
            while (rules.hasNext()) {
                Row data = rules.next();
                String number = data.getString("number");
                strategyMap.put(data.getString("id"), number);
            }
            return strategyMap;
        }
    }


    /**
     * Picks the group whose filter matches the record, or 0 for the ungrouped schemes. Grouping
     * must be switched on, the record must be a persisted DynamicObject and not a QueryObject, and
     * its primary key must be set.
     */
    long getGroupId(String entityNumber,Object dynamicObject){
        // With grouping switched off no lookups are made at all, and every record uses group 0.
        if(!isUseCustomDesen()){
            return 0L;
        }

        if (!(dynamicObject instanceof DynamicObject)) {
            return 0L;
        }

        // Query results have no single entity primary key to match against, so they always use
        // group 0.
        if("QueryObject".equals(((DynamicObject)dynamicObject).getDynamicObjectType().getName())){
            return 0L;
        }

        Object pkValue = ((DynamicObject)dynamicObject).getPkValue();


        // Only a Long zero counts as an unsaved key; a zero of another type goes on to the group
        // lookup.
        if (pkValue == null || Long.valueOf(0L).equals(pkValue)) {
            log.debug("pkvalue is Illegal");
            return 0L;
        }
        // For entity "myentity" and key 1001 the thread cache key is "myentity&&&1001".
        String cachekey = entityNumber+"&&&"+pkValue;

        // ThreadCache memoizes the chosen group per entity and key, so repeated lookups for the
        // same record in one thread do not rerun matchGroup.
        return ThreadCache.get(cachekey,()->{

            long result = 0L;
            try(EntityTraceSpan span = EntityTracer.create("PrivacyEncryptService","getGroupId")){
            // 获取此单据定义的分组id
            Set<Long> groupIds= getGroupIds(entityNumber);
            if(span.isRealtime()){
                span.addLocaleTag("groupIds", groupIds);
                span.addLocaleTag("entityNumber", entityNumber);
                span.addLocaleTag("dynamicObject.pk", pkValue);
            }
            if(groupIds != null ){
                    // The ids come from a HashSet, so when several groups match the record, which
                    // one wins is not defined; groups are expected not to overlap.
                    for(Long groupId : groupIds){
                        GroupInfo groupInfo = getGroupInfo(groupId);
                         if( groupInfo != null ){
                            Map filterCondition = groupInfo.getFilterCondition();
                            //解析过滤条件，判断是否符合条件
                            if(matchGroup(entityNumber,filterCondition, dynamicObject)){
                                result = groupId;
                                break;
                            }
                         }
                     }
            }
                if(span.isRealtime()){
                    span.addLocaleTag("groupId", result);
                }
            }
            return result;
        });
    }

    /**
     * Returns the set of non-zero group ids that have enabled desensitize schemes for the entity,
     * or null when it has none. All entities are loaded at once and cached.
     */
    private Set<Long> getGroupIds(String entityNumber){
            LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_DESENSITIZE);

            String cacheKey = "getAllGroupIds";
            // The same desensitize cache object is used as the lock here and in
            // getAllDesensitizeModels, so these loads never run in parallel.
            Map<String, Set<Long>> allGroupIds = localMemoryCache.get(cacheKey);

            if (allGroupIds == null) {
                synchronized (localMemoryCache) {
                    allGroupIds = localMemoryCache.get(cacheKey);
                    if (allGroupIds == null) {
                        //表-> 对应的分组脱敏的groupId 集合
                        String sql = "select D.fgroupid,C.fdense_entity_number "
                                + " from T_PRIVACY_SCHEME_DESEN C "
                                + " inner join T_PRIVACY_SCHEME_CONFIG D on C.fid = D.fid "
                                + " where  C.fdesensitiz_status = '1' "
                                + " and fgroupid <> 0";
                        //  map(实体编码,fgroupid)
                        Map<String, Set<Long>> map = new HashMap<String, Set<Long>>(6);
                        // Query failures propagate unlogged; the DataSet is closed by
                        // try-with-resources.
                        try (DataSet rs = db.queryDataSet("PrivacyEncryptService.getAllGroupIds", DBRoute.of("sys"), sql);) {
                            while (rs.hasNext()) {
                                Row row = rs.next();
                                String fdense_entity_number = row.getString("fdense_entity_number");
                                Set<Long> groupIds = map.get(fdense_entity_number);
                                if (groupIds == null) {
                                    groupIds = new HashSet<Long>(6);
                                    map.put(fdense_entity_number, groupIds);
                                }
                                groupIds.add(row.getLong("fgroupid"));
                            }
                        } 
                        allGroupIds = map;
                        localMemoryCache.put(cacheKey, allGroupIds);
                    }
                }
            }
            // A null result makes getGroupId skip matching and return 0.
            return allGroupIds.get(entityNumber);
      }

      /**
       * Loads every privacy_group with its JSON filter condition, keyed by id, and caches the map.
       */
      private GroupInfo getGroupInfo(Long groupId){
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_DESENSITIZE);

        String cacheKey = "getallprivacygroup";
        Map<Long, GroupInfo> allData = localMemoryCache.get(cacheKey);
        if (allData == null) {
            synchronized (localMemoryCache) {
                allData = localMemoryCache.get(cacheKey);
                if (allData == null) {


                    Map<Long, GroupInfo> map = new HashMap<Long, GroupInfo>(6);
                    // loadFromCache with no filters reads all groups.
                    Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("privacy_group", "id,data", new QFilter[]{});

                    for(DynamicObject privacygroup : objectDynamicObjectMap.values()){
                        String data = privacygroup.getString("data");
                        // Groups with no filter data are left out, so getGroupInfo returns null
                        // for them and they never match.
                        if(StringUtils.isEmpty(data)){
                            continue;
                        }

                        GroupInfo groupInfo = new GroupInfo();
                        groupInfo.setId(privacygroup.getLong("id"));

                        Map filterCondition = SerializationUtils.fromJsonString(data , Map.class);

                         groupInfo.setFilterCondition(filterCondition);

                        map.put(groupInfo.getId(),groupInfo);

                    }
                    allData = map;
                    localMemoryCache.put(cacheKey, allData);
                }
            }
        }

        return allData.get(groupId);
      }

      /**
       * Loads the group-by definitions with status "C", each mapping entity numbers to the field
       * that decides group membership, and caches them by id.
       */
      private GroupByInfo getGroupByInfo(Long groupById){
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_TYPE_DESENSITIZE);

        String cacheKey = "getallprivacygroupby";
        Map<Long, GroupByInfo> allData = localMemoryCache.get(cacheKey);

        if (allData == null) {
            synchronized (localMemoryCache) {
                allData = localMemoryCache.get(cacheKey);
                if (allData == null) {
                    Map<Long, GroupByInfo> map =  new HashMap<Long, GroupByInfo>(6);

                    // Group-bys with other statuses are not loaded, so a group that refers to one
                    // of them never matches.
                    Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataReader.loadFromCache("privacy_groupby", "id,ffeildsentry.fentity_number,ffeildsentry.ffield_ident", new QFilter[]{new QFilter("status","=","C")});

                    for(Map.Entry<Object,DynamicObject> entry: objectDynamicObjectMap.entrySet()){

                        DynamicObject privacyGroupby = entry.getValue();
                        GroupByInfo groupByInfo = new GroupByInfo();
                        groupByInfo.setId(privacyGroupby.getLong("id"));

                        DynamicObjectCollection collection = privacyGroupby.getDynamicObjectCollection("ffeildsentry");

                        for(DynamicObject dObj : collection){
                            String fentityNumber = dObj.getString("fentity_number");
                            String ffieldIdent = dObj.getString("ffield_ident");
                            // Only one field per entity is kept; a later entry for the same entity
                            // overwrites an earlier one.
                            if(StringUtils.isNotEmpty(fentityNumber) && StringUtils.isNotEmpty(ffieldIdent) ){
                                groupByInfo.getFieldMap().put(fentityNumber,ffieldIdent);
                            }
                        }

                        map.put(groupByInfo.getId(),groupByInfo);

                    }
                    allData = map;
                    localMemoryCache.put(cacheKey, allData);
                }
            }
        }
        return allData.get(groupById);

      }



      /**
       * Decides whether a record belongs to a group. The filter must hold a "basedataids" list and
       * a "fieldname" that is a group-by id. The record's value for that group-by's field on this
       * entity must be a base-data object whose key is in the list.
       */
      private boolean matchGroup(String entityNumber,Map<String,Object> filterCondition,Object dynamicObject){

        if (!(dynamicObject instanceof DynamicObject)) {
            return false;
        }
        if(filterCondition== null){
            return false;
        }
        if (StringUtils.isEmpty(entityNumber) ) {
            return false;
        }

        // The entity number must equal the record's type name exactly; entry rows or other
        // entities' objects do not match.
        if (! entityNumber.equals(((DynamicObject) dynamicObject).getDynamicObjectType().getName())) {
            //实体名称不符合情况
            if (log.isDebugEnabled()) {
                log.debug("entityNumber : {}, dynamicObject.entityNumber : {}",entityNumber,((DynamicObject) dynamicObject).getDynamicObjectType().getName());
            }
            return false;
        }


        List<Object> valueList = null;
        // Any other shape of "basedataids", or a missing one, means the group cannot match.
        Object basedataids = filterCondition.get("basedataids");
        if(basedataids instanceof List){

            valueList = (List)basedataids;
        }else{
            return false;
        }

        // Despite its key, the value is the id of a group-by definition, and it is parsed as a
        // long below.
        String fieldName = filterCondition.get("fieldname")+"";
        if(StringUtils.isEmpty(fieldName)){
            return false;
        }

        // A non-numeric value throws NumberFormatException from here.
        Long groupById = Long.valueOf(fieldName);




        GroupByInfo groupByInfo = getGroupByInfo(groupById);

        if( groupByInfo == null){
            log.warn("groupById {} not found ",groupById);
            return false;
        }
        // A group-by that defines no field for this entity means the group never applies to it.
        String conditionField = groupByInfo.getFieldMap().get(entityNumber);
        if(StringUtils.isEmpty(conditionField)){
            return  false;
        }
        // When the loaded object lacks the condition field, the record is read again from the
        // database with just that field.
        DynamicProperty prop = ((DynamicObject) dynamicObject).getDynamicObjectType().getProperty(conditionField);
        Object val = null;
        if(prop != null){
             val = ((DynamicObject) dynamicObject).get(conditionField);
        }else{
            //加载dynamicObject
            DynamicObject newDObj = BusinessDataReader.loadSingle(((DynamicObject) dynamicObject).getPkValue(),entityNumber, conditionField);
            // A record that cannot be reloaded by its key stops resolution with a KDException
            // rather than falling back to group 0.
            if (newDObj == null) {
                throw new KDException(String.format("load conditionField DynamicObject errror . pk :%s, entityNumber : %s, conditionField %s.",((DynamicObject) dynamicObject).getPkValue(),entityNumber,conditionField));
            }
            val = newDObj.get(conditionField);
        }

        // Only base-data values are compared; plain ids or other value types never match.
        if(val instanceof DynamicObject && ((DynamicObject) val).getPkValue() != null){
            // 条件字段的主键在分组的基础资料列表中即为命中
            for(Object filterValue : valueList){
                // The comparison uses text, so key 1001L matches list entry 1001 of any numeric
                // type or "1001".
                if( ((DynamicObject) val).getPkValue().toString().equals(filterValue+"")){
                    return true;
                }
            }

        }
        return false;


    }



    /**
     * A group row with its filter parsed from JSON into an untyped map; matchGroup reads
     * "basedataids" and "fieldname" from it.
     */
    static class  GroupInfo{
        private long id = 0L;
        private Map filterCondition;

        public GroupInfo() {
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public Map getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(Map filterCondition) {
            this.filterCondition = filterCondition;
        }
    }

    /**
     * A group-by row: its id plus entity number to condition field ident, filled through the
     * mutable map that getFieldMap returns.
     */
    static class  GroupByInfo{
        private long id = 0L;
        private Map<String,String> fieldMap = new HashMap(8);
        public GroupByInfo() {
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public Map<String, String> getFieldMap() {
            return fieldMap;
        }

    }

    /**
     * Query seam used for all SQL in this class; the parameter overload takes bound SqlParameter
     * values.
     */
    interface IDB{
        public DataSet queryDataSet(String algoKey ,DBRoute dbRoute ,String sql);
        public DataSet queryDataSet(String algoKey ,DBRoute dbRoute ,String sql,Object[] params);
    }
}
