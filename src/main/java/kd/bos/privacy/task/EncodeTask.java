/*
 * Moves one configured business field into the privacy table in encrypted form, then blanks the
 * original column. `execute` repeats batches: it queries a batch, encrypts it through the pd
 * service, copies the shared-language value when common-language handling is on, inserts privacy
 * rows and clears the business column. All of this happens inside one new transaction per batch,
 * and `partComplete` runs after that transaction closes. For CLOB fields, a second loop does the
 * same with the large-field query and clears a `_tag` column instead. `lastHandle` then runs
 * `leaveOutRecord` as a final sweep and updates the config status. Static counters add up the
 * stage timings, which are only logged.
 */
package kd.bos.privacy.task;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.privacy.model.IPrivacyConst;
import kd.bos.privacy.service.PrivacyTableBuilderService;
import kd.bos.privacy.utils.HashTool;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 加密迁移数据
 */
public class EncodeTask extends BaseTask {

    private static final Log logger = LogFactory.getLog(EncodeTask.class);
    /**
     * Resource project name passed to `ResManager.loadKDString` for the error text.
     */
    private static final String BOS_PRIVACY_IMPLEMENT = "bos-privacy-implement";
    /**
     * Cumulative millisecond timings for each stage. These are static, so they keep adding up
     * across every `EncodeTask` run in the same JVM and are never reset here; they feed only the
     * debug log lines.
     */
    private static Long QueryTime = 0l;
    private static Long EncodeTime = 0l;
    private static Long CommonLangTime = 0l;
    private static Long PrivacyDataTime = 0l;
    private static Long ClearTime = 0l;
    private static Long TotalCount = 0l;//总记录数

