/*
 * Re-encrypts the stored privacy data of one table field when the encryption algorithm configured
 * for it changes. execute compares the task's old algorithm with the one PrivacyMapping now
 * reports, and calls exchange only when they differ. exchange reads the privacy-data table in
 * pages of 5000 rows, ordered by descending fpkid. It decodes each page with the old algorithm and
 * task version, re-encodes it with the new one and writes it back, then repeats this for the
 * field's _tag rows when the field type is 2005. lastHandle then runs a compensating pass through
 * leaveOutRecord and updates the configuration status, with the loops sharing the task's
 * repeat-query counter through BaseTask getters and setters.
 */
package kd.bos.privacy.task;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.privacy.model.IPrivacyConst;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.privacy.scheme.PrivacyMapping;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * 算法切换
 */
public class ExchangeTask extends BaseTask {
    private static final Log logger = LogFactory.getLog(ExchangeTask.class);

    /**
     * Decides whether a switch is needed before any data is touched. It returns early in three
     * cases: there is no old type and the new one is not "NO", the old type is missing or "NO" and
     * the new one is "NO", or old equals new. Any other pair of differing values goes to exchange
     * with the new algorithm name.
     */
    @Override
    public void execute() throws Exception {
        logger.info("ExchangeTask:TaskId:" + this.getTaskId() + "TableName:" + getTableName() + "FieldName:" + getFieldName());
        String oldEncrypt = this.getOldEncryptType();
        // The configured model gives the target algorithm, while getOldEncryptType is the value
        // that rows still carry in their fencrypt column.
        PrivacyEncryptModel newModel = PrivacyMapping.queryPrivacyEncrypt(this.getTableName(), this.getFieldName());

        if (StringUtils.isEmpty(oldEncrypt) && !newModel.getEncryptAlgorithm().equals("NO")) {
            return;
        } else if ((StringUtils.isEmpty(oldEncrypt) || oldEncrypt.equals("NO")) && newModel.getEncryptAlgorithm().equals("NO")) {
            return;
        }

        if (oldEncrypt.equals(newModel.getEncryptAlgorithm())) {
            //新旧算法一致，无需切换
            return;
        } else {
            //开始正常流程
            this.exchange(newModel.getEncryptAlgorithm());
        }
    }

    /**
     * Final step after the main passes. Inside one TX.requiresNew handle it runs the compensating
     * leaveOutRecord pass and then updatePrivacyConfigStatus, so the status update is attempted
     * only after that pass returns. The branches differ only in what leaveOutRecord receives: the
     * switch key itself for "encode" and "decode", and newEncryptType for "exchange". Any other
     * key does nothing.
     */
    private void lastHandle(String operation, String newEncryptType) throws Exception {
        switch (operation) {
            case "encode":
                try (TXHandle txh = TX.requiresNew()) {
                    try {
                        leaveOutRecord(operation);
                        updatePrivacyConfigStatus();
                    } catch (Exception e) {
                        // Marking rollback before rethrowing keeps a failed compensation or status
                        // update from being committed when try-with-resources closes the handle.
                        txh.markRollback();
                        throw e;
                    }
                }
                break;
            case "decode":
                try (TXHandle txh = TX.requiresNew()) {
                    try {
                        leaveOutRecord(operation);
                        updatePrivacyConfigStatus();
                    } catch (Exception e) {
                        txh.markRollback();
                        throw e;
                    }
                }
                break;
            case "exchange":

                try (TXHandle txh = TX.requiresNew()) {
                    try {
                        leaveOutRecord(newEncryptType);
                        updatePrivacyConfigStatus();
                    } catch (Exception e) {
                        txh.markRollback();
                        throw e;
                    }
                }
                break;
        }
    }


