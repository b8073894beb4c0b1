/*
 * Restores encrypted field values to plaintext in batches and removes their encrypted copies.
 * execute repeatedly queries a batch of PrivacyDataModel rows, decodes each through the privacy
 * service, writes the values back to the business table or its _l locale table, then deletes the
 * matching rows from the privacy table, all in one new transaction per batch before partComplete
 * is called. Large-object fields get a second pass with their own query, and lastHandle then
 * sweeps for rows the batches missed and updates the privacy configuration status.
 */
package kd.bos.privacy.task;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.model.IPrivacyConst;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 该任务用于对数据进行解密
 */
public class DecodeTask extends BaseTask
{
    private static final Log logger = LogFactory.getLog(DecodeTask.class);

    /**
     * Running totals in milliseconds, shared by every DecodeTask in the process and never reset
     * here; totalCount counts rows rather than time.
     */
    private static Long queryTime = 0L;

    private static Long decodeTime = 0L;

    private static Long commonLangTime = 0L;

    private static Long privacyDataTime = 0L;

    private static Long clearTime = 0L;

    private static Long totalCount = 0L;

    private static final String BOS_PRIVACY_IMPLEMENT = "bos-privacy-implement";

    @Override
    public void execute()
        throws Exception
    {
        Long startTime = null;
        Long tmpTime = null;
        List<PrivacyDataModel> result = null;
        // fid is never reassigned in this class, so every batch query and partComplete call
        // receives null.
        String fid = null;
        
        // The loop ends only when a query returns no rows; a failing batch leaves it through the
        // rethrown exception instead.
        while (true)
        {
            startTime = System.currentTimeMillis();
            result = batchQueryPrivacyData(fid);
            tmpTime = System.currentTimeMillis() - startTime;
            queryTime = queryTime + tmpTime;
            
            logger.debug("query decode data:TaskId:" + getTaskId() + "#data" + result.size() + "rows,query:"
                                + tmpTime + "ms!");

            // Each batch gets its own new transaction, so the write-back to the business table and
            // the delete from the privacy table commit or roll back together; the break below
            // still closes the handle.
            try ( TXHandle txh = TX.requiresNew(); ) {
            	try {
            		// 无数据需要解密则直接结束
                    if (result == null || result.size() == 0)
                    {
                        break;
                    }

                    // Decoding happens in memory before anything is written, so a service failure
                    // aborts the batch before the business table is touched.
                    startTime = System.currentTimeMillis();
                    decode(result);
                    tmpTime = System.currentTimeMillis() - startTime;
                    decodeTime = decodeTime + tmpTime;

                    startTime = System.currentTimeMillis();
                    batchDecodePrivacyData(result);
                    tmpTime = System.currentTimeMillis() - startTime;
                    privacyDataTime = privacyDataTime + tmpTime;

                    Map<String, List<Object>> idLists = splitIds(result);
                    
                    startTime = System.currentTimeMillis();
                    clear(idLists.get("ids"), idLists.get("shardingIds"));
                    tmpTime = System.currentTimeMillis() - startTime;
                    clearTime = clearTime + tmpTime;

                    totalCount = totalCount + result.size();

                    logger.debug(String.format(
                            "all part：queryTime: %1$d ms,encodeTime:%2$d ms,privacyDataTime:%3$d ms,clearTime:%4$d,totals:%5$d",
                            queryTime, decodeTime, privacyDataTime, clearTime, totalCount));

                    result.clear();
            	}catch (Exception ex) {
                    txh.markRollback();
                    throw ex;
                }
            }

            // Runs after the batch transaction has closed, and only for batches that finished
            // without an exception.
            startTime = System.currentTimeMillis();
            partComplete(fid);
        }

        // 大字段类型需再单独处理
        if(getFieldType() == Types.CLOB){
            while (true) {
                startTime = System.currentTimeMillis();
                result = batchQueryPrivacyData_LargeField(fid);
                tmpTime = System.currentTimeMillis() - startTime;
                queryTime = queryTime + tmpTime;

                logger.debug("完成大字段解密前查询数据:TaskId:" + getTaskId() + "#数据" + result.size() + "条,查询耗时" + tmpTime + "毫秒!");

                try ( TXHandle txh = TX.requiresNew(); ) {

                    try {
                        // 无数据需要解密则直接结束
                        if (result == null || result.size() == 0) {
                            break;
                        }

                        startTime = System.currentTimeMillis();
                        decode(result);
                        tmpTime = System.currentTimeMillis() - startTime;
                        decodeTime = decodeTime + tmpTime;

                        logger.debug("privacy task large field decode complete!taskId:" + getTaskId() + ",fid:" +  fid
                                + ",解密数据耗时" + tmpTime + "毫秒!");

                        startTime = System.currentTimeMillis();
                        batchDecodePrivacyData(result);
                        tmpTime = System.currentTimeMillis() - startTime;
                        privacyDataTime = privacyDataTime + tmpTime;

                        logger.debug("privacy task batchDecodePrivacyData complete!taskId:" + getTaskId() + ",fid:" +  fid
                                + ",还原数据耗时" + tmpTime + "毫秒!");

                        Map<String, List<Object>> idLists = splitIds(result);

                        startTime = System.currentTimeMillis();
                        clear(idLists.get("ids"), idLists.get("shardingIds"));
                        tmpTime = System.currentTimeMillis() - startTime;
                        clearTime = clearTime + tmpTime;

                        logger.debug("privacy task clear complete!taskId:" + getTaskId() + ",fid:" +  fid
                                + ",删除加密数据耗时" + tmpTime + "毫秒!");

                        totalCount = totalCount + result.size();

                        logger.debug(String.format(
                                "各阶段耗时累计：queryTime: %1$d毫秒,encodeTime:%2$d毫秒,privacyDataTime:%3$d毫秒,clearTime:%4$d,总记录数:%5$d",
                                queryTime, decodeTime, privacyDataTime, clearTime, totalCount));

                        result.clear();
                    } catch (Exception ex) {

                        logger.info(String.format( "privacy task execute error! taskId: %1$d, fid: %2$s", getTaskId(), fid));
                        txh.markRollback();
                        throw ex;
                    }
                }

                startTime = System.currentTimeMillis();
                partComplete(fid);
                logger.info("privacy task partComplete success!taskId:" + getTaskId() + ",fid:" +  fid +",修改任务数据耗时" +
                        (System.currentTimeMillis() - startTime)  + "毫秒!");
            }
        }

        startTime = System.currentTimeMillis();
        lastHandle("decode");
    }

