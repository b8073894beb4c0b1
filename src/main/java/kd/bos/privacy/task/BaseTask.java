/*
 * Moves one sensitive field of a business table into its privacy table and records that job as a
 * row of t_privacy_task. check() must run first: it creates the privacy table, adds its
 * fshardingid column, and derives the sharding select fragment, join models and master table that
 * every business query and batchEncodePrivacyData rely on. Subclasses drive execute(). They pull
 * business rows in batches of up to 5000 through the batchQuery* readers, write them with
 * batchEncodePrivacyData and read stored rows back with batchQueryPrivacyData*. Lifecycle writes
 * (save, start, partComplete, complete, fail, delete) go to the "sys" route, and the NoTop readers
 * share one open cursor across calls until complete() closes it.
 */
package kd.bos.privacy.task;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.privacy.model.IPrivacyConst;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.privacy.model.PrivacyTableModel;
import kd.bos.privacy.service.PrivacyEncryptService;
import kd.bos.privacy.service.PrivacyTableBuilderService;
import kd.bos.privacy.utils.HashTool;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Holds the configuration of a single table and field job; subclasses supply execute and
 * leaveOutRecord.
 */
public abstract class BaseTask
{
  private static final Log logger = LogFactory.getLog(BaseTask.class);
  /**
   * Cursor shared by batchQueryBizDataNoTop and its large-field variant. It is opened on the first
   * call, yields up to 5000 rows per call, is reopened after 1000 full batches, and is closed and
   * nulled by complete().
   */
  private DataSet encodeQueryDs = null;
  private int repeatQueryNumber = 0;

  /**
   * Counts full 5000-row batches read from encodeQueryDs since it was last opened; reset to 0
   * whenever the cursor is reopened.
   */
  private int queryBatch = 0;
  
  /**
   * Extra join clauses emitted by genInnerJoin. genShardingModels fills this only when the field
   * sits in a sub-entry, and it appends without clearing.
   */
  private List<ShardingModel> shardingModels = new ArrayList<>();
  
  /**
   * Select-list fragment ending in a comma, for example "a.fid as fshardingid,", placed first in
   * every business query. It stays null until genShardingModels sets it.
   */
  private String shardingId;
  /**
   * existLastUpdate starts false, so until it is set the query builders log their even-numbered
   * labels. pyTableName names the privacy table that the inserts, anti-joins and privacy reads
   * target.
   */
  private PrivacyEncryptService pdService = new PrivacyEncryptService(); private Long schemeId; private Long taskId; private String taskNumber; private String tableName; private String fieldName; private Integer fieldType; private String pyTableName; private Date lastUpdateDate; private Boolean existLastUpdate = Boolean.valueOf(false);
  private Long lastHandleBizId;
  private String entityNumber;
  private String entityName;
  private String pkName;
  private String orderBy;
  /**
   * Compared with the literal "TRUE". An empty value or "TRUE" sends the query builders to the
   * localized <table>_l table; any other value sends them to the base table.
   */
  private String isLocale;
  /**
   * Stored as text by save(). batchEncodePrivacyData takes its own Boolean argument and does not
   * read this field.
   */
  private String isCommonLang = "FALSE";
  private String dbRouter;
  private String accountId;
  private String tenantId;
  private Integer taskStatus;
  private String errorInfo;
  private Integer taskType;
  private Date startDate;
  private Date endDate;
  private Date createDate;
  private String errorlogs;
  private Integer version;
  private Integer upgrade;
  private String createBy;
  private Object pkValue;
  private String orderByValue;
  /**
   * The query builders compare this with Types.BIGINT, VARCHAR and NVARCHAR. With fpkId non-null and a non-localized
   * field, any other value leaves the SQL empty. Must be non-null in those paths because it is
   * unboxed.
   */
  private Integer pkType;
  private PrivacyEncryptModel encryptModel;
  private String oldEncryptType;
  private String fieldIdent;
  private String fieldDesc;
  private Long creater;
  /**
   * Primary-key column of the entity that decides sharding. batchEncodePrivacyData uses it as the
   * hint column; genShardingModels sets it.
   */
  private String shardingMasterKey;
  private int shardingMasterKeyType;
  /**
   * Table tested with DB.isSharded and named in the sharding hint context; set by
   * genShardingModels.
   */
  private String shardingMasterTable;
  
  public DataSet getEncodeQueryDs() {
    return this.encodeQueryDs;
  }
  
  public void setEncodeQueryDs(DataSet encodeQueryDs) {
    this.encodeQueryDs = encodeQueryDs;
  }
  
  public int getShardingMasterKeyType() {
    return this.shardingMasterKeyType;
  }
  
  public void setShardingMasterKeyType(int shardingMasterKeyType) {
    this.shardingMasterKeyType = shardingMasterKeyType;
  }
  
  public String getShardingMasterTable() {
    return this.shardingMasterTable;
  }
  
  public void setShardingMasterTable(String shardingMasterTable) {
    this.shardingMasterTable = shardingMasterTable;
  }
  
  public String getShardingMasterKey() {
    return this.shardingMasterKey;
  }
  
  public void setShardingMasterKey(String shardingMasterKey) {
    this.shardingMasterKey = shardingMasterKey;
  }
  
  public List<ShardingModel> getShardingModels() {
    return this.shardingModels;
  }
  
  public void setShardingModels(List<ShardingModel> shardingModels) {
    this.shardingModels = shardingModels;
  }
  
  /**
   * Joins each model's clause followed by a space, in list order, or returns "" when there are
   * none. Callers splice the result right after "from <table> a ", so an empty result only leaves
   * extra spaces in the SQL.
   */
  public String genInnerJoin() {
    StringBuilder result = new StringBuilder();
    if (this.shardingModels == null || this.shardingModels.size() <= 0) {
      return "";
    }
    for (ShardingModel sm : this.shardingModels) {
      result.append(sm.genInnerJoin()).append(" ");
    }
    return result.toString();
  }
  
  public int getRepeatQueryNumber() {
    return this.repeatQueryNumber;
  }
  
  public void setRepeatQueryNumber(int repeatQueryNumber) {
    this.repeatQueryNumber = repeatQueryNumber;
  }
  
  /**
   * Set by check() to true when the business column is declared NOT NULL.
   */
  private boolean isMust;
  
  public boolean isMust() {
    return this.isMust;
  }
  
  public void setMust(boolean must) {
    this.isMust = must;
  }
  
  public String getTenantId() {
    return this.tenantId;
  }
  
  public void setTenantId(String tenantId) {
    this.tenantId = tenantId;
  }
  
  public String getAccountId() {
    return this.accountId;
  }
  
  public void setAccountId(String accountId) {
    this.accountId = accountId;
  }
  
  public Boolean getExistLastUpdate() {
    return this.existLastUpdate;
  }
  
  public void setExistLastUpdate(Boolean existLastUpdate) {
    this.existLastUpdate = existLastUpdate;
  }
  
  public String getIsCommonLang() {
    return this.isCommonLang;
  }
  
  public void setIsCommonLang(String isCommonLang) {
    this.isCommonLang = isCommonLang;
  }
  
  public String getOldEncryptType() {
    return this.oldEncryptType;
  }
  
  public void setOldEncryptType(String oldEncryptType) {
    this.oldEncryptType = oldEncryptType;
  }
  
  public Long getSchemeId() {
    return this.schemeId;
  }
  
  public void setSchemeId(Long schemeId) {
    this.schemeId = schemeId;
  }
  
  public Integer getPkType() {
    return this.pkType;
  }
  
  public void setPkType(Integer pkType) {
    this.pkType = pkType;
  }
  
  public String getOrderByValue() {
    return this.orderByValue;
  }
  
  public void setOrderByValue(String orderByValue) {
    this.orderByValue = orderByValue;
  }
  