    /**
     * Compensating pass that picks up rows still tagged with the old algorithm after the main
     * pass. fid stays null throughout, so every round reads the top 5000 remaining old-type rows.
     * batchPrivacyData rewrites fencrypt to the new type, so processed rows drop out of the next
     * read. Rounds end only through the empty-read branch or an exception.
     */
    @SuppressWarnings("unused")
    @Override
    public void leaveOutRecord(String newEncryptType) throws Exception {
        List<PrivacyDataModel> result = null;
        String fid = null;
        logger.info("privacy task batchQueryPrivacyData start!taskId:" + this.getTaskId() + ",dbrouter:" + this.getDbRouter() + ",fid:" + fid);

        while (true) {
            result = this.batchQueryPrivacyData(fid);
            // Each round's handle covers decode, encode and write together; the empty branch
            // leaves the handle through continue or break without writing anything.
            try (TXHandle txh = TX.requiresNew()) {
                try {
                    if (result != null && result.size() != 0) {
                        this.decode(result, getOldEncryptType(), this.getVersion());
                        this.encode(result, newEncryptType);
                        this.batchPrivacyData(result);
                    } else {
                        // Counts an empty read on the task-wide counter and waits three seconds
                        // before retrying. Starting from zero, the first empty read sets it to 1
                        // and retries, and the second sets it to 2 and ends the loop. Non-empty
                        // rounds never reset the counter.
                        this.setRepeatQueryNumber(this.getRepeatQueryNumber() + 1);
                        Thread.sleep(3000);
                        if(this.getRepeatQueryNumber() > IPrivacyConst.GLOBAL.REPEAT_LIMIT ){
                            break;
                        }else{
                            continue;
                        }
                    }
                } catch (Exception e) {
                    txh.markRollback();
                    throw e;
                }
            }
            // Reached only after a non-empty round; partComplete receives fid, which is null in
            // every call from this method.
            this.partComplete(fid);
            logger.info("privacy task partComplete complete!taskId:" + this.getTaskId() + ",dbrouter:" + this.getDbRouter() + ",fid:" + fid);
        }

        // CLOB fields also have rows stored under the field name with a _tag suffix, which go
        // through the same decode, encode and write steps here.
        if (this.getFieldType().intValue() == Types.CLOB) {
            while (true) {
                result = this.batchQueryPrivacyData_LargeField(fid);
                logger.debug("读取算法切换数据:TaskId:"+this.getTaskId()+"#数据:"+result.size()+"条");
                try (TXHandle txh = TX.requiresNew()) {
                    try {
                        if (result != null && result.size() != 0) {
                            this.decode(result, getOldEncryptType(), this.getVersion());
                            logger.debug("完成exchange解密操作:TaskId:"+this.getTaskId()+result.size()+"条");
                            this.encode(result, newEncryptType);
                            logger.debug("完成exchange加密操作:TaskId:"+this.getTaskId()+result.size()+"条");
                            this.batchPrivacyData(result);
                            logger.debug("修改exchange隐私数据:"+this.getTaskId()+"#数据:"+result.size()+"条");
                        } else {
                            // The counter is not reset after the first loop, so it is already at
                            // least 2 here, and the first empty read ends this loop at once.
                            this.setRepeatQueryNumber(this.getRepeatQueryNumber() + 1);
                            Thread.sleep(3000);
                            if(this.getRepeatQueryNumber() > IPrivacyConst.GLOBAL.REPEAT_LIMIT ){
                                logger.info("补偿结束:TaskId:"+this.getTaskId());
                                break;
                            }else{
                                logger.info("持续补偿中:TaskId:"+this.getTaskId()+ " 次数："+this.getRepeatQueryNumber());
                                continue;
                            }
                        }
                    } catch (Exception e) {
                        logger.info("exchange转换任务过程中报错:"+this.getTaskId()+"TableName:"+getTableName()+"#FieldName:"+this.getFieldName()+"#错误:"+e.getMessage());
                        txh.markRollback();
                        throw e;
                    }
                }

                this.partComplete(fid);
                logger.info("privacy task partComplete complete!taskId:" + this.getTaskId() + ",dbrouter:" + this.getDbRouter() + ",fid:" + fid);
            }
        }

    }