    /**
     * 漏数据处理
     * 
     * @throws Exception
     */
    public void leaveOutRecord(String operation)
            throws Exception
    {
        List<PrivacyDataModel> result = null;
        String fid = null;
        while (true)
        {
            result = batchQueryPrivacyData(fid);
            try ( TXHandle txh = TX.requiresNew(); ) {
            	try {
            		// 无数据时等待后重新查询，超过重试次数则结束
                    if (result == null || result.size() == 0)
                    {
                        // An empty batch does not end the loop at once: it raises the repeat
                        // counter and sleeps three seconds. Starting from 0, the first empty
                        // result sets it to 1 and queries again, the second sets it to 2 and
                        // breaks, so the sweep waits about six seconds before finishing.
                        setRepeatQueryNumber(getRepeatQueryNumber() + 1);
                        Thread.sleep(3000);
                        if (getRepeatQueryNumber() > IPrivacyConst.GLOBAL.REPEAT_LIMIT)
                        {
                            break;
                        }
                        // continue closes the transaction handle and skips partComplete, so the
                        // retry re-queries without recording progress.
                        continue;
                    }
                    else
                    {
                        decode(result);
                        batchDecodePrivacyData(result);
                        Map<String, List<Object>> idLists = splitIds(result);
                        clear(idLists.get("ids"), idLists.get("shardingIds"));
                    }
            	} catch (Exception ex) {
            		 txh.markRollback();
            		 throw ex;
            	}
            }
            partComplete(fid);
        }
        return;
    }

    /**
     * 最后的处理:检查漏掉的数据以及做最后的标记修改
     */
    public void lastHandle(String operation) throws Exception
    {
    	 // The batches in leaveOutRecord open their own requiresNew transactions inside this outer
    	 // one; an exception marks this outer one for rollback and is rethrown, so the status
    	 // update is skipped and the caller sees the failure.
    	 try (TXHandle txh = TX.requiresNew()) {
             try {
                 leaveOutRecord(operation);
                 // 标记加解密表为完成状态并设置为有效状态
                 updatePrivacyConfigStatus();
             }catch (Exception ex) {
                 txh.markRollback();
                 throw ex;
             }
         }
    }

    /**
     * Collects every record id in input order with duplicates kept, and the distinct sharding ids
     * in first-seen order; for shards A, B, A the second list is [A, B]. Callers read the map by
     * the keys "ids" and "shardingIds".
     */
    private Map<String, List<Object>> splitIds(List<PrivacyDataModel> result)
    {
    	List<Object> shardingIds = new ArrayList<Object>();
        List<Object> ids = new ArrayList<Object>(result.size());
        Map<String, List<Object>> idLists = new HashMap<String, List<Object>>();
        idLists.put("ids", ids);
        idLists.put("shardingIds", shardingIds);
        for (PrivacyDataModel pdModel : result)
        {
            ids.add(pdModel.getId());
            if(!shardingIds.contains(pdModel.getShardingId())) {
            	shardingIds.add(pdModel.getShardingId());
            }
        }
        
        return idLists;
    }