    @Override
    public void execute() throws Exception {
        Long startTime = null;
        Long tmpTime = null;
        List<PrivacyDataModel> result = null;

        // Marks the task as an encode run before any batch is processed.
        this.updateTaskType(IPrivacyConst.GLOBAL.TASKTYPE.ENCODE);

        String fid = null;
        // `fid` comes from the primary key value, or is null when there is none. It is never
        // reassigned in either loop, so every query and every `partComplete` call gets the same
        // value, and a loop ends only when a query returns no rows.
        if (getPkValue() != null) {
            fid = getPkValue().toString();
        }
        //非大字段
        while(true) {
            startTime = System.currentTimeMillis();
            // Timing is taken before the transaction opens, so query time is measured outside the
            // batch transaction.
            result = this.batchQueryBizDataNoTop(DBRoute.of(getDbRouter()),fid);
            tmpTime = System.currentTimeMillis() - startTime;

            QueryTime = QueryTime+tmpTime;

            // Each batch gets its own new transaction, so encryption inserts and column clearing
            // for one batch commit or roll back together.
            try (TXHandle txh = TX.requiresNew()) {
                try {
                    // An empty batch ends the ordinary-field loop; breaking here closes the handle
                    // without marking rollback.
                    if (result == null || result.size() == 0){
                        break;
                    }
                    //加密处理
                    startTime = System.currentTimeMillis();
                    this.encode(result);
                    tmpTime = System.currentTimeMillis() - startTime;

                    EncodeTime = EncodeTime+tmpTime;

                    // Only the first model is checked. The `NOENCRYPTTYPE` value means no
                    // algorithm was obtained, and throwing here makes the catch below roll back
                    // the batch before anything is inserted.
                    if (IPrivacyConst.GLOBAL.NO_ENCRYPT_TYPE.equals(result.get(0).getEncryptValue())) {
                        throw new Exception(ResManager.loadKDString("未能获取加密算法，请稍后重试。", "EncodeTask_0", BOS_PRIVACY_IMPLEMENT, new Object[0]));
                    }

                    //多语处理
                    startTime = System.currentTimeMillis();
                    // Passing true makes the shared-language copies go into the privacy table with
                    // locale `GLang`, and makes their clearing target the main table rather than
                    // the `_l` table.
                    this.batchEncodeCommonLang(result, Boolean.valueOf(true));
                    tmpTime = System.currentTimeMillis() - startTime;

                    CommonLangTime = CommonLangTime+tmpTime;

                    //插入隐私表数据
                    startTime = System.currentTimeMillis();
                    this.batchEncodePrivacyData(result, false);
                    tmpTime = System.currentTimeMillis() - startTime;

                    PrivacyDataTime = PrivacyDataTime + tmpTime;

                    //清理业务数据
                    startTime= System.currentTimeMillis();
                    // With false, the first model's locale decides the target: a non-empty locale
                    // blanks the column in the `_l` table per locale, otherwise the main table
                    // column is reset.
                    this.clear(result, false);
                    tmpTime = System.currentTimeMillis() - startTime;

                    ClearTime = ClearTime + tmpTime;

                    logger.debug("privacy task clear complete!taskId:"+getTaskId()+",fid:"+fid+",清理业务数据耗时:"+tmpTime+"毫秒!");

                    //成功处理记录
                    TotalCount = TotalCount + result.size();
                    logger.debug(String.format("各阶段耗时累计：queryTime:%1$d毫秒,encodeTime:%2$d毫秒,commonLangTime:%3$d毫秒,privacyDataTime:%4$d毫秒,clearTime:%5$d,总记录数:%6$d",QueryTime,EncodeTime,CommonLangTime,PrivacyDataTime,ClearTime,TotalCount));

                    // Empties the list after the batch is done; `result` is replaced by the next
                    // query anyway.
                    result.clear();

                } catch (Exception e) {
                    // Rollback is marked before rethrowing so closing the handle discards the
                    // whole batch. The exception then leaves `execute`, so `partComplete` and
                    // `lastHandle` are not reached.
                    txh.markRollback();
                    throw e;
                }
            }

            startTime= System.currentTimeMillis();
            // Runs only after the batch transaction has closed successfully, recording progress
            // for the same `fid` each time.
            this.partComplete(fid);
            tmpTime = System.currentTimeMillis() - startTime;

            logger.debug("privacy task partComplete complete!taskId:"+getTaskId()+",fid:"+fid+",修改任务数据耗时:"+tmpTime+"毫秒!");
        }

        //大字段
        if (getFieldType().intValue() == Types.CLOB) {

            // The dataset cached by `getEncodeQueryDs` from the first pass is closed and cleared
            // before the large-field query begins.
            if (getEncodeQueryDs() != null) {
                getEncodeQueryDs().close();
                setEncodeQueryDs(null);
            }

            while(true){
                startTime = System.currentTimeMillis();
                result = this.batchQueryBizDataNoTop_LargeField(DBRoute.of(getDbRouter()), fid);
                tmpTime = System.currentTimeMillis() - startTime;

                QueryTime = QueryTime + tmpTime;

                // Logs the batch size immediately after the query, before the empty check below.
                logger.info("完成加密前查询数据:TaskId:" + getTaskId() + "#数据" + result.size() + "条,查询耗时"+tmpTime+"毫秒!");

                try (TXHandle txh = TX.requiresNew()) {
                    try {

                        // An empty large-field batch ends this loop. Unlike the first loop, there
                        // is no common-language step here, so `CommonLangTime` is not increased.
                        if (result == null || result.size() == 0){
                            break;
                        }
                        //加密处理
                        startTime = System.currentTimeMillis();
                        this.encode(result);
                        tmpTime = System.currentTimeMillis() - startTime;

                        EncodeTime = EncodeTime+tmpTime;

                        logger.debug("privacy task encode complete!taskId:" + getTaskId() + ",fid:" + fid + ",加密耗时:" + tmpTime + "毫秒!");
                        // The same algorithm check as the first loop: one failed batch is rolled
                        // back and the task stops with an exception.
                        if (IPrivacyConst.GLOBAL.NO_ENCRYPT_TYPE.equals(result.get(0).getEncryptValue())) {
                            throw new Exception(ResManager.loadKDString("未能获取加密算法，请稍后重试。", "EncodeTask_0", BOS_PRIVACY_IMPLEMENT, new Object[0]));
                        }

                        //插入隐私表数据
                        startTime = System.currentTimeMillis();
                        this.batchEncodePrivacyData(result, false);
                        tmpTime = System.currentTimeMillis() - startTime;
                        PrivacyDataTime = PrivacyDataTime + tmpTime;

                        logger.debug("privacy task batchEncodePrivacyData complete!taskId:" + getTaskId() + ",fid:" + fid + ",插入隐私表数据耗时:" + tmpTime + "毫秒!");

                        //清理业务数据
                        startTime= System.currentTimeMillis();
                        // Large-field clearing writes the field's `_tag` column instead of the
                        // field itself, and only when the batch is not localized.
                        this.clear_LargeField(result, false);
                        tmpTime = System.currentTimeMillis()-startTime;

                        ClearTime = ClearTime + tmpTime;

                        logger.debug("privacy task clear complete!taskId:" + getTaskId() + ",fid:" + fid + ",清理业务数据耗时:" + tmpTime + "毫秒!");

                        //成功处理记录
                        TotalCount = TotalCount + result.size();
                        logger.debug(String.format("各阶段耗时累计：queryTime:%1$d毫秒,encodeTime:%2$d毫秒,commonLangTime:%3$d毫秒,privacyDataTime:%4$d毫秒,clearTime:%5$d,总记录数:%6$d",QueryTime,EncodeTime,CommonLangTime,PrivacyDataTime,ClearTime,TotalCount));


                        result.clear();

                    } catch (Exception e) {
                        txh.markRollback();
                        throw e;
                    }
                }

                startTime = System.currentTimeMillis();
                this.partComplete(fid);
                tmpTime = System.currentTimeMillis() - startTime;

                logger.debug("privacy task partComplete complete!taskId:"+getTaskId()+",fid:"+fid+",修改任务数据耗时:"+tmpTime+"毫秒!");
            }
        }
        startTime = System.currentTimeMillis();
        // Runs the leftover sweep and the status update in their own new transaction; failures
        // there leave `execute` as exceptions.
        this.lastHandle("encode");
    }