    /**
     * Reads one page of this field's privacy rows that still carry the old algorithm: at most 5000
     * rows, highest fpkid first. A null fpkId starts from the top. Otherwise the query adds fpkid
     * < fpkId, so a caller can page forward by passing the last id of the previous page. fpkid is
     * bound as VARCHAR, so the comparison follows the database's ordering of that column.
     */
    @Override
    public List<PrivacyDataModel> batchQueryPrivacyData(String fpkId) throws Exception {
        String sql = "";
        SqlParameter[] sqlParas;
        if (fpkId == null) {
            // Only the table name is concatenated into the SQL; the field name and algorithm are
            // bound as parameters.
            sql = "select top 5000  a.fshardingid, a.fmodifytime,a.fpkid,a.fbizid,a.flocaleid,a.fdata,a.ffield,a.fencrypt,a.fversion,a.ffieldtype  from " + getPyTableName() + " a  where a.ffield = ? and a.fencrypt= ? order by  a.fpkid desc";
            sqlParas = new SqlParameter[]{new SqlParameter(":ffield", Types.VARCHAR, getFieldName()), new SqlParameter(":fencrypt", Types.VARCHAR, this.getOldEncryptType())};
        } else {
            sql = "select top 5000  a.fshardingid, a.fmodifytime,a.fpkid,a.fbizid,a.flocaleid,a.fdata,a.ffield,a.fencrypt,a.fversion,a.ffieldtype  from " + getPyTableName() + " a  where a.ffield = ? and a.fencrypt= ? and a.fpkid< ? order by  a.fpkid desc";
            sqlParas = new SqlParameter[]{new SqlParameter(":ffield", Types.VARCHAR, getFieldName()), new SqlParameter(":fencrypt", Types.VARCHAR, this.getOldEncryptType()), new SqlParameter(":fpkid", Types.VARCHAR, fpkId)};
        }
        // The DataSet is closed by try-with-resources, and any failure is logged and rethrown
        // unchanged.
        try (DataSet ds = DB.queryDataSet("BaseTask.batchQueryPrivacyData", DBRoute.of(this.getDbRouter()), sql, sqlParas);) {
            List<PrivacyDataModel> result = new ArrayList<>();
            if (ds != null) {
                Row row = null;
                Object shardingValue = null;
                PrivacyDataModel dataModel = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    dataModel = new PrivacyDataModel();
                    dataModel.setTableName(this.getTableName());
                    dataModel.setFieldName(this.getFieldName());
                    // A row whose ffield differs from the requested field aborts the whole page,
                    // rather than letting data of another field be decoded under this field's
                    // name.
                    if (!row.getString("ffield").equals(this.getFieldName())) {
                        throw new Exception("system is error,must repair!!!!");
                    }
                    dataModel.setEncryptValue(row.getString("fdata"));
                    dataModel.setLocaleId(row.getString("flocaleid"));
                    // fbizid is kept as the raw column object, so its Java type follows the
                    // column; other methods choose SQL parameter types from that object.
                    dataModel.setBizId(row.get("fbizid"));
                    dataModel.setId(row.getString("fpkid"));
                    dataModel.setVersion(row.getInteger("fversion"));
                    dataModel.setEncrypt(row.getString("fencrypt"));

                    shardingValue = null;
                    // Numeric sharding ids become Long, and anything Long.valueOf rejects is kept
                    // as a string. For example, "1024" gives 1024L and "a1" stays "a1". The value
                    // later keys the shard lookup in batchPrivacyData.
                    try {
                        String shardingIdText = row.getString("fshardingid");
                        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(shardingIdText)) {
                            shardingValue = Long.valueOf(row.getString("fshardingid"));
                        }
                    } catch (Exception ex) {
                        //非数字的分片值按字符串处理
                        shardingValue = row.getString("fshardingid");
                    }

                    dataModel.setShardingId(shardingValue);
                    dataModel.setFieldType(row.getInteger("ffieldtype"));
                    result.add(dataModel);
                }
            }