    /**
     * Decodes the models one at a time through getPdService(); the first exception stops the loop
     * and propagates, so the batch transaction rolls back. batchDecodePrivacyData then writes each
     * model's getValue().
     */
    private void decode(List<PrivacyDataModel> list)
        throws Exception
    {
        for (PrivacyDataModel pd : list)
        {
            getPdService().decode(pd);
        }
    }

    /**
     * Deletes the privacy-table rows whose fpkid is in ids, under a sharding hint whose in_range
     * condition carries the distinct sharding ids of the batch.
     */
    private void clear(List<Object> ids, List<Object> shardingIds)
    {
        SqlBuilder sqlBd = new SqlBuilder();
        sqlBd.append("delete from " +  getPyTableName() + " where ");
        sqlBd.appendIn("fpkid ", ids);
        try(ShardingHintContext ctx = ShardingHintContext.createAndSet(getShardingMasterTable(), new HintCondition(getShardingMasterKey(), FilterType.in_range, shardingIds))){
        	DB.execute(DBRoute.of(getDbRouter()), sqlBd);
        }
    }
    
    /**  
     * 批量还原解密后的数据
     * @param pdList 已解密的数据
     * @throws Exception 
     */
    private void batchDecodePrivacyData(List<PrivacyDataModel> pdList)
    	throws Exception
    {
        // Rows are split by locale: an empty locale or "GLang" updates the base table, and any
        // other locale updates the table with the _l suffix, matched on both primary key and
        // flocaleid. Each group keeps its own parameter list and distinct sharding ids and runs as
        // one batch.
        String sql = "";
        String multiSql = "";
        List<Object> shardingIds = new ArrayList<Object>();
        List<Object> multiShardingIds = new ArrayList<Object>();
        List<Object[]> values = new ArrayList<Object[]>();
        List<Object[]> multiValues = new ArrayList<Object[]>();
        try {
	        for (PrivacyDataModel pdModel : pdList)
	        {
	        	if(StringUtils.isEmpty(pdModel.getLocaleId()) || pdModel.getLocaleId().equals("GLang")) 
	        	{
	        		// The SQL text is rebuilt for every matching row and the batch runs with the
	        		// last one built; each row adds its own parameter array, value first and key
	        		// second, matching the placeholders.
	        		sql = "update " + getTableName() + " SET " + pdModel.getFieldName() + " = ? where "
                        + getPkName() + "= ? ";
	        		SqlParameter[] sqlParas = new SqlParameter[2];
	        		 
                    sqlParas[0] = new SqlParameter(":" + pdModel.getFieldName(), pdModel.getFieldType(), pdModel.getValue());
                    sqlParas[1] = new SqlParameter(":" + getPkName(), getPkTypes(pdModel.getBizId()), pdModel.getBizId());
                    values.add(sqlParas);
                    if(!shardingIds.contains(pdModel.getShardingId())) {
                    	shardingIds.add(pdModel.getShardingId());
                    }
	        	}
	        	else
	        	{
	        		multiSql = "update " + getTableName() + "_l SET " + pdModel.getFieldName() + " = ? where "
                            + getPkName() + " = ? and flocaleid = ?";  
	        		SqlParameter[] sqlParas = new SqlParameter[3];
	        		 
	        		sqlParas[0] = new SqlParameter(":" + pdModel.getFieldName(), pdModel.getFieldType(), pdModel.getValue());
	        		sqlParas[1] = new SqlParameter(":" + getPkName(), getPkTypes(pdModel.getBizId()), pdModel.getBizId());
	        		sqlParas[2] = new SqlParameter(":flocaleid", Types.VARCHAR, pdModel.getLocaleId());
	        		multiValues.add(sqlParas);
	        		if(!multiShardingIds.contains(pdModel.getShardingId())) {
	        			multiShardingIds.add(pdModel.getShardingId());
	        		}
	        	}
	        }
	        // A group with no rows is skipped, so a batch holding only base-table or only locale
	        // rows issues one statement.
	        if(values.size() > 0) {
	        	try(ShardingHintContext ctx = ShardingHintContext.createAndSet(getShardingMasterTable(), new HintCondition(getShardingMasterKey(), FilterType.in_range, shardingIds))){
	        		DB.executeBatch(DBRoute.of(getDbRouter()), sql, values);
	        	}
	        }
	        
	        if(multiValues.size() > 0) {
	        	try(ShardingHintContext ctx = ShardingHintContext.createAndSet(getShardingMasterTable(), new HintCondition(getShardingMasterKey(), FilterType.in_range, multiShardingIds))){
	        		DB.executeBatch(DBRoute.of(getDbRouter()), multiSql, multiValues);
	        	}
	        }
	        
        } catch (Exception ex) {
        	// Logs only the message and rethrows, leaving rollback to the caller's transaction.
        	logger.error("decodeTask fail,error msg is :" + ex.getMessage());
    		throw ex;
    	} 
    }
}