    /**
     * 拷贝数据模型
     * @param model
     * @return
     */
    private PrivacyDataModel clone(PrivacyDataModel model){
        // Builds a new model by setting each property from the source's getter. Common-language
        // handling can then overwrite `value` and `encryptValue` on the copy while the batch
        // models keep theirs.
        PrivacyDataModel cloneObject = new PrivacyDataModel();
        cloneObject.setLocaleId(model.getLocaleId());
        cloneObject.setValue(model.getValue());
        cloneObject.setFieldName(model.getFieldName());
        cloneObject.setTableName(model.getTableName());
        cloneObject.setBizId(model.getBizId());
        cloneObject.setCommonLang(model.getCommonLang());
        cloneObject.setDataClassify(model.getDataClassify());
        cloneObject.setDesensitizeValue(model.getDesensitizeValue());
        cloneObject.setEncrypt(model.getEncrypt());
        cloneObject.setEncryptValue(model.getEncryptValue());
        cloneObject.setFieldType(model.getFieldType());
        cloneObject.setHash(model.getHash());
        cloneObject.setId(model.getId());
        cloneObject.setPageTime(model.getPageTime());
        cloneObject.setVersion(model.getVersion());
        cloneObject.setShardingId(model.getShardingId());
        return cloneObject;
    }