  public Object getPkValue() {
    return this.pkValue;
  }
  
  public void setPkValue(Object pkValue) {
    this.pkValue = pkValue;
  }
  
  public Integer getFieldType()
  {
    return this.fieldType;
  }
  
  public void setFieldType(Integer fieldType) {
    this.fieldType = fieldType;
  }
  
  public String getOrderBy() {
    return this.orderBy;
  }
  
  public void setOrderBy(String orderBy) {
    this.orderBy = orderBy;
  }
  
  public String getPkName() {
    return this.pkName;
  }
  
  public void setPkName(String pkName) {
    this.pkName = pkName;
  }
  
  public String getEntityNumber() {
    return this.entityNumber;
  }
  
  public void setEntityNumber(String entityNumber) {
    this.entityNumber = entityNumber;
  }
  
  public String getIsLocale() {
    return this.isLocale;
  }
  
  public void setIsLocale(String isLocale) {
    this.isLocale = isLocale;
  }
  
  public String getDbRouter() {
    return this.dbRouter;
  }
  
  public void setDbRouter(String dbRouter) {
    this.dbRouter = dbRouter;
  }
  
  public PrivacyEncryptService getPdService() {
    return this.pdService;
  }
  
  public void setPdService(PrivacyEncryptService pdService) {
    this.pdService = pdService;
  }
  
  public Long getLastHandleBizId() {
    return this.lastHandleBizId;
  }
  
  public void setLastHandleBizId(Long lastHandleBizId) {
    this.lastHandleBizId = lastHandleBizId;
  }
  
  public String getPyTableName() {
    return this.pyTableName;
  }
  
  public void setPyTableName(String pyTableName) {
    this.pyTableName = pyTableName;
  }
  
  public Long getTaskId() {
    return this.taskId;
  }
  
  public void setTaskId(Long taskId) {
    this.taskId = taskId;
  }
  
  public String getTaskNumber() {
    return this.taskNumber;
  }
  
  public void setTaskNumber(String taskNumber) {
    this.taskNumber = taskNumber;
  }

  public PrivacyEncryptModel getEncryptModel()
  {
    return this.encryptModel;
  }
  
  public void setEncryptModel(PrivacyEncryptModel encryptModel) {
    this.encryptModel = encryptModel;
  }
  
  public String getEntityName() {
    return this.entityName;
  }
  
  public void setEntityName(String entityName) {
    this.entityName = entityName;
  }
  
  public String getFieldIdent() {
    return this.fieldIdent;
  }
  
  public void setFieldIdent(String fieldIdent) {
    this.fieldIdent = fieldIdent;
  }
  
  public String getFieldDesc() {
    return this.fieldDesc;
  }
  
  public void setFieldDesc(String fieldDesc) {
    this.fieldDesc = fieldDesc;
  }
  
  public Long getCreater() {
    return this.creater;
  }
  
  public void setCreater(Long creater) {
    this.creater = creater;
  }

  /**
   * Empty hook that subclasses may override.
   */
  public void batchAdd(List<PrivacyDataModel> batchList) {}
  
  /**
   * Inserts one privacy row per model. Each row gets a new string id generated against the privacy
   * table name, the bizId bound with the type from getPkTypes, the already-encrypted value as
   * fdata, and creator and modifier 0. It also gets version 1 and the current time for both
   * timestamps. When isCommonLang is true every row takes locale "GLang" instead of its own. The
   * argument must be non-null because it is unboxed for each row.
   */
  public void batchEncodePrivacyData(List<PrivacyDataModel> dataList, Boolean isCommonLang)
  {
    // A null or empty list writes nothing and skips the shard-index lookup.
    if ((dataList == null) || (dataList.size() <= 0)) {
      return;
    }
    String sql = "INSERT INTO " + getPyTableName() + " (  fpkid, fbizid, flocaleid, fdata, fhash, ffield, fcreatorid, fmodifierid, fmodifytime, fcreatetime,  fversion,fencrypt,fshardingid,ffieldtype)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,?);";

    // psList and rootPkList are index-aligned, so entry i of each comes from model i; the grouping
    // loop below depends on that pairing.
    List<Object[]> psList = new ArrayList<>(dataList.size());
    List<Object> rootPkList = new ArrayList<>(dataList.size());
    // The set drops repeated sharding ids so each one is looked up only once.
    Set<Object> rootPkSet = new HashSet<>(4);
    for (PrivacyDataModel pdModel : dataList) {
      SqlParameter[] sqlParas = new SqlParameter[14];
      sqlParas[0] = new SqlParameter(":fpkid", Types.VARCHAR, DB.genStringId(PrivacyTableBuilderService.buildPrivacyTableName(pdModel.getTableName())));
      sqlParas[1] = new SqlParameter(":fbizid", getPkTypes(pdModel.getBizId()), pdModel.getBizId());
      sqlParas[2] = new SqlParameter(":flocaleid", Types.VARCHAR, isCommonLang.booleanValue() ? "GLang" : pdModel.getLocaleId());
      sqlParas[3] = new SqlParameter(":fdata", Types.VARCHAR, pdModel.getEncryptValue());
      // Hashes String.valueOf of the plain value with SHA-512, so a null value hashes the
      // four-character text "null".
      sqlParas[4] = new SqlParameter(":fhash", Types.VARCHAR, HashTool.sha512(String.valueOf(pdModel.getValue())));
      sqlParas[5] = new SqlParameter(":ffield", Types.VARCHAR, pdModel.getFieldName());
      sqlParas[6] = new SqlParameter(":fcreatorid", Types.BIGINT, Integer.valueOf(0));
      sqlParas[7] = new SqlParameter(":fmodifierid", Types.BIGINT, Integer.valueOf(0));
      sqlParas[8] = new SqlParameter(":fmodifytime", Types.TIMESTAMP, new Date());
      sqlParas[9] = new SqlParameter(":fcreatetime", Types.TIMESTAMP, new Date());
      sqlParas[10] = new SqlParameter(":fversion", Types.INTEGER, Integer.valueOf(1));
      sqlParas[11] = new SqlParameter(":fencrypt", Types.VARCHAR, pdModel.getEncrypt());
      sqlParas[12] = new SqlParameter(":fshardingid", Types.VARCHAR, pdModel.getShardingId());
      sqlParas[13] = new SqlParameter(":ffieldtype", Types.INTEGER, Integer.valueOf(pdModel.getFieldType()));
      psList.add(sqlParas);
      // The sharding id of each model, not its bizId, is what decides the shard of its row.
      rootPkList.add(pdModel.getShardingId());
      rootPkSet.add(pdModel.getShardingId());
    }
    
    // On a sharded master table, rows are split by shard index so that each executeBatch runs
    // under its own hint. Otherwise a single batch carries every row with no hint.
    if (DB.isSharded(getShardingMasterTable())) {
      // Maps each distinct sharding id to its shard index on the master table.
      Map<Object, Long> pkIndexMap = 
        ShardingHinter.queryShardingIndex(DBRoute.of(getDbRouter()), getShardingMasterTable(), Arrays.asList(rootPkSet.toArray()));
      
      // group rows by shard index so each batch runs under its own sharding hint
      Map<Object, List<Object[]>> indexParamsListMap = new HashMap<>();
      Map<Object, Set<Object>> indexPkListMap = new HashMap<>();
      int N = rootPkList.size();
      for (int i = 0; i < N; i++) {
        Object pk = rootPkList.get(i);
        // A sharding id missing from the lookup goes to index -1, so all unresolved rows share one
        // batch. Example: ids 10, 11 and 12, where 10 and 12 map to 0 and 11 maps to 1, give two
        // batches: {10, 12} with two rows and {11} with one.
        long index = null != pkIndexMap.get(pk) ? pkIndexMap.get(pk).longValue() : -1L;
        Object[] params = psList.get(i);
        indexPkListMap.computeIfAbsent(index, k -> new HashSet<>()).add(pk);
        indexParamsListMap.computeIfAbsent(index, k -> new ArrayList<>()).add(params);
      }
      for (Map.Entry<Object, Set<Object>> entry : indexPkListMap.entrySet()) {
        Set<Object> pks = entry.getValue();
        List<Object[]> paramsList = indexParamsListMap.get(entry.getKey());
        // The hint limits the master key to exactly the ids of this group. try-with-resources
        // closes the context after each batch, before the next group sets its own.
        try (ShardingHintContext ctx = 
              ShardingHintContext.createAndSet(getShardingMasterTable(), new HintCondition[] { new HintCondition(getShardingMasterKey(), FilterType.in_range, Arrays.asList(pks.toArray())) })) {
          DB.executeBatch(DBRoute.of(getDbRouter()), sql, paramsList);
        }
      }
    } else {
      DB.executeBatch(DBRoute.of(getDbRouter()), sql, psList);
    }
  }