            // Yields an empty list, never null, when no rows match or the DataSet is null.
            return result;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * Same paging query as batchQueryPrivacyData, but over rows stored under the field name plus
     * "_tag": a field fx reads ffield = fx_tag. The models carry that suffixed name, so decode,
     * encode and the write-back all see the _tag entry.
     */
    @Override
    public List<PrivacyDataModel> batchQueryPrivacyData_LargeField(String fpkId) throws Exception {
        String sql = "";
        SqlParameter[] sqlParas;
        if (fpkId == null) {
            sql = "select top 5000  a.fshardingid, a.fmodifytime,a.fpkid,a.fbizid,a.flocaleid,a.fdata,a.ffield,a.fencrypt,a.fversion,a.ffieldtype  from " + getPyTableName() + " a  where a.ffield = ? and a.fencrypt= ? order by  a.fpkid desc";
            sqlParas = new SqlParameter[]{new SqlParameter(":ffield", Types.VARCHAR, getFieldName() + "_tag"), new SqlParameter(":fencrypt", Types.VARCHAR, this.getOldEncryptType())};
        } else {
            sql = "select top 5000  a.fshardingid, a.fmodifytime,a.fpkid,a.fbizid,a.flocaleid,a.fdata,a.ffield,a.fencrypt,a.fversion,a.ffieldtype  from " + getPyTableName() + " a  where a.ffield = ? and a.fencrypt= ? and a.fpkid< ? order by  a.fpkid desc";
            sqlParas = new SqlParameter[]{new SqlParameter(":ffield", Types.VARCHAR, getFieldName() + "_tag"), new SqlParameter(":fencrypt", Types.VARCHAR, this.getOldEncryptType()), new SqlParameter(":fpkid", Types.VARCHAR, fpkId)};
        }
        try (DataSet ds = DB.queryDataSet("BaseTask.batchQueryPrivacyData", DBRoute.of(this.getDbRouter()), sql, sqlParas);) {
            List<PrivacyDataModel> result = new ArrayList<>();
            if (ds != null) {
                Row row = null;
                Object shardingValue = null;
                PrivacyDataModel dataModel = null;
                while (ds.hasNext()) {
                    row = ds.next();
                    dataModel = new PrivacyDataModel();
                    dataModel.setTableName(this.getTableName());
                    dataModel.setFieldName(this.getFieldName() + "_tag");
                    // Compares against the suffixed name, matching the query filter.
                    if (!row.getString("ffield").equals(this.getFieldName() + "_tag")) {
                        throw new Exception("system is error,must repair!!!!");
                    }
                    dataModel.setEncryptValue(row.getString("fdata"));
                    dataModel.setLocaleId(row.getString("flocaleid"));
                    dataModel.setBizId(row.get("fbizid"));
                    dataModel.setId(row.getString("fpkid"));
                    dataModel.setVersion(row.getInteger("fversion"));
                    dataModel.setEncrypt(row.getString("fencrypt"));

                    shardingValue = null;
                    try {
                        String shardingIdText = row.getString("fshardingid");
                        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(shardingIdText)) {
                            shardingValue = Long.valueOf(row.getString("fshardingid"));
                        }
                    } catch (Exception ex) {
                        //非数字的分片值按字符串处理
                        shardingValue = row.getString("fshardingid");
                    }

                    dataModel.setShardingId(shardingValue);
                    dataModel.setFieldType(row.getInteger("ffieldtype"));
                    result.add(dataModel);
                }
            }

            return result;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * Main migration pass. Each page is decoded with the old algorithm and task version,
     * re-encoded with the new one and written back under its own TX.requiresNew handle. A failure
     * marks only the current page's handle for rollback before the exception leaves the method.
     */
    private void exchange(String newEncryptType) throws Exception {
        logger.info("privacy task exchange start!taskId:" + this.getTaskId() + ",FieldName:" + this.getFieldName() + ",TableName:" + this.getTableName());
        List<PrivacyDataModel> result = null;
        String fid = null;
        logger.info("privacy task batchQueryPrivacyData start!taskId:" + this.getTaskId() + ",dbrouter:" + this.getDbRouter() + ",fid:" + fid);
        while (true) {
            result = this.batchQueryPrivacyData(fid);
            logger.debug("读取算法切换数据:TaskId:"+this.getTaskId()+"#数据:"+result.size()+"条");
            try (TXHandle txh = TX.requiresNew()) {
                try {
                    if (result != null && result.size() != 0) {
                        this.decode(result, getOldEncryptType(), this.getVersion());
                        this.encode(result, newEncryptType);
                        this.batchPrivacyData(result);
                        // A page shorter than 5000 is the last one. Breaking here closes the
                        // handle and skips partComplete for that page. For example, 12000 rows
                        // give pages of 5000, 5000 and 2000, and the loop ends after the 2000-row
                        // page. Exactly 10000 rows need a third, empty read, which ends through
                        // the else branch.
                        if(result.size() != IPrivacyConst.GLOBAL.QUERY_SIZE){
                            break;
                        }
                        // Rows come in descending fpkid order, so the last id is the smallest
                        // seen, and the next query asks for fpkid values below it.
                        fid = result.get(result.size() - 1).getId();
                        result.clear();
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    txh.markRollback();
                    throw e;
                }
            }
            // Records progress using the cursor of the page just handled.
            this.partComplete(fid);
        }

        //大文本字段(2005)还需处理对应的_tag数据
        if (this.getFieldType().intValue() == Types.CLOB) {
            while (true) {
                // fid is not reset before this loop. When the first loop paged at least once, the
                // first _tag query is already bounded by fpkid below the last main-row cursor.
                // When the first loop ended on its first page, fid is still null here.
                result = this.batchQueryPrivacyData_LargeField(fid);
                logger.debug("读取算法切换数据:TaskId:"+this.getTaskId()+"#数据:"+result.size()+"条");
                try (TXHandle txh = TX.requiresNew()) {
                    try {
                        if (result != null && result.size() != 0) {
                            this.decode(result, getOldEncryptType(), this.getVersion());
                            logger.debug("完成exchange解密操作:TaskId:"+this.getTaskId()+result.size()+"条");
                            this.encode(result, newEncryptType);
                            logger.debug("完成exchange加密操作:TaskId:"+this.getTaskId()+result.size()+"条");
                            this.batchPrivacyData(result);
                            logger.debug("修改exchange隐私数据:"+this.getTaskId()+"#数据:"+result.size()+"条");
                            if(result.size() != IPrivacyConst.GLOBAL.QUERY_SIZE){
                                break;
                            }
                            fid = result.get(result.size() - 1).getId();
                            result.clear();
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        logger.info("exchange转换任务过程中报错:"+this.getTaskId()+"TableName:"+this.getTableName()+"#FieldName:"+this.getFieldName()+"#错误:"+e.getMessage());
                        txh.markRollback();
                        throw e;
                    }
                }

                this.partComplete(fid);
                logger.info("privacy task partComplete complete!taskId:" + this.getTaskId() + ",dbrouter:" + this.getDbRouter() + ",fid:" + fid);
            }
        }

        // Runs the compensating pass and status update only after both main loops have finished
        // without an exception.
        this.lastHandle("exchange", newEncryptType);
    }

    /**
     * Looks up the business row that a privacy record points to and reports whether its column
     * still holds a value. Records with a locale id are checked in the table's _l companion table
     * by key and flocaleid; others are checked in the main table by key. Returns true when the
     * column is non-null and also when no matching row exists. Returns false only for a found row
     * whose column is null.
     */
    @SuppressWarnings("unused")
    private boolean checkDirtyData(PrivacyDataModel pdModel) {
        if (StringUtils.isNotEmpty(pdModel.getLocaleId())) {
            // Table and column names are concatenated into the SQL; only the key and locale are
            // bound, with the key's SQL type chosen by getPkTypes from the bizId object.
            String multiSql = "select " + pdModel.getFieldName() + " from " + this.getTableName() + "_l  where " + getPkName() + " = ? and flocaleid = ?";
            SqlParameter[] sqlParas = new SqlParameter[]{new SqlParameter(":" + getPkName(), this.getPkTypes(pdModel.getBizId()), pdModel.getBizId()), new SqlParameter(":flocaleid", Types.VARCHAR, pdModel.getLocaleId())};
            try (DataSet ds = DB.queryDataSet("", DBRoute.of(this.getDbRouter()), multiSql, sqlParas);) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    if (row.get(pdModel.getFieldName()) != null) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            String sql = "select " + pdModel.getFieldName() + " from " + this.getTableName() + " where " + this.getPkName() + "= ? ";
            SqlParameter[] sqlParas = new SqlParameter[]{new SqlParameter(":" + this.getPkName(), this.getPkTypes(pdModel.getBizId()), pdModel.getBizId())};
            try (DataSet ds = DB.queryDataSet("", DBRoute.of(this.getDbRouter()), sql, sqlParas);) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    if (row.get(pdModel.getFieldName()) != null) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes plain values back into business tables. Records without a locale update the main
     * table by primary key, and records with one update the _l table by key and flocaleid. Each
     * group runs as one executeBatch using the statement text built for the group's last record,
     * so all records in a list are expected to share one field name. Empty groups are skipped.
     */
    @SuppressWarnings("unused")
    private void batchDecodePrivacyData(List<PrivacyDataModel> pdList) {
        String sql = "";
        String multiSql = "";
        List<Object[]> values = new ArrayList<Object[]>();
        List<Object[]> multiValues = new ArrayList<Object[]>();
        for (PrivacyDataModel pdModel : pdList) {
            if (StringUtils.isEmpty(pdModel.getLocaleId())) {
                sql = "update " + this.getTableName() + " SET " + pdModel.getFieldName() + " = ? where " + getPkName() + "= ? ";
                // The value is bound with the record's own field type, which came from ffieldtype
                // when the record was read.
                SqlParameter[] sqlParas = new SqlParameter[]{new SqlParameter(":" + pdModel.getFieldName(), pdModel.getFieldType(), pdModel.getValue()), new SqlParameter(":" + getPkName(), this.getPkTypes(pdModel.getBizId()), pdModel.getBizId())};
                values.add(sqlParas);
            } else {
                multiSql = "update " + this.getTableName() + "_l SET " + pdModel.getFieldName() + " = ? where " + getPkName() + " = ? and flocaleid = ?";
                SqlParameter[] sqlParas = new SqlParameter[]{new SqlParameter(":" + pdModel.getFieldName(), pdModel.getFieldType(), pdModel.getValue()), new SqlParameter(":" + getPkName(), this.getPkTypes(pdModel.getBizId()), pdModel.getBizId()), new SqlParameter(":flocaleid", Types.VARCHAR, pdModel.getLocaleId())};
                multiValues.add(sqlParas);
            }
        }
        if (values.size() > 0) {
            DB.executeBatch(DBRoute.of(this.getDbRouter()), sql, values);
        }
        if (multiValues.size() > 0) {
            DB.executeBatch(DBRoute.of(this.getDbRouter()), multiSql, multiValues);
        }
    }

    /**
     * Collects each record's fpkid in list order, into a list pre-sized to the input.
     */
    @SuppressWarnings("unused")
    private List<Object> splitIds(List<PrivacyDataModel> result) {
        List<Object> ids = new ArrayList<Object>(result.size());
        for (PrivacyDataModel pdModel : result) {
            ids.add(pdModel.getId());
        }
        return ids;
    }

    /**
     * Blanks the business column for every record in the list. The first record's locale id alone
     * decides whether the whole list targets the main table or the _l table, so a list is expected
     * to hold only one kind. A null or empty list does nothing.
     */
    @SuppressWarnings("unused")
    private void onlyEncodeClear(List<PrivacyDataModel> list) {
        String sql;
        if (list != null && list.size() > 0) {
            //判断为主表，还是多语言
            if (StringUtils.isEmpty(list.get(0).getLocaleId())) {
                sql = "";
                // Numeric and date/time columns are set to null and character columns to an empty
                // string. The statement is the same for every record; only the key parameter
                // varies.
                switch (this.getFieldType()) {
                    case Types.BIGINT:
                        sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        break;
                    case Types.INTEGER:
                        sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        break;
                    case Types.VARCHAR:
                    case Types.NVARCHAR:
                        sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= '' where  " + this.getPkName() + "=?";
                        break;
                    case Types.DECIMAL:
                        sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        break;
                    case Types.DATE:
                    case Types.TIME:
                    case Types.TIMESTAMP:
                        sql = "update " + this.getTableName() + " SET " + this.getFieldName() + "= null where  " + this.getPkName() + "=?";
                        break;
                }
                List<Object[]> values = new ArrayList<Object[]>();
                for (PrivacyDataModel model : list) {
                    // Only Long and String keys produce a parameter row. A Long key takes its SQL
                    // type from getPkTypes, a String key is bound as VARCHAR, and keys of other
                    // types are left out of the batch.
                    if (model.getBizId() instanceof Long) {
                        kd.bos.dataentity.SqlParameter[] sqlParas = new kd.bos.dataentity.SqlParameter[]{new kd.bos.dataentity.SqlParameter(":" + this.getPkName(), this.getPkTypes(model.getBizId()), model.getBizId())};
                        values.add(sqlParas);
                    } else if (model.getBizId() instanceof String) {
                        kd.bos.dataentity.SqlParameter[] sqlParas = new kd.bos.dataentity.SqlParameter[]{new kd.bos.dataentity.SqlParameter(":" + this.getPkName(), Types.VARCHAR, model.getBizId())};
                        values.add(sqlParas);
                    }
                }
                DB.executeBatch(DBRoute.of(this.getDbRouter()), sql, values);
            } else {
                // The _l variant always sets an empty string. Parameters are added locale first,
                // then key, matching the placeholder order.
                sql = "update " + this.getTableName() + "_l SET " + this.getFieldName() + "= '' where flocaleid = ? and " + this.getPkName() + "=?";
                List<Object[]> values = new ArrayList<Object[]>();
                for (PrivacyDataModel model : list) {
                    if (model.getBizId() instanceof Long) {
                        kd.bos.dataentity.SqlParameter[] sqlParas = new kd.bos.dataentity.SqlParameter[]{new kd.bos.dataentity.SqlParameter(":flocaleid", Types.VARCHAR, model.getLocaleId()), new kd.bos.dataentity.SqlParameter(":" + this.getPkName(), Types.BIGINT, model.getBizId())};
                        values.add(sqlParas);
                    } else if (model.getBizId() instanceof String) {
                        kd.bos.dataentity.SqlParameter[] sqlParas = new kd.bos.dataentity.SqlParameter[]{new kd.bos.dataentity.SqlParameter(":flocaleid", Types.VARCHAR, model.getLocaleId()), new kd.bos.dataentity.SqlParameter(":" + this.getPkName(), Types.VARCHAR, model.getBizId())};
                        values.add(sqlParas);
                    }
                }
                DB.executeBatch(DBRoute.of(this.getDbRouter()), sql, values);
            }
        }
    }

    /**
     * Skips the service for null or empty lists. Otherwise every record is decoded with the old
     * algorithm name and the task version, which must happen before encode overwrites each
     * record's encrypt value.
     */
    private void decode(List<PrivacyDataModel> list, String encrypt, Integer version) throws Exception {
        if (list != null && list.size() > 0) {
            getPdService().decode(list, encrypt, version);
        }
    }

    /**
     * Stamps every record with the new algorithm before encodeWhenMigrate runs, so the service and
     * batchPrivacyData both see the target type. Writing that value to fencrypt is what removes
     * the record from later old-type queries.
     */
    private void encode(List<PrivacyDataModel> list, String newEncryptType) throws Exception {
        if (list != null && list.size() > 0) {
            for (PrivacyDataModel model : list) {
                model.setEncrypt(newEncryptType);
            }
            getPdService().encodeWhenMigrate(list);
        }
    }

    /**
     * Writes re-encrypted records back to the privacy table by fpkid, setting fdata, fversion,
     * fencrypt and a modification time taken as each parameter row is built. psList and rootPkList
     * are filled in the same order, so index i in both refers to the same record. rootPkSet holds
     * the distinct sharding ids for the index lookup.
     */
    private void batchPrivacyData(List<PrivacyDataModel> dataList) {
        if (dataList != null && dataList.size() > 0) {
            List<Object[]> psList = new ArrayList<Object[]>(dataList.size());
            List<Object> rootPkList = new ArrayList<Object>(dataList.size());
            Set<Object> rootPkSet = new HashSet<Object>(4);
            String sql = "UPDATE  " + this.getPyTableName() + " SET fdata = ?, fversion = ?, fmodifytime = ?, fencrypt = ?  where fpkid = ?";
            kd.bos.dataentity.SqlParameter[] sqlParas;

            for (PrivacyDataModel pdModel : dataList) {
                sqlParas = new kd.bos.dataentity.SqlParameter[]{new kd.bos.dataentity.SqlParameter(":fdata", Types.VARCHAR, pdModel.getEncryptValue()), new kd.bos.dataentity.SqlParameter(":fversion", Types.INTEGER, pdModel.getVersion()), new kd.bos.dataentity.SqlParameter(":fmodifytime", Types.TIMESTAMP, new Date()), new kd.bos.dataentity.SqlParameter(":fencrypt", Types.VARCHAR, pdModel.getEncrypt()), new kd.bos.dataentity.SqlParameter(":fpkid", Types.VARCHAR, pdModel.getId())};
                psList.add(sqlParas);
                rootPkList.add(pdModel.getShardingId());
                rootPkSet.add(pdModel.getShardingId());
            }
            //分库分表时，按分片索引对参数分组后批量更新，避免数据写入错误的分表
            if (DB.isSharded(getShardingMasterTable())) {

                // Looks up one shard index per distinct sharding id on the master table.
                Map<Object, Long> pkIndexMap = ShardingHinter.queryShardingIndex(DBRoute.of(this.getDbRouter()), getShardingMasterTable(), Arrays.asList(rootPkSet.toArray()));
                Map<Object, List<Object[]>> indexParamsListMap = new HashMap<Object, List<Object[]>>(4);
                Map<Object, Set<Object>> indexPkListMap = new HashMap<Object, Set<Object>>(4);
                Object pk;
                Long index;

                for (int i = 0, N = rootPkList.size(); i < N; i++) {
                    pk = rootPkList.get(i);
                    // Sharding ids with no known index are grouped under -1. For example, ids 10,
                    // 11 and 12, with 10 and 12 on index 0 and 11 on index 1, give two groups:
                    // index 0 with two parameter rows and ids {10, 12}, and index 1 with one row
                    // and id {11}.
                    index = null != pkIndexMap.get(pk) ? pkIndexMap.get(pk) : -1L;
                    Object[] params = psList.get(i);

                    indexPkListMap.computeIfAbsent(index, k -> new HashSet<>()).add(pk);
                    indexParamsListMap.computeIfAbsent(index, k -> new ArrayList<>()).add(params);
                }


                // Each group runs as its own batch under a ShardingHintContext that limits the
                // master key to that group's ids; try-with-resources closes the context after the
                // batch.
                for (Map.Entry<Object, Set<Object>> entry : indexPkListMap.entrySet()) {
                    Set<Object> pks = entry.getValue();
                    List<Object[]> paramsList = indexParamsListMap.get(entry.getKey());
                    try (ShardingHintContext ctx = ShardingHintContext.createAndSet(this.getShardingMasterTable(), new HintCondition[]{new HintCondition(this.getShardingMasterKey(), FilterType.in_range, Arrays.asList(pks.toArray()))})) {
                        DB.executeBatch(DBRoute.of(this.getDbRouter()), sql, paramsList);
                    }
                }
            } else {
                // Without sharding, every row goes into a single batch.
                DB.executeBatch(DBRoute.of(this.getDbRouter()), sql, psList);
            }

        }
    }
}