    /**
     * 多语字段迁移
     *
     * @param result
     * @throws Exception
     */
    private void batchEncodeCommonLang(List<PrivacyDataModel> result, Boolean isCommLang) throws Exception {
        // Produces one extra privacy row per business id, holding the main-table value under
        // locale `GLang`. Nothing happens unless `getIsCommonLang()` returns exactly `"TRUE"`.
        Map<String, PrivacyDataModel> glangModels = new HashMap<>();
        List<Object> bizIds = new ArrayList<>();
        if (this.getIsCommonLang().equals("TRUE")) {
            for(PrivacyDataModel model : result) {
                // Keeps the first model per business id and skips models whose value is null. For
                // example, models (7, zh_CN), (7, en_US) and (9, zh_CN) give ids [7, 9] and two
                // clones taken from the zh_CN entries.
                if (!bizIds.contains(model.getBizId()) && model.getValue() != null) {
                    bizIds.add(model.getBizId());
                    glangModels.put(model.getBizId().toString(), clone(model));
                }
            }

            SqlBuilder sqlBd = new SqlBuilder();
            // Reads the same field from the main table, not the `_l` table, for the collected ids.
            sqlBd.append("select "+getPkName()+","+this.getFieldName()+" from "+this.getTableName()+" where ");
            sqlBd.appendIn(getPkName(), bizIds);
            //查询数据
            try(DataSet ds = DB.queryDataSet("BaseTask.batchEncodeCommonLang", DBRoute.of(getDbRouter()), sqlBd)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    // The clone map is keyed by `bizId.toString()`, so the row's key is read as a
                    // string to match. Each clone's value is then replaced by the main-table value
                    // before encryption.
                    PrivacyDataModel cloneObject = glangModels.get(row.getString(getPkName()));
                    cloneObject.setValue(row.get(this.getFieldName()));
                }
            }

            //加密
            List<PrivacyDataModel> enList = new ArrayList<>(glangModels.values());
            // Encrypts the clones only; the batch list already went through `encode` in the
            // caller.
            this.encode(enList);

            //批量插入隐私表
            this.batchEncodeCommonLangData(enList, isCommLang);
            //多语执行数据清理
            this.clear(enList, isCommLang);
        }
    }

    /**
     * Returns, as strings, the business ids in `dataList` that already have a `GLang` row in the
     * privacy table. The set is compared against `String.valueOf(bizId)` by the caller.
     */
    private Set<String> queryGlangBizIds(List<PrivacyDataModel> dataList, DBRoute route){
        List<Object> inIds = new ArrayList<>(dataList.size());
        for(PrivacyDataModel pdm : dataList){
            inIds.add(pdm.getBizId());
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("select fbizid from "+this.getPyTableName()+" where ")
                .appendIn("fbizid", inIds.toArray())
                .append(" and flocaleid='GLang'");

        return DB.query(route, sb, resultSet -> {
            Set<String> bizIds = new HashSet<>(6);
            while(resultSet.next()){
                Object fbizid = resultSet.getObject("fbizid");
                if(fbizid != null){
                    bizIds.add(fbizid.toString());
                }
            }
            return bizIds;
        });
    }

    /**
     * 批量插入多语隐私表数据
     *
     * @param dataList
     * @param isCommonLang
     */
    public void batchEncodeCommonLangData(List<PrivacyDataModel> dataList, Boolean isCommonLang) {
        if(dataList != null && dataList.size() > 0){

            //查询已存在的数据，不需要插入，重新跑的日志插入重复
            Set<String> existingBizIds = queryGlangBizIds(dataList, DBRoute.of(this.getDbRouter()));
            // Removal goes through the iterator and changes the caller's list in place. Ids
            // dropped here are neither inserted nor later cleared by `batchEncodeCommonLang`.
            Iterator<PrivacyDataModel> it = dataList.iterator();
            while(it.hasNext()){
                PrivacyDataModel next = it.next();
                if(existingBizIds.contains(String.valueOf(next.getBizId()))){
                    it.remove();
                }
            }
            if(dataList != null && dataList.size() > 0) {

                // Inserts 14 columns; the parameter array built below must keep exactly this
                // column order.
                String sql = "INSERT INTO " + this.getPyTableName() + " ("
                        + "  fpkid, "
                        + " fbizid, "
                        + " flocaleid, "
                        + " fdata, "
                        + " fhash, "
                        + " ffield, "
                        + " fcreatorid, "
                        + " fmodifierid, "
                        + " fmodifytime, "
                        + " fcreatetime, "
                        + " fversion,"
                        + "fencrypt,"
                        + "fshardingid,"
                        + "ffieldtype)"
                        + " VALUES " + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?) ";

                List<Object[]> psList = new ArrayList<>(dataList.size());


                List<Object> rootPkList = new ArrayList<>(dataList.size());
                Set<Object> rootPkSet = new HashSet<>(4);

                for (PrivacyDataModel pdModel : dataList) {
                    SqlParameter[] sqlParas = new SqlParameter[14];
                    // The primary key is generated from the privacy table name derived from the
                    // model's business table name.
                    sqlParas[0] = new SqlParameter(":fpkid", Types.VARCHAR, DB.genStringId(PrivacyTableBuilderService.buildPrivacyTableName(pdModel.getTableName())));
                    sqlParas[1] = new SqlParameter(":fbizid", this.getPkTypes(pdModel.getBizId()), pdModel.getBizId());
                    // Shared-language rows are stored under locale `GLang`; otherwise the model's
                    // own locale is kept.
                    sqlParas[2] = new SqlParameter(":flocaleid", Types.VARCHAR, isCommonLang ? "GLang" : pdModel.getLocaleId());
                    sqlParas[3] = new SqlParameter(":fdata", Types.VARCHAR, pdModel.getEncryptValue());
                    // The hash is taken over `String.valueOf(value)`, so a null value hashes the
                    // text `"null"`.
                    sqlParas[4] = new SqlParameter(":fhash", Types.VARCHAR, HashTool.sha512(String.valueOf(pdModel.getValue())));
                    sqlParas[5] = new SqlParameter(":ffield", Types.VARCHAR, pdModel.getFieldName());
                    sqlParas[6] = new SqlParameter(":fcreatorid", Types.BIGINT, 0);
                    sqlParas[7] = new SqlParameter(":fmodifierid", Types.BIGINT, 0);
                    // The modify and create times come from two separate `Date` objects, so they
                    // can differ by a few milliseconds.
                    sqlParas[8] = new SqlParameter(":fmodifytime", Types.TIMESTAMP, new Date());
                    sqlParas[9] = new SqlParameter(":fcreatetime", Types.TIMESTAMP, new Date());
                    sqlParas[10] = new SqlParameter(":fversion", Types.INTEGER, 1);
                    sqlParas[11] = new SqlParameter(":fencrypt", Types.VARCHAR, pdModel.getEncrypt());
                    sqlParas[12] = new SqlParameter(":fshardingid", Types.VARCHAR, pdModel.getShardingId());
                    sqlParas[13] = new SqlParameter(":ffieldtype",Types.INTEGER,pdModel.getFieldType());
                    psList.add(sqlParas);

                    // `rootPkList` stays index-aligned with `psList` so each parameter row can
                    // later be matched to its sharding id. `rootPkSet` holds the distinct ids for
                    // a single shard lookup.
                    rootPkList.add(pdModel.getShardingId());
                    rootPkSet.add(pdModel.getShardingId());

                }
                // 区分是否分表
                boolean isSharding = DB.isSharded(getShardingMasterTable());
                if (isSharding) {
                    //查询各分片键所在的分表索引
                    Map<Object, Long> pkIndexMap = ShardingHinter.queryShardingIndex(DBRoute.of(this.getDbRouter()),
                            this.getShardingMasterTable(), Arrays.asList(rootPkSet.toArray()));

                    Map<Object, List<Object[]>> indexParamsListMap = new HashMap<>();
                    Map<Object, Set<Object>> indexPkListMap = new HashMap<>();
                    int N = rootPkList.size();
                    // Groups parameter rows by shard index. For example, sharding ids A, B and A
                    // with indexes 0, 1 and 0 give group 0 with rows 1 and 3 and key set {A}, and
                    // group 1 with row 2 and key set {B}.
                    for (int i = 0; i < N; i++) {
                        Object pk = rootPkList.get(i);

                        //如果未找到分表，会为-1
                        long index = null != pkIndexMap.get(pk) ? pkIndexMap.get(pk) : -1;

                        Object[] params = psList.get(i);
                        indexPkListMap.computeIfAbsent(index, k -> new HashSet<>()).add(pk);
                        indexParamsListMap.computeIfAbsent(index, k -> new ArrayList<>()).add(params);

                    }

                    for (Map.Entry<Object, Set<Object>> entry : indexPkListMap.entrySet()) {

                        Set<Object> pks = entry.getValue();
                        List<Object[]> paramsList = indexParamsListMap.get(entry.getKey());
                        // The hint limits the master key to this group's sharding ids so the batch
                        // is routed to their shard. The context is closed after each group.
                        try (ShardingHintContext ctx = ShardingHintContext.createAndSet(this.getShardingMasterTable(),
                                new HintCondition[]{
                                        new HintCondition(this.getShardingMasterKey(), FilterType.in_range,
                                                Arrays.asList(pks.toArray()))
                                })) {

                            DB.executeBatch(DBRoute.of(this.getDbRouter()), sql, paramsList);

                        }

                    }
                } else {

                    // Unsharded case: the whole parameter list is written in one batch with no
                    // hint.
                    DB.executeBatch(DBRoute.of(this.getDbRouter()), sql, psList);

                }


            }
        }
    }



    /**
     * 遗漏处理
     *
     * @param operation
     * @throws Exception
     */
    @Override
    public void leaveOutRecord(String operation) throws Exception {
        // Leftover sweep using `batchQueryBizData` rather than the no-top query. `fid` stays null
        // for the whole sweep.
        List<PrivacyDataModel> result = null;  //数据模型
        String fid = null;

        while(true) {

            result = this.batchQueryBizData(DBRoute.of(getDbRouter()), fid);
            try (TXHandle txh = TX.requiresNew()) {
                try {
                    // An empty result increments the shared repeat counter and waits 3 seconds.
                    // Starting from 0, the first empty query sets it to 1 and retries, and the
                    // second sets it to 2 and ends the sweep, so there are two waits in all.
                    if (result == null || result.size() == 0) {//查询无结果时等待后重试
                        setRepeatQueryNumber(getRepeatQueryNumber() + 1);
                        Thread.sleep(3000l);
                        if (getRepeatQueryNumber() > IPrivacyConst.GLOBAL.REPEAT_LIMIT) {
                            break;
                        }
                        // `continue` leaves the try-with-resources, so this empty iteration's
                        // transaction closes without rollback.
                        continue;
                    }

                    this.encode(result);
                    // Unlike `execute`, a missing algorithm here ends the sweep quietly instead of
                    // throwing, and this batch is not written.
                    if (IPrivacyConst.GLOBAL.NO_ENCRYPT_TYPE.equals(result.get(0).getEncryptValue())) {
                        break;
                    }
                    this.batchEncodeCommonLang(result, Boolean.valueOf(true));//多语处理
                    this.batchEncodePrivacyData(result, false);
                    this.clear(result, false);
                } catch (Exception e) {
                    txh.markRollback();
                    throw e;
                }
            }
            // Progress is recorded after each batch commits, with a null `fid`.
            this.partComplete(fid);  //更新数据为部分完成
        }
    }

    /**
     * Exceptions from the sweep or the status update mark rollback and are rethrown.
     * `updatePrivacyConfigStatus` runs only if `leaveOutRecord` returns normally.
     */
    private void lastHandle(String operation) throws Exception {
        try (TXHandle txh = TX.requiresNew()) {
            try {
                this.leaveOutRecord(operation);
                this.updatePrivacyConfigStatus();
            } catch (Exception e) {
                txh.markRollback();
                throw e;
            }
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private List<Object> splitIds(List<PrivacyDataModel> result) {
        List<Object> ids = new ArrayList<Object>(0);
        if (result != null && result.size()>0) {
            ids = new ArrayList<Object>(result.size());
        } else {
            ids = new ArrayList(0);
            return ids;
        }
        for (PrivacyDataModel model : result) {
            ids.add(model.getBizId());
        }
        return ids;
    }

    /**
     * Delegates encryption to the pd service. Callers then read `getEncryptValue` from the same
     * model objects, so results come back through the list's elements.
     */
    private void encode(List<PrivacyDataModel> list) throws Exception {
        this.getPdService().encodeWhenMigrate(list);
    }


    /**
     * 清理业务表数据
     *
     * @param list
     * @param isCommonLang
     */
    @SuppressWarnings("unchecked")
    private void clear(List<PrivacyDataModel> list, boolean isCommonLang) {
        if (list != null && list.size() > 0) {
            List<Object> shardingIds = new ArrayList<Object>();
            String sql = "";
            // The first model alone decides the branch for the whole list: a localized,
            // non-shared-language batch is blanked per locale in the `_l` table, and anything else
            // resets the main-table column.
            if (!StringUtils.isEmpty(list.get(0).getLocaleId()) && !isCommonLang) {

                String lTableName = this.getTableName() + "_l";

                sql = "update " + lTableName + " SET " + this.getFieldName() + "= ' ' where flocaleid = ? and " + this.getPkName() + "=?";
                List<Object[]> values = new ArrayList<>();
                for (PrivacyDataModel model : list) {
                    // Only `Long` and `String` business ids get a parameter row. Models with other
                    // id types are skipped, but their sharding id is still collected below.
                    if (model.getBizId() instanceof Long) {
                        SqlParameter[] sqlParas = new SqlParameter[2];
                        sqlParas[0] = new SqlParameter(":flocaleid", Types.VARCHAR, model.getLocaleId());
                        // In this localized branch, `Long` ids are always bound as `BIGINT`,
                        // whereas the main-table branch asks `getPkTypes`.
                        sqlParas[1] = new SqlParameter(":"+this.getPkName(), Types.BIGINT, model.getBizId());
                        values.add(sqlParas);
                    } else if (model.getBizId() instanceof String) {
                        SqlParameter[] sqlParas = new SqlParameter[2];
                        sqlParas[0] = new SqlParameter(":flocaleid", Types.VARCHAR, model.getLocaleId());
                        sqlParas[1] = new SqlParameter(":"+this.getPkName(), Types.VARCHAR, model.getBizId());
                        values.add(sqlParas);
                    }
                    // Sharding ids are deduplicated by a linear list lookup, keeping their
                    // first-seen order for the routing hint.
                    if (!shardingIds.contains(model.getShardingId())) {
                        shardingIds.add(model.getShardingId());
                    }
                }

                logger.info(String.format("-2 taskId:%1$s, localeid: %2$s, isCommonlang %3$b clear sql is :%4$s", getTaskId(),
                        list.get(0).getLocaleId(),
                        isCommonLang, sql));

                // The hint restricts execution to the shards holding these sharding ids.
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet(this.getShardingMasterTable(),
                        new HintCondition[]{
                                new HintCondition(this.getShardingMasterKey(),FilterType.in_range,shardingIds)
                        })) {
                    DB.executeBatch(DBRoute.of(this.getDbRouter()), sql, values);
                }
            } else {
                // The replacement value depends on the JDBC field type. Required fields get a
                // placeholder (0, a single space, or `'1900-01-01 00:00:00'`) and optional fields
                // get null.
                switch (this.getFieldType()) {

                    case Types.BIGINT:
                    case Types.DECIMAL:
                    case Types.INTEGER:
                        if (this.isMust()) {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= 0 where  " + this.getPkName() + "=?";
                        } else {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        }
                        break;
                    case Types.VARCHAR:
                    case Types.NVARCHAR:
                        if (this.isMust()) {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= ' ' where  " + this.getPkName() + "=?";
                        } else {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        }
                        break;
                    case Types.CLOB:
                        if (this.isMust()) {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= ' ' where  " + this.getPkName() + "=?";
                        } else {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        }
                        break;
                    case Types.DATE:
                    case Types.TIMESTAMP:
                    case Types.TIME:
                        if (this.isMust()) {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= '1900-01-01 00:00:00' where  " + this.getPkName() + "=?";
                        } else {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        }
                        break;

                }

                logger.info("-1 taskId:"+getTaskId()+",localeid:" + list.get(0).getLocaleId()+",isCommonlang"+isCommonLang+" clear sql is :" + sql);

                List<Object[]> values = new ArrayList<>();
                for (PrivacyDataModel model : list) {
                    if (model.getBizId() instanceof Long) {
                        SqlParameter[] sqlParas = new SqlParameter[1];
                        // The type for a `Long` key is taken from `getPkTypes`, while `String`
                        // keys are always bound as `VARCHAR`.
                        sqlParas[0] = new SqlParameter(":"+this.getPkName(), this.getPkTypes(model.getBizId()), model.getBizId());
                        values.add(sqlParas);
                    } else if (model.getBizId() instanceof String) {
                        SqlParameter[] sqlParas = new SqlParameter[1];
                        sqlParas[0] = new SqlParameter(":"+this.getPkName(), Types.VARCHAR, model.getBizId());
                        values.add(sqlParas);
                    }
                    if (!shardingIds.contains(model.getShardingId())) {
                        shardingIds.add(model.getShardingId());
                    }
                }

                try (ShardingHintContext ctx = ShardingHintContext.createAndSet(this.getShardingMasterTable(),
                        new HintCondition[]{
                                new HintCondition(this.getShardingMasterKey(),FilterType.in_range,shardingIds)
                        })) {
                    DB.executeBatch(DBRoute.of(this.getDbRouter()), sql,values);
                }
            }

        }
    }

    /**
     * Mirrors the main-table branch of `clear`, but writes `fieldName + "_tag"` with the same
     * placeholder or null rules. Its condition is the inverse of `clear`'s localized check, so a
     * localized, non-shared-language batch is left untouched.
     */
    private void clear_LargeField(List<PrivacyDataModel> list, boolean isCommonLang) {
        if (list != null && list.size() > 0) {
            List<Object> shardingIds = new ArrayList<Object>();
            String sql = "";
            //大字段只能清空标记
            if (StringUtils.isEmpty(list.get(0).getLocaleId()) || isCommonLang) {
                switch (this.getFieldType()) {
                    case Types.BIGINT:
                    case Types.DECIMAL:
                    case Types.INTEGER:
                        if (this.isMust()) {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "_tag = 0 where  " + this.getPkName() + "=?";
                        } else {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "_tag = null where  " + this.getPkName() + "=?";
                        }
                        break;
                    case Types.VARCHAR:
                    case Types.NVARCHAR:
                        if (this.isMust()) {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "_tag = ' ' where  " + this.getPkName() + "=?";
                        } else {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "_tag = null where  " + this.getPkName() + "=?";
                        }
                        break;
                    case Types.CLOB:
                        if (this.isMust()) {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "_tag = ' ' where  " + this.getPkName() + "=?";
                        } else {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "_tag = null where  " + this.getPkName() + "=?";
                        }
                        break;
                    case Types.DATE:
                    case Types.TIMESTAMP:
                    case Types.TIME:
                        if (this.isMust()) {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "_tag = '1900-01-01 00:00:00' where  " + this.getPkName() + "=?";
                        } else {
                            sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "_tag = null where  " + this.getPkName() + "=?";
                        }
                        break;

                }
                logger.info("-1 taskId:"+getTaskId()+",localeid:" + list.get(0).getLocaleId()+",isCommonlang"+isCommonLang+" clear sql is :" + sql);
                List<Object[]> values = new ArrayList<>();
                for (PrivacyDataModel model : list) {
                    // Parameters and sharding ids are collected exactly as in `clear`: only `Long`
                    // and `String` ids are bound, and sharding ids are deduplicated in first-seen
                    // order.
                    if (model.getBizId() instanceof Long) {
                        SqlParameter[] sqlParas = new SqlParameter[1];
                        sqlParas[0] = new SqlParameter(":"+this.getPkName(), this.getPkTypes(model.getBizId()), model.getBizId());
                        values.add(sqlParas);
                    } else if (model.getBizId() instanceof String) {
                        SqlParameter[] sqlParas = new SqlParameter[1];
                        sqlParas[0] = new SqlParameter(":"+this.getPkName(), Types.VARCHAR, model.getBizId());
                        values.add(sqlParas);
                    }
                    if (!shardingIds.contains(model.getShardingId())) {
                        shardingIds.add(model.getShardingId());
                    }
                }

                // The same sharding hint as in `clear` routes the `_tag` update to the shards of
                // the collected ids.
                try (ShardingHintContext ctx = ShardingHintContext.createAndSet(this.getShardingMasterTable(),
                        new HintCondition[]{
                                new HintCondition(this.getShardingMasterKey(),FilterType.in_range,shardingIds)
                        })) {
                    DB.executeBatch(DBRoute.of(this.getDbRouter()), sql,values);
                }
            }
        }
    }
}