  /**
   * Builds the business query capped at 5000 rows. fpkId is only tested for null and never enters
   * the SQL. Localized fields read the value, pk, flocaleid and fpkid from <table>_l joined to the
   * base table on the pk, skipping values equal to a single space. existLastUpdate and orderBy
   * only choose which label is logged, because both sub-branches produce the same SQL.
   */
  private String buildQuerySql(String fpkId)
  {
    String sql = "";
    String taskName = "";
    if (fpkId == null) {
      if ((StringUtils.isEmpty(this.isLocale)) || (this.isLocale.equals("TRUE"))) {
        if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
        {
          sql = "select top 5000 " + this.shardingId + " b." + this.fieldName + ",b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

          taskName = "1taskId";
        }
        else
        {
          sql = "select top 5000 " + this.shardingId + " b." + this.fieldName + ",b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

          taskName = "2taskId";
        }
      } else if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select top 5000 " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "' where c.fbizid is null ";

        taskName = "3taskId";
      }
      else
      {
        sql = "select top 5000 " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "' where c.fbizid is null ";

        taskName = "4taskId";
      }
    } else if ((StringUtils.isEmpty(this.isLocale)) || (this.isLocale.equals("TRUE"))) {
      if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select top 5000 " + this.shardingId + " b." + this.fieldName + ",b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

        taskName = "5taskId";
      }
      else
      {
        sql = "select top 5000 " + this.shardingId + " b." + this.fieldName + ",b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

        taskName = "6taskId";
      }
    } else if (getPkType().intValue() == Types.BIGINT)
    {
      if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select top 5000 " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "'  where c.fbizid is null";

        taskName = "7taskId";
      }
      else
      {
        sql = "select top 5000 " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "'  where  c.fbizid is null";

        taskName = "8taskId";
      }
    }
    else if ((getPkType().intValue() == Types.VARCHAR) || (getPkType().intValue() == Types.NVARCHAR))
    {
      if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select top 5000 " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid  and c.ffield='" + getFieldName() + "'  where   c.fbizid is null";

        taskName = "9taskId";
      }
      else
      {
        sql = "select top 5000 " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid  and c.ffield='" + getFieldName() + "'  where  c.fbizid is null";

        taskName = "10taskId";
      }
    }

    // Logs the branch label together with the settings that chose it, not the SQL text.
    logger.info(taskName + ":" + this.taskId + " " + this.tableName + " " + this.fieldName + " " + this.orderBy + " " + this.isLocale + " " + this.isCommonLang + " " + this.existLastUpdate);

    return sql;
  }
  
  /**
   * Same branches and SQL as buildQuerySql but without the top 5000 cap. The batch limit is
   * applied instead while reading the shared cursor.
   */
  private String buildQuerySqlNoTop(String fpkId)
  {
    String sql = "";
    String taskName = "";
    if (fpkId == null) {
      if ((StringUtils.isEmpty(this.isLocale)) || (this.isLocale.equals("TRUE"))) {
        if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
        {
          sql = "select " + this.shardingId + " b." + this.fieldName + ",b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

          taskName = "1taskId";
        }
        else
        {
          sql = "select " + this.shardingId + " b." + this.fieldName + ",b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

          taskName = "2taskId";
        }
      }
      else if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "' where c.fbizid is null ";

        taskName = "3taskId";
      }
      else
      {
        sql = "select " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "' where c.fbizid is null ";

        taskName = "4taskId";
      }
    } else if ((StringUtils.isEmpty(this.isLocale)) || (this.isLocale.equals("TRUE"))) {
      if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select " + this.shardingId + " b." + this.fieldName + ",b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

        taskName = "5taskId";
      }
      else
      {
        sql = "select " + this.shardingId + " b." + this.fieldName + ",b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

        taskName = "6taskId";
      }
    } else if (getPkType().intValue() == Types.BIGINT)
    {
      if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "'  where c.fbizid is null";

        taskName = "7taskId";
      }
      else
      {
        sql = "select " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "'  where  c.fbizid is null";

        taskName = "8taskId";
      }
    }
    else if ((getPkType().intValue() == Types.VARCHAR) || (getPkType().intValue() == Types.NVARCHAR))
    {
      if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid  and c.ffield='" + getFieldName() + "'  where   c.fbizid is null";

        taskName = "9taskId";
      }
      else
      {
        sql = "select " + this.shardingId + " a." + this.fieldName + ",a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid  and c.ffield='" + getFieldName() + "'  where  c.fbizid is null";

        taskName = "10taskId";
      }
    }

    logger.info(taskName + ":" + this.taskId + " " + this.tableName + " " + this.fieldName + " " + this.orderBy + " " + this.isLocale + " " + this.isCommonLang + " " + this.existLastUpdate);

    return sql;
  }
  
  /**
   * Large-field variant that selects the <field>_tag column and matches privacy rows by ffield
   * "<field>_tag". For fpkId null the locale test is negated and the blocks are swapped, which
   * gives the same localized/base split as the other builders.
   */
  private String buildQuerySqlNoTop_LargeField(String fpkId)
  {
    String sql = "";
    String taskName = "";
    if (fpkId == null) {
      if ((!StringUtils.isEmpty(this.isLocale)) && (!this.isLocale.equals("TRUE"))) {
        if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
        {
          sql = "select " + this.shardingId + " a." + this.fieldName + "_tag,a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "_tag' where c.fbizid is null ";

          taskName = "3taskId";
        }
        else
        {
          sql = "select " + this.shardingId + " a." + this.fieldName + "_tag,a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "_tag' where c.fbizid is null ";

          taskName = "4taskId";
        }
      }
      else if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select " + this.shardingId + " b." + this.fieldName + "_tag,b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

        taskName = "1taskId";
      }
      else
      {
        sql = "select " + this.shardingId + " b." + this.fieldName + "_tag,b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

        taskName = "2taskId";
      }
    } else if ((StringUtils.isEmpty(this.isLocale)) || (this.isLocale.equals("TRUE"))) {
      if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select " + this.shardingId + " b." + this.fieldName + "_tag,b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

        taskName = "5taskId";
      }
      else
      {
        sql = "select " + this.shardingId + " b." + this.fieldName + "_tag,b." + this.pkName + ",b.flocaleid,b.fpkid  from " + this.tableName + " a " + genInnerJoin() + " INNER JOIN " + this.tableName + "_l b on a." + this.pkName + " = b." + this.pkName + " where b." + this.fieldName + " != ' ' ";

        taskName = "6taskId";
      }
    } else if (getPkType().intValue() == Types.BIGINT)
    {
      if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select " + this.shardingId + " a." + this.fieldName + "_tag,a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "_tag'  where c.fbizid is null";

        taskName = "7taskId";
      }
      else
      {
        sql = "select " + this.shardingId + " a." + this.fieldName + "_tag,a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid and c.ffield='" + getFieldName() + "_tag'  where  c.fbizid is null";

        taskName = "8taskId";
      }
    }
    else if ((getPkType().intValue() == Types.VARCHAR) || (getPkType().intValue() == Types.NVARCHAR))
    {
      if ((this.existLastUpdate.booleanValue()) && (StringUtils.isNotEmpty(this.orderBy)))
      {
        sql = "select " + this.shardingId + " a." + this.fieldName + "_tag,a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid  and c.ffield='" + getFieldName() + "_tag'  where   c.fbizid is null";

        taskName = "9taskId";
      }
      else
      {
        sql = "select " + this.shardingId + " a." + this.fieldName + "_tag,a." + this.pkName + ",a." + this.pkName + " as fpkid,'' as flocaleid  from " + this.tableName + " a " + genInnerJoin() + " LEFT JOIN " + this.pyTableName + " c on a." + this.pkName + " = c.fbizid  and c.ffield='" + getFieldName() + "_tag'  where  c.fbizid is null";

        taskName = "10taskId";
      }
    }

    // Logs the field name with its _tag suffix so the entry matches the column actually queried.
    logger.info(taskName + ":" + this.taskId + " " + this.tableName + " " + this.fieldName + "_tag" + " " + this.orderBy + " " + this.isLocale + " " + this.isCommonLang + " " + this.existLastUpdate);

    return sql;
  }

  /**
   * Runs the capped query on the given route and turns each returned row (at most 5000) into a new
   * model. The model takes this task's table, field and field type; value, bizId and locale come
   * from the row, and fpkid becomes the model id.
   */
  public List<PrivacyDataModel> batchQueryBizData(DBRoute dbRoute, String fpkId)
    throws Exception
  {
    String sql = buildQuerySql(fpkId);
    
    // Any exception, including one raised while building models, is logged and then rethrown
    // unchanged.
    try
    {
      // The dataset is closed in finally. If closing fails after an earlier error, the close
      // failure is attached to that error as suppressed.
      DataSet ds = DB.queryDataSet("BaseTask.batchQueryBizData", 
        dbRoute, sql);Throwable error = null;try { logger.info(String.format("完成batchQueryBizData:TaskId:%s, buildQuerySql:%s", new Object[] { getTaskId(), sql }));
        
        List<PrivacyDataModel> result = new ArrayList<>();
        if (ds != null) {
          Row row = null;Object shardingValue = null;PrivacyDataModel dataModel = null;
          
          while (ds.hasNext()) {
            row = ds.next();
            
            dataModel = new PrivacyDataModel();
            dataModel.setTableName(this.tableName);
            dataModel.setFieldName(this.fieldName);
            dataModel.setBizId(row.get(this.pkName));
            dataModel.setId(row.getString("fpkid"));
            dataModel.setLocaleId(row.getString("flocaleid"));
            dataModel.setValue(row.get(this.fieldName));
            shardingValue = null;
            // fshardingid is parsed to a Long when non-empty; if parsing throws, the raw string is
            // kept, so sharding ids may be Long or String. Example: "1234" becomes 1234L, and
            // "ab12" stays "ab12".
            try {
              String shardingIdText = row.getString("fshardingid");
              if (!StringUtils.isEmpty(shardingIdText)) {
                shardingValue = Long.valueOf(row.getString("fshardingid"));
              }
            }
            catch (Exception e1) {
              shardingValue = row.getString("fshardingid");
            }
            
            dataModel.setShardingId(shardingValue);
            dataModel.setFieldType(this.fieldType);
            
            result.add(dataModel);
          }
        }
        
        return result;
      }
      catch (Throwable e)
      {
        error = e;throw e;
      }
      finally
      {
        if (ds != null) if (error != null) try { ds.close(); } catch (Throwable e) { error.addSuppressed(e); } else ds.close();
      }
    } catch (Exception e) { logger.error(e); throw e;
    }
  }
  
  /**
   * Returns the next rows of the shared cursor, at most 5000 per call. The SQL is rebuilt on every
   * call but only used when the cursor is opened or reopened. A call returns fewer than 5000 rows
   * once the cursor runs out, and an empty list on every later call until complete() resets it.
   */
  public List<PrivacyDataModel> batchQueryBizDataNoTop(DBRoute dbRoute, String fpkId)
    throws Exception
  {
    String sql = buildQuerySqlNoTop(fpkId);
    int count = 0;
    logger.info("taskId:" + this.taskId + " batchQueryBizDataNoTop" + "," + "buildQuerySql:" + sql);
    
    // The first call after construction or after complete() opens the cursor.
    if (this.encodeQueryDs == null) {
      this.encodeQueryDs = DB.queryDataSet("BaseTask.batchQueryBizDataNoTop", 
        dbRoute, sql);
    }
    // reopen the dataset after 1000 batches to avoid a timeout
    if (this.queryBatch >= IPrivacyConst.GLOBAL.QUERY_BATCH) {
      this.encodeQueryDs.close();
      this.encodeQueryDs = DB.queryDataSet("BaseTask.batchQueryBizDataNoTop", 
        dbRoute, sql);
      this.queryBatch = 0;
    }
    
    List<PrivacyDataModel> result = new ArrayList<>();
    if (this.encodeQueryDs != null) {
      Row row = null;Object shardingValue = null;PrivacyDataModel dataModel = null;
      
      do {
        // An exhausted cursor returns the partial list at once, skipping the increment below, so
        // queryBatch counts only full batches.
        if (!this.encodeQueryDs.hasNext()) return result;
        row = this.encodeQueryDs.next();
        
        dataModel = new PrivacyDataModel();
        dataModel.setTableName(this.tableName);
        dataModel.setFieldName(this.fieldName);
        dataModel.setBizId(row.get(this.pkName));
        dataModel.setId(row.getString("fpkid"));
        dataModel.setLocaleId(row.getString("flocaleid"));
        dataModel.setValue(row.get(this.fieldName));
        shardingValue = null;
        try {
          String shardingIdText = row.getString("fshardingid");
          if (!StringUtils.isEmpty(shardingIdText)) {
            shardingValue = Long.valueOf(row.getString("fshardingid"));
          }
        }
        catch (Exception e1) {
          shardingValue = row.getString("fshardingid");
        }
        
        dataModel.setShardingId(shardingValue);
        dataModel.setFieldType(this.fieldType);
        
        result.add(dataModel);
        count++;
      } while (count < IPrivacyConst.GLOBAL.QUERY_SIZE);
      
      // Reached only after exactly 5000 rows were read in this call.
      this.queryBatch += 1;
    }
    
    return result;
  }
  
  /**
   * Follows the same cursor protocol as batchQueryBizDataNoTop but reads <field>_tag. Both methods
   * share encodeQueryDs and queryBatch, so calling both in one run would read from a cursor opened
   * with the other's SQL.
   */
  public List<PrivacyDataModel> batchQueryBizDataNoTop_LargeField(DBRoute dbRoute, String fpkId)
    throws Exception
  {
    String sql = buildQuerySqlNoTop_LargeField(fpkId);
    
    int count = 0;
    logger.info("taskId:" + this.taskId + " batchQueryBizDataNoTop" + "," + "buildQuerySql:" + sql);
    
    if (this.encodeQueryDs == null) {
      this.encodeQueryDs = DB.queryDataSet("BaseTask.batchQueryBizDataNoTop", 
        dbRoute, sql);
    }
    if (this.queryBatch >= IPrivacyConst.GLOBAL.QUERY_BATCH) {
      this.encodeQueryDs.close();
      this.encodeQueryDs = DB.queryDataSet("BaseTask.batchQueryBizDataNoTop", 
        dbRoute, sql);
      this.queryBatch = 0;
      
      logger.info("完成1000批次查询后,dataset进行重置,防止超时!");
    }
    
    logger.info("完成batchQueryBizDataNoTop:TaskId" + getTaskId());
    List<PrivacyDataModel> result = new ArrayList<>();
    if (this.encodeQueryDs != null) {
      Row row = null;Object shardingValue = null;PrivacyDataModel dataModel = null;
      while (this.encodeQueryDs.hasNext()) {
        row = this.encodeQueryDs.next();
        
        dataModel = new PrivacyDataModel();
        dataModel.setTableName(this.tableName);
        dataModel.setFieldName(this.fieldName + "_tag");
        // bizId is read with the getter that matches pkType: BIGINT as Long, VARCHAR as String, and
        // any other value, such as NVARCHAR, through the generic get. pkType must be non-null.
        int pType = getPkType().intValue();
        if (pType == Types.BIGINT) {
          dataModel.setBizId(row.getLong(this.pkName));
        } else if (pType == Types.VARCHAR) {
          dataModel.setBizId(row.getString(this.pkName));
        } else {
          dataModel.setBizId(row.get(this.pkName));
        }
        // Unlike the plain variant, no locale id is copied onto the model.
        dataModel.setId(row.getString("fpkid"));
        
        dataModel.setValue(row.get(this.fieldName + "_tag"));
        shardingValue = null;
        try {
          String shardingIdText = row.getString("fshardingid");
          if (!StringUtils.isEmpty(shardingIdText)) {
            shardingValue = Long.valueOf(row.getString("fshardingid"));
          }
        }
        catch (Exception e1) {
          shardingValue = row.getString("fshardingid");
        }
        
        dataModel.setShardingId(shardingValue);
        dataModel.setFieldType(this.fieldType);
        
        result.add(dataModel);
        count++;
        // Counts the batch and stops at 5000 rows. An exhausted cursor ends the loop without
        // counting.
        if (count >= IPrivacyConst.GLOBAL.QUERY_SIZE) {
          this.queryBatch += 1;
          break;
        }
      }
      logger.info("完成batchQueryBizData转换:TaskId" + getTaskId() + ":" + getTableName() + ":" + getFieldName() + ":" + getPkName() + ":" + getOrderBy());
    }
    
    return result;
  }
  
  /**
   * Saves a paging key for this task by setting fpkvalue to the argument and clearing
   * forderby_value to null. The pkValue field is neither read nor changed.
   */
  public void partComplete(String pkValue)
  {
    SqlBuilder sb = new SqlBuilder();
    sb.append("update t_privacy_task set fpkvalue =?,forderby_value=? where fid = ?", new Object[] { pkValue, null, this.taskId });
    DB.execute(DBRoute.of("sys"), sb);
  }
  
  /**
   * Implemented by subclasses as the final sweep for rows the batch passes missed; receives the
   * operation name ("encode", "decode") or, for an exchange, the new encryption type, and may throw.
   */
  public abstract void leaveOutRecord(String operation)
    throws Exception;
  
  /**
   * Empty hook that subclasses may override.
   */
  public void makeUpFor() {}
  
  /**
   * Closes and nulls the shared cursor first, so a later NoTop read opens a fresh query. It then
   * stamps the end date and status 3 inside a TX.notSupported scope that is closed in finally.
   * Unlike start and fail, it clears no cache.
   */
  public void complete(){if(encodeQueryDs!=null){encodeQueryDs.close();encodeQueryDs=null;}TXHandle tx = TX.notSupported();Throwable error = null;try {SqlBuilder sb = new SqlBuilder();sb.append("update t_privacy_task set fend_date =?,ftask_status=? where fid = ?",new Object[]{new Date(),Integer.valueOf(IPrivacyConst.GLOBAL.TASKSTATUS.COMPLETE),this.taskId});DB.execute(DBRoute.of("sys"),sb);}catch(Throwable e){error=e;throw e;}finally{if(tx!=null)if(error!=null)try{tx.close();}catch(Throwable closeError){error.addSuppressed(closeError);}else{tx.close();}}}
  /**
   * Changes only ftask_type for this task, then clears the cache entry keyed "ISTDATAMIGRATING".
   */
  public void updateTaskType(int type){SqlBuilder sb=new SqlBuilder();sb.append("update t_privacy_task set ftask_type=? where fid = ?",new Object[]{Integer.valueOf(type),this.taskId});DB.execute(DBRoute.of("sys"),sb);PrivacyDataCenterManager.getEncryptService().clearCache(PrivacyEncryptService.CACHE_TYPE_ISDATAMIGRATING);}

  /**
   * Returns the full printed stack trace when all is true, otherwise only its first 1500
   * characters. Example: a 4200-character trace comes back as characters 0 to 1499. all must be
   * non-null because it is unboxed.
   */
  public String buildErrorInfo(Throwable e, Boolean all)
  {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw, true);
    e.printStackTrace(pw);
    String stackTraceString = sw.getBuffer().toString();if (all.booleanValue()) return stackTraceString;
    if (stackTraceString.length()>1500){
    	stackTraceString=stackTraceString.substring(0,1500);
    }
    return stackTraceString;
  }
  
  /**
   * Stores at most 1800 characters of the error text. Example: a 2500-character text keeps its
   * first 1800, while null or shorter text is stored as given. Closes an open business-data cursor,
   * writes the end date and status 4, then clears the "ISTDATAMIGRATING" cache entry.
   */
  public void fail(String errorInfo)
  {
    if(encodeQueryDs!=null){encodeQueryDs.close();encodeQueryDs=null;}
    if ((StringUtils.isNotEmpty(errorInfo)) && (errorInfo.length() >= 1800))
    {
      errorInfo = errorInfo.substring(0, 1800);
    }
    SqlBuilder sb = new SqlBuilder();
    sb.append("update t_privacy_task set fend_date =?,ftask_status=?,ferrorlogs = ? where fid = ?", new Object[] { new Date(), Integer.valueOf(IPrivacyConst.GLOBAL.TASKSTATUS.FAIL), errorInfo, this.taskId });
    DB.execute(DBRoute.of("sys"), sb);
    
    PrivacyDataCenterManager.getEncryptService().clearCache(PrivacyEncryptService.CACHE_TYPE_ISDATAMIGRATING);
  }
  
  /**
   * Writes status 2, the current time and the running instance's id from Instance.getInstanceId()
   * to this task's row, then clears the same cache entry.
   */
  public void start()
  {
    SqlBuilder sb = new SqlBuilder();
    sb.append("update t_privacy_task set fstart_date =?,ftask_status=?,finstanceid=? where fid = ?", new Object[] { new Date(), Integer.valueOf(IPrivacyConst.GLOBAL.TASKSTATUS.START), Instance.getInstanceId(), this.taskId });
    DB.execute(DBRoute.of("sys"), sb);
    
    PrivacyDataCenterManager.getEncryptService().clearCache(PrivacyEncryptService.CACHE_TYPE_ISDATAMIGRATING);
  }
  
  /**
   * Sets the scheme entry for this table and field to status "1". Both sides of each comparison
   * are lower-cased, so the names match regardless of case. tableName and fieldName must be
   * non-null. Finally clears the encryption cache.
   */
  public void updatePrivacyConfigStatus() throws Exception {
    String sql = "update t_privacy_scheme_encrypt set fencrypt_status = ? where lower(fencrypt_table_name) =? and lower(fencrypt_field_name)=?";
    
    SqlParameter[] sqlParas = new SqlParameter[3];
    sqlParas[0] = new SqlParameter(":fencrypt_status", Types.VARCHAR, "1");
    sqlParas[1] = new SqlParameter(":fencrypt_table_name", Types.VARCHAR, getTableName().toLowerCase());
    sqlParas[2] = new SqlParameter(":fencrypt_field_name", Types.VARCHAR, getFieldName().toLowerCase());
    DB.execute(DBRoute.of("sys"), sql, sqlParas);
    
    logger.info("update t_privacy_scheme_encrypt success:" + getTaskId() + "TableName:" + getTableName() + "#FieldName:" + getFieldName());
    PrivacyDataCenterManager.getEncryptService().clearEncryptCache();
  }
  
  /**
   * Reads up to 5000 stored privacy rows for this field from the privacy table on the task's
   * route, highest fpkid first. When fpkId is set, only rows whose fpkid compares as a string below
   * it are returned.
   * Unlike the business reads, each model's field type comes from the row itself.
   */
  public List<PrivacyDataModel> batchQueryPrivacyData(String fpkId) throws Exception
  {
    String sql = "";
    
    if (fpkId == null) {
      sql = "select top 5000   fshardingid,fpkid,fbizid,flocaleid,fdata,ffield,fencrypt,fversion,ffieldtype  from " + this.pyTableName + " where ffield = '" + getFieldName() + "' order by fpkid desc";
    } else {
      sql = "select top 5000  fshardingid,fpkid,fbizid,flocaleid,fdata,ffield,fencrypt,fversion,ffieldtype from " + this.pyTableName + " where ffield = '" + getFieldName() + "' " + "and fpkid<'" + fpkId + "' order by fpkid desc";
    }
    try
    {
      DataSet ds = DB.queryDataSet("BaseTask.batchQueryPrivacyData", 
        DBRoute.of(getDbRouter()), sql);Throwable error = null;try { List<PrivacyDataModel> result = new ArrayList<>();
        if (ds != null) {
          Row row = null;PrivacyDataModel dataModel = null;Object shardingValue = null;
          
          while (ds.hasNext()) {
            row = ds.next();
            
            dataModel = new PrivacyDataModel();
            dataModel.setTableName(this.tableName);
            dataModel.setFieldName(this.fieldName);

            // Every row must carry exactly this task's field name. A single mismatching row aborts
            // the whole batch with an exception, which the outer catch logs and rethrows.
            if (!row.getString("ffield").equals(this.fieldName)) {
              throw new Exception("system is error,must repair!!!!");
            }
            
            // The stored ciphertext goes into encryptValue, leaving value unset, so these models
            // carry the encrypted form only.
            dataModel.setEncryptValue(row.getString("fdata"));
            dataModel.setLocaleId(row.getString("flocaleid"));
            dataModel.setBizId(row.get("fbizid"));
            dataModel.setId(row.getString("fpkid"));
            dataModel.setVersion(row.getInteger("fversion"));
            dataModel.setEncrypt(row.getString("fencrypt"));
            shardingValue = null;
            try {
              String shardingIdText = row.getString("fshardingid");
              if (!StringUtils.isEmpty(shardingIdText)) {
                shardingValue = Long.valueOf(row.getString("fshardingid"));
              }
            }
            catch (Exception e1) {
              shardingValue = row.getString("fshardingid");
            }
            
            dataModel.setShardingId(shardingValue);
            dataModel.setFieldType(row.getInteger("ffieldtype"));
            
            result.add(dataModel);
          }
        }

        return result;
      }
      catch (Throwable e)
      {
        error = e;throw e;
      }
      finally
      {
        if (ds != null) { if (error != null) try { ds.close(); } catch (Throwable e) { error.addSuppressed(e); } else { ds.close();
          }
        }
      }
    } catch (Exception e) { logger.error(e); throw e;
    }
  }
  
  /**
   * Same as batchQueryPrivacyData but for the <field>_tag rows, and it copies no locale ids.
   */
  public List<PrivacyDataModel> batchQueryPrivacyData_LargeField(String fpkId) throws Exception
  {
    String sql = "";
    
    if (fpkId == null) {
      sql = "select top 5000   fshardingid,fpkid,fbizid,flocaleid,fdata,ffield,fencrypt,fversion,ffieldtype  from " + this.pyTableName + " where ffield = '" + getFieldName() + "_tag' order by fpkid desc";
    } else {
      sql = "select top 5000  fshardingid,fpkid,fbizid,flocaleid,fdata,ffield,fencrypt,fversion,ffieldtype from " + this.pyTableName + " where ffield = '" + getFieldName() + "_tag' " + "and fpkid<'" + fpkId + "' order by fpkid desc";
    }
    try
    {
      DataSet ds = DB.queryDataSet("BaseTask.batchQueryPrivacyData", 
        DBRoute.of(getDbRouter()), sql);Throwable error = null;try { List<PrivacyDataModel> result = new ArrayList<>();
        if (ds != null) {
          Row row = null;PrivacyDataModel dataModel = null;Object shardingValue = null;
          
          while (ds.hasNext()) {
            row = ds.next();
            
            dataModel = new PrivacyDataModel();
            dataModel.setTableName(this.tableName);
            dataModel.setFieldName(this.fieldName + "_tag");

            // Expects ffield to equal <field>_tag exactly and fails the whole batch otherwise.
            if (!row.getString("ffield").equals(this.fieldName + "_tag")) {
              throw new Exception("system is error,must repair!!!!");
            }
            
            dataModel.setEncryptValue(row.getString("fdata"));
            dataModel.setBizId(row.get("fbizid"));
            dataModel.setId(row.getString("fpkid"));
            
            dataModel.setVersion(row.getInteger("fversion"));
            dataModel.setEncrypt(row.getString("fencrypt"));
            shardingValue = null;
            try {
              String shardingIdText = row.getString("fshardingid");
              if (!StringUtils.isEmpty(shardingIdText)) {
                shardingValue = Long.valueOf(row.getString("fshardingid"));
              }
            }
            catch (Exception e1) {
              shardingValue = row.getString("fshardingid");
            }
            
            dataModel.setShardingId(shardingValue);
            dataModel.setFieldType(row.getInteger("ffieldtype"));
            
            result.add(dataModel);
          }
        }

        return result;
      }
      catch (Throwable e)
      {
        error = e;throw e;
      }
      finally
      {
        if (ds != null) { if (error != null) try { ds.close(); } catch (Throwable e) { error.addSuppressed(e); } else { ds.close();
          }
        }
      }
    } catch (Exception e) { logger.error(e); throw e;
    }
  }
  
  /**
   * Maps a bizId to the java.sql.Types code bound for fbizid: Long gives BIGINT, String gives
   * VARCHAR and Double gives DECIMAL. Anything else, including null or an Integer, is treated as
   * BIGINT.
   */
  public int getPkTypes(Object bizId)
  {
    if ((bizId instanceof Long))
      return Types.BIGINT;
    if ((bizId instanceof String)) {
      return Types.VARCHAR;
    }
    if ((bizId instanceof Double)) {
      return Types.DECIMAL;
    }
    return Types.BIGINT;
  }

  /**
   * Inserts this task as one row. The 27 parameters must stay in the column-list order. fupgrade
   * is always -1 whatever the upgrade field holds, and the three dates are bound with type 91
   * (DATE). Then clears the "ISTDATAMIGRATING" cache entry.
   */
  public void save()
  {
    String sql = "INSERT INTO t_privacy_task(  fid, ftask_type, ftable_name, fpytable_name, fstart_date, fend_date, fcreate_date, ferrorlogs, fversion, fupgrade,  ftask_status, ffield_name,forderby,fpkname,ffield_type,fdbrouter,fentity_number,fislocale,foldencrypt_type,fpktype,fiscommonlang,fschemeId,ftasknumber,fentityname,ffieldident,ffielddesc,fcreater)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
    
    SqlParameter[] sqlParas = new SqlParameter[27];
    sqlParas[0] = new SqlParameter(":fid", Types.BIGINT, this.taskId);
    sqlParas[1] = new SqlParameter(":ftask_type", Types.INTEGER, this.taskType);
    sqlParas[2] = new SqlParameter(":ftable_name", Types.VARCHAR, this.tableName);
    sqlParas[3] = new SqlParameter(":fpytable_name", Types.VARCHAR, this.pyTableName);
    sqlParas[4] = new SqlParameter(":fstart_date", Types.DATE, this.startDate);
    sqlParas[5] = new SqlParameter(":fend_date", Types.DATE, this.endDate);
    sqlParas[6] = new SqlParameter(":fcreate_date", Types.DATE, this.createDate);
    sqlParas[7] = new SqlParameter(":ferrorlogs", Types.VARCHAR, this.errorlogs);
    sqlParas[8] = new SqlParameter(":fversion", Types.INTEGER, this.version);
    sqlParas[9] = new SqlParameter(":fupgrade", Types.VARCHAR, Integer.valueOf(-1));
    sqlParas[10] = new SqlParameter(":ftask_status", Types.INTEGER, this.taskStatus);
    sqlParas[11] = new SqlParameter(":ffield_name", Types.VARCHAR, this.fieldName);
    sqlParas[12] = new SqlParameter(":forderby", Types.VARCHAR, this.orderBy);
    sqlParas[13] = new SqlParameter(":fpkname", Types.VARCHAR, this.pkName);
    sqlParas[14] = new SqlParameter(":ffield_type", Types.INTEGER, this.fieldType);
    sqlParas[15] = new SqlParameter(":fdbrouter", Types.VARCHAR, this.dbRouter);
    sqlParas[16] = new SqlParameter(":fentity_number", Types.VARCHAR, this.entityNumber);
    sqlParas[17] = new SqlParameter(":fislocale", Types.VARCHAR, this.isLocale);
    sqlParas[18] = new SqlParameter(":foldencrypt_type", Types.VARCHAR, this.oldEncryptType);
    sqlParas[19] = new SqlParameter(":fpktype", Types.INTEGER, this.pkType);
    sqlParas[20] = new SqlParameter(":fiscommonlang", Types.VARCHAR, this.isCommonLang);
    sqlParas[21] = new SqlParameter(":fschemeId", Types.BIGINT, this.schemeId);
    sqlParas[22] = new SqlParameter(":ftasknumber", Types.VARCHAR, this.taskNumber);
    sqlParas[23] = new SqlParameter(":fentityname", Types.VARCHAR, getEntityName());
    sqlParas[24] = new SqlParameter(":ffieldident", Types.VARCHAR, getFieldIdent());
    sqlParas[25] = new SqlParameter(":ffielddesc", Types.VARCHAR, getFieldDesc());
    sqlParas[26] = new SqlParameter(":fcreater", Types.VARCHAR, getCreater());
    
    DB.execute(DBRoute.of("sys"), sql, sqlParas);
    
    PrivacyDataCenterManager.getEncryptService().clearCache(PrivacyEncryptService.CACHE_TYPE_ISDATAMIGRATING);
  }
  
  /**
   * Removes the task row by taskId. It leaves t_privacy_task_l rows and the cache untouched.
   */
  public void delete()
  {
    String sql = "DELETE FROM  t_privacy_task  WHERE fid = ?;";
    SqlParameter[] sqlParas = new SqlParameter[1];
    sqlParas[0] = new SqlParameter(":fid", Types.BIGINT, this.taskId);

    DB.execute(DBRoute.of("sys"), sql, sqlParas);
  }
  
  public String getTableName() {
    return this.tableName;
  }
  
  public void setTableName(String tableName) {
    this.tableName = tableName;
  }
  
  public String getFieldName() {
    return this.fieldName;
  }
  
  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }
  
  public Date getLastUpdateDate() {
    return this.lastUpdateDate;
  }
  
  public void setLastUpdateDate(Date lastUpdateDate) {
    this.lastUpdateDate = lastUpdateDate;
  }
  
  public String getErrorInfo() {
    return this.errorInfo;
  }
  
  public void setErrorInfo(String errorInfo) {
    this.errorInfo = errorInfo;
  }
  
  /**
   * Unboxes taskType, so calling this before any type is set throws NullPointerException.
   */
  public int getTaskType() {
    return this.taskType.intValue();
  }
  
  /**
   * The int overload always stores a value; the Integer overload below may store null.
   */
  public void setTaskType(int taskType) {
    this.taskType = Integer.valueOf(taskType);
  }
  
  public void setTaskStatus(Integer taskStatus) {
    this.taskStatus = taskStatus;
  }
  
  public Integer getTaskStatus() {
    return this.taskStatus;
  }
  
  public void setTaskType(Integer taskType) {
    this.taskType = taskType;
  }
  
  public Date getStartDate() {
    return this.startDate;
  }
  
  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }
  
  public Date getEndDate() {
    return this.endDate;
  }
  
  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }
  
  public Date getCreateDate() {
    return this.createDate;
  }
  
  public void setCreateDate(Date createDate) {
    this.createDate = createDate;
  }
  
  public Integer getVersion() {
    return this.version;
  }
  
  public void setVersion(Integer version) {
    this.version = version;
  }
  
  public Integer getUpgrade() {
    return this.upgrade;
  }
  
  public void setUpgrade(Integer upgrade) {
    this.upgrade = upgrade;
  }
  
  public String getCreateBy() {
    return this.createBy;
  }
  
  public void setCreateBy(String createBy) {
    this.createBy = createBy;
  }
  
  public String getErrorlogs() {
    return this.errorlogs;
  }
  
  public void setErrorlogs(String errorlogs) {
    this.errorlogs = errorlogs;
  }
  
  /**
   * Subclass entry point that performs the job.
   */
  public abstract void execute() throws Exception;
  
  /**
   * Prepares the task and must precede any query or encode call. The privacy table is created
   * first so that ModifyShardingIdField can inspect its columns. genShardingModels then fills
   * shardingId, shardingModels and the master table and key used by the SQL builders and sharded
   * inserts. The method ends by clearing the whole encryption cache.
   */
  public void check() throws Exception {
    PrivacyTableModel model = new PrivacyTableModel();
    model.setTableName(getTableName());
    
    // entityNumber is resolved to a form id, and that form's runtime entity metadata supplies the
    // root primary-key type for the privacy table.
    String entityId = MetadataDao.getIdByNumber(this.entityNumber, MetaCategory.Form);
    EntityMetadata entityMeta = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);

    model.setPkType(entityMeta.getRootEntity().getPkType());
    
    // Builds a new DBRoute from dbRouter, while the next step uses DBRoute.of with the same key.
    PrivacyTableBuilderService.createPrivacyDataTable(new DBRoute(this.dbRouter), model);
    
    // isMust becomes true when the business column is NOT NULL.
    setMust(isMustRecordField(DBRoute.of(getDbRouter()), getTableName(), getFieldName()));

    ModifyShardingIdField();
    
    genShardingModels();

    PrivacyDataCenterManager.getEncryptService().clearCache();
  }
  
  /**
   * Matches column names case-insensitively; a null or empty column list counts as absent.
   */
  private boolean isExistField(String tableName, String fieldName) {
    List<String> fields = DB.getColumnNames(new DBRoute(this.dbRouter), tableName);
    if ((fields != null) && (!fields.isEmpty())) {
      for (String field : fields) {
        if (field.equalsIgnoreCase(fieldName)) {
          return true;
        }
      }
      
      return false;
    }
    
    return false;
  }
  
  /**
   * Adds fshardingid VARCHAR(300) to the privacy table when it is missing. The Java check skips
   * the statement when the column is found, and the SQL repeats the test against KSQL_USERCOLUMNS
   * so that the ALTER runs only when that catalog also lacks the column.
   */
  private void ModifyShardingIdField()
  {
    String privacyTableName = PrivacyTableBuilderService.buildPrivacyTableName(getTableName());
    if (!isExistField(privacyTableName, "FSHARDINGID")) {
      String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '" + privacyTableName + "' AND KSQL_COL_NAME ='fshardingid') \n" + "ALTER TABLE " + privacyTableName + " ADD fshardingid VARCHAR(300)";
      DB.execute(new DBRoute(this.dbRouter), sql);
    }
  }

  /**
   * Always returns "fmodifytime"; both arguments are ignored.
   */
  private String queryTimestampField(String tableName, String fieldName) {
    return "fmodifytime";
  }
  
  /**
   * Looks up the field by fieldIdent in the cached main entity type and returns the type that owns
   * it, which may be the main entity, an entry or a sub-entry.
   */
  private IDataEntityType getDataEntityTypeInner() {
    MainEntityType type = EntityMetadataCache.getDataEntityType(this.entityNumber);
    IDataEntityProperty property = type.findProperty(this.fieldIdent);
    return property.getParent();
  }
  
  /**
   * Derives the sharding settings from where the field lives. The master table and key always
   * point at the main entity, because the sharding id is that entity's primary key.
   */
  private void genShardingModels()
  {
    IDataEntityType type = getDataEntityTypeInner();
    // Sub-entry case: table a holds sub-entry rows, so the parent entry table is joined as
    // privacy_detail on the entry pk to reach the main entity pk. Example with main pk alias fid:
    // shardingId becomes "privacy_detail.fid as fshardingid,".
    if ((type instanceof SubEntryType)) {
      ShardingModel entryModel = new ShardingModel();
      entryModel.setLeftTable(type.getParent().getAlias());
      entryModel.setLeftAlias("privacy_detail");
      entryModel.setLeftId(type.getParent().getPrimaryKey().getAlias());
      entryModel.setRightAlias("a");
      entryModel.setRightId(type.getParent().getPrimaryKey().getAlias());
      this.shardingModels.add(entryModel);
      this.shardingMasterKey = type.getParent().getParent().getPrimaryKey().getAlias();
      this.shardingMasterTable = type.getParent().getParent().getAlias();
      this.shardingId = ("privacy_detail." + type.getParent().getParent().getPrimaryKey().getAlias() + " as fshardingid,");
    } else if ((type instanceof EntryType)) {
      this.shardingMasterKey = type.getParent().getPrimaryKey().getAlias();
      this.shardingMasterTable = type.getParent().getAlias();
      this.shardingId = ("a." + type.getParent().getPrimaryKey().getAlias() + " as fshardingid,");
    } else if ((type instanceof MainEntityType)) {
      this.shardingMasterKey = type.getPrimaryKey().getAlias();
      this.shardingMasterTable = type.getAlias();
      this.shardingId = ("a." + type.getPrimaryKey().getAlias() + " as fshardingid,");
    }
  }
  
  /**
   * True when DB.columnIsNullable reports the column as not nullable.
   */
  public boolean isMustRecordField(DBRoute router, String tableName, String fieldName) {
    return !DB.columnIsNullable(router, tableName, fieldName);
    
  }

  /**
   * Batch-inserts task rows and their multilingual rows in one transaction. Each array in
   * sqlParams holds SqlParameter objects in the 24-column order of the statement, with index 20
   * for fentityname and 22 for ffielddesc. Null or empty input does nothing.
   */
  public static void batchSave(List<Object[]> sqlParams)
  {
    if (CollectionUtils.isEmpty(sqlParams)) {
      return;
    }
    
    String sql = "INSERT INTO t_privacy_task(  fid, ftask_type, ftable_name, fpytable_name, fcreate_date, fversion, fupgrade,  ftask_status, ffield_name,forderby,fpkname,ffield_type,fdbrouter,fentity_number,fislocale,foldencrypt_type,fpktype,fiscommonlang,fschemeId,ftasknumber,fentityname,ffieldident,ffielddesc,fcreater)  VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

    // multilingual rows for t_privacy_task_l, keyed by locale id + task id
    Map<String, Object[]> mulParams = new LinkedHashMap<>(8);
    
    for (Object[] sqlParam : sqlParams)
    {
      // fid is the element at index 0 exactly as given, and its string form becomes part of the
      // locale key.
      Object fid = sqlParam[0];
      // A localized entity name is replaced in place by its toString() form for the main row,
      // which changes the caller's parameter. Each locale's text then goes into a row for
      // t_privacy_task_l.
      if ((((SqlParameter)sqlParam[20]).getValue() instanceof ILocaleString))
      {
        ILocaleString fentityname = (ILocaleString)((SqlParameter)sqlParam[20]).getValue();
        
        ((SqlParameter)sqlParam[20]).setValue(fentityname.toString());
        for (Map.Entry<String, String> entry : fentityname.entrySet()) {
          String localeId = entry.getKey();
          String value = entry.getValue();
          // Keying on locale plus fid lets the name and description loops fill the same row, with
          // slot 3 for the name and slot 4 for the description. Example: a name in zh_CN and en_US
          // plus a description only in zh_CN gives two rows, and the en_US row has a null
          // description.
          String fid_l = localeId + fid;
          Object[] params = mulParams.get(fid_l);
          if (params == null)
          {
            params = new Object[5];
            // Each new multilingual row gets its own generated string id for t_privacy_task_l.
            params[0] = DB.genStringId("t_privacy_task_l");
            params[1] = fid;
            params[2] = localeId;
            mulParams.put(fid_l, params);
          }
          params[3] = value;
        }
      }
      // Same handling for ffielddesc, writing into slot 4 of the shared locale row.
      if ((((SqlParameter)sqlParam[22]).getValue() instanceof ILocaleString))
      {
        ILocaleString ffielddesc = (ILocaleString)((SqlParameter)sqlParam[22]).getValue();
        
        ((SqlParameter)sqlParam[22]).setValue(ffielddesc.toString());
        for (Map.Entry<String, String> entry : ffielddesc.entrySet()) {
          String localeId = entry.getKey();
          String value = entry.getValue();
          String fid_l = localeId + fid;
          Object[] params = mulParams.get(fid_l);
          if (params == null)
          {
            params = new Object[5];
            params[0] = DB.genStringId("t_privacy_task_l");
            params[1] = fid;
            params[2] = localeId;
            mulParams.put(fid_l, params);
          }
          params[4] = value;
        }
      }
    }
    // Both batches run inside one TX.required scope, so they commit or roll back together.
    TXHandle txHandle = TX.required();Throwable error = null;
    try {
      // Main rows are inserted first; the multilingual batch runs only when at least one localized
      // value was found.
      try { DB.executeBatch(DBRoute.of("sys"), sql, sqlParams);
        if (!mulParams.isEmpty()) {
          // Column order matches the slots filled above: generated id, fid, locale, name,
          // description.
          String mulSql = "insert into t_privacy_task_l (fpkid,fid,flocaleid,fentityname,ffielddesc) values (?,?,?,?,?) ";
          DB.executeBatch(DBRoute.of("sys"), mulSql, new ArrayList<>(mulParams.values()));
        }
      } catch (Exception e1)
      {
        // A failure in either batch marks the transaction for rollback before rethrowing. The
        // handle is closed in finally, and a close failure is attached to the original error as
        // suppressed.
        txHandle.markRollback();
        throw e1;
      }
    } catch (Throwable e) {
      error = e;
      throw e;
    } finally {
      if (txHandle != null) if (error != null) try { txHandle.close(); } catch (Throwable e) { error.addSuppressed(e); } else { txHandle.close(); }
    }
  }
}
