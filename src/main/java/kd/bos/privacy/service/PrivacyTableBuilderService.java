/*
 * Creates the companion tables that store privacy data beside a business table. Each table gets a
 * privacy twin named after it with a "_py" suffix. The twin is registered with the sharding
 * metadata service, and if the table is absent it is created with a primary key and indexes.
 * Creation runs in a new transaction under a distributed lock keyed by account and table name.
 * buildPrivacyTable walks a bill's entities and split tables and calls the same creation path for
 * each one.
 */
package kd.bos.privacy.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.privacy.model.PrivacyTableModel;
import kd.bos.xdb.mservice.ShardingMetadataService;

/**
 * 隐私数据加密存储表构建服务
 */
public class PrivacyTableBuilderService {
    /**
     * Also records skipped creations and swallowed creation errors.
     */
    private static final Log log = LogFactory.getLog(PrivacyTableBuilderService.class);

    /**
     * Length kept before "_py" is appended, so privacy table names never exceed 25 characters.
     */
    private static final int TABLE_NAME_MAX_LENGTH = 22;
    /**
     * The arguments are table, suffix, table, suffix, table and column list. This yields index
     * idx_<table>_<suffix>, and the IF NOT EXISTS guard makes a repeated call do nothing.
     */
    private static final String CREATE_TABLE_INDEX_SQL =
        "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'idx_%s_%s') CREATE INDEX idx_%s_%s ON %s (%s);";
    private static final String CREATE_TABLE_PK =
        " EXEC P_ALTERPK 'PK_%s', '%s', 'FPKID', '1';";
    /**
     * The arguments are the table name twice, then the FBIZID column type chosen from the entity's
     * primary key type.
     */
    private static final String CREATE_TABLE_SQL =
        "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') create table %s ("
            + "FPKID               varchar(18) not null " + ",FBIZID                 %s not null, " + "FLOCALEID           varchar(10), "
            + "FDATA  NCLOB, FHASH varchar(200) , FFIELD  varchar(30) not null, FVERSION int, " + "FCREATORID  bigint, FMODIFIERID bigint, " + "FMODIFYTIME DATETIME, "
            + "FCREATETIME DATETIME, FENCRYPT varchar(100) ," + "FSHARDINGID varchar(300) ,FFIELDTYPE int);";
    private static final String TABLE_IS_EXISTED_SQL = "SELECT * FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s' ";


    /**
     * 生成隐私表名：表名超过22位时取前14位加8位哈希，再追加_py
     * @param bdTableName 主表名
     * @return 隐私表名，主表名为空时返回空字符串
     */
    public static String buildPrivacyTableName(String bdTableName) {
        // 处理空字符串的情况
        if (StringUtils.isBlank(bdTableName)) {
            return "";
        }

        // 检查字符串长度并进行截取
        if (bdTableName.length() > TABLE_NAME_MAX_LENGTH) {
            // The first 14 characters are followed by 8 hex digits of the lower-cased name's hash,
            // so long names that share a prefix, such as a table and its split tables, keep
            // separate privacy tables. A 6-character "t_demo" takes the branch below and becomes
            // "t_demo_py".
            return bdTableName.substring(0, TABLE_NAME_MAX_LENGTH - 8)
                + String.format("%08x", bdTableName.toLowerCase(Locale.ENGLISH).hashCode()) + "_py";
        } else {
            return bdTableName + "_py";
        }
    }

    private static boolean tableIsExisted(DBRoute dbRoute, String tableName) {
        String sql = String.format(TABLE_IS_EXISTED_SQL, tableName);
        boolean isExisted = DB.query(dbRoute, sql, null, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                // True as soon as KSQL_USERTABLES returns any row for the name. The name is
                // formatted straight into the SQL text.
                return rs.next();
            }
        });
        return isExisted;
    }

    /**
     * 构建隐私实体表数据
     *
     * @param dbRoute 数据库连接标识
     * @param table 隐私表模型对象
     */
    public static void buildMainPrivacyTable(DBRoute dbRoute, PrivacyTableModel table) {
        // Creates only the twin of the given table. Split tables are handled by buildPrivacyTable.
        createPrivacyDataTable(dbRoute, table);
        // 不做拆分表
    }

    public static void createPrivacyDataTable(DBRoute dbRoute, PrivacyTableModel table) {
        // A blank name would build an empty privacy table name, so nothing is synced or created.
        if (StringUtils.isBlank(table.getTableName())) {
            log.info("主表不存在,加密表不允许创建:" + table.getTableName());
            return;
        }
        String privacyTableName = buildPrivacyTableName(table.getTableName());
        // The sync runs before the existence check, so the sharding config is synced even when the
        // privacy table already exists.
        ShardingMetadataService.getInstance().syncPrivacyXDBConfig(table.getTableName(), privacyTableName);
        // 判断表是否存在，不存在则创建
        if (tableIsExisted(dbRoute, privacyTableName)) {
            log.info("加密表已经存在:" + privacyTableName);
            return;
        }
        // Primary key type 0 gives FBIZID as VARCHAR(36) defaulting to a space. Any other type
        // gives BIGINT defaulting to 0.
        String create_table = String.format(CREATE_TABLE_SQL, privacyTableName, privacyTableName,
                ( table.getPkType() == 0 ? "VARCHAR(36) DEFAULT(' ') " : "BIGINT DEFAULT(0) " ));
        try (TXHandle h = TX.requiresNew()) {
            if (!DB.exitsTable(dbRoute, privacyTableName)) {
                // The lock key is the account id followed by the privacy table name, so only
                // concurrent creations of the same table in the same account wait on each other.
                String key = RequestContext.get().getAccountId() + privacyTableName;
                DLock lock = DLock
                    .create(key,
                            String.format(ResManager.loadKDString("创建隐私表%s", "PrivacyTableBuilderService_0", "bos-privacy-implement", new Object[0]),privacyTableName));
                lock.lock();
                try {
                    // 加锁后需再校验一次，避免重复建表
                    if (!DB.exitsTable(dbRoute, privacyTableName)) {
                        DB.execute(dbRoute, create_table);
                        log.info("加密表创建成功:" + privacyTableName);
                        // 创建主键id
                        buildPrivacyTablePk(dbRoute, privacyTableName);
                        // 创建索引
                        buildPrivacyTableIndx(dbRoute, privacyTableName, "fhash");
                        buildPrivacyTableIndx(dbRoute, privacyTableName, "ffield");
                        buildPrivacyTableIndx(dbRoute, privacyTableName, "fbizid");
                        buildPrivacyTableIndx(dbRoute, privacyTableName, "fencrypt");
                        buildPrivacyTableIndx(dbRoute, privacyTableName, "flocaleid");
                        // Covers lookups by business id and field together, building
                        // idx_<table>_fbizid_ffield.
                        buildPrivacyTableCompositeIndx(dbRoute, privacyTableName,new String[]{"fbizid", "ffield"});
                    }
                } catch (Throwable e) {
                    // Any failure from creating the table or its key or indexes marks the
                    // transaction for rollback, is logged and is rethrown to the caller.
                    h.markRollback();
                    if (log.isErrorEnabled()) {
                        log.error("privacy create table error:", e);
                    }
                    throw e;
                } finally {
                    // Released in finally so a failed creation does not block other nodes waiting
                    // on this key.
                    lock.unlock();
                }
            }
        }
    }

    // 创建主键
    public static void buildPrivacyTablePk(DBRoute dbRoute,String privacyTableName) {
        // Both names are upper-cased. For "t_demo_py" this runs P_ALTERPK with 'PK_T_DEMO_PY' and
        // 'T_DEMO_PY' on column FPKID.
        String createPkSql = String.format(CREATE_TABLE_PK,privacyTableName.toUpperCase(),privacyTableName.toUpperCase());
        DB.execute(dbRoute, createPkSql);
        log.info("加密表主键创建成功:" + privacyTableName+" fieldName:id");
    }

    /**
     * 创建组合索引
     *
     * @param fieldNames 字段集合
     */
    public static void buildPrivacyTableCompositeIndx(DBRoute dbRoute,String privacyTableName,String[] fieldNames) {
        StringBuilder indexName = new StringBuilder();
        StringBuilder fieldName = new StringBuilder();
        // Each name is appended with a trailing separator that is trimmed below.
        // {"fbizid","ffield"} gives index suffix "fbizid_ffield" and column list "fbizid,ffield".
        // An empty array leaves both empty.
        for(String str : fieldNames){
            indexName.append(str).append("_");
            fieldName.append(str).append(",");
        }
        if(indexName.toString().endsWith("_")){
            indexName = new StringBuilder(indexName.substring(0, indexName.length()-1));
        }
        if(fieldName.toString().endsWith(",")){
            fieldName = new StringBuilder(fieldName.substring(0, fieldName.length()-1));
        }

        String create_table_index =
            String.format(CREATE_TABLE_INDEX_SQL, privacyTableName, indexName, privacyTableName, indexName,
                privacyTableName, fieldName);
        DB.execute(dbRoute, create_table_index);
        log.info("加密表组合索引创建成功:{} fieldName:{}" , privacyTableName, fieldName.toString());
    }

    public static void buildPrivacyTableIndx(DBRoute dbRoute,String privacyTableName,String fieldName) {
        // For ("t_demo_py", "fhash") this creates idx_t_demo_py_fhash on t_demo_py (fhash).
        String create_table_index =
                String.format(CREATE_TABLE_INDEX_SQL, privacyTableName, fieldName, privacyTableName, fieldName,
                        privacyTableName, fieldName);
        DB.execute(dbRoute, create_table_index);
        log.info("加密表创建索引成功:{} fieldName:{}" , privacyTableName, fieldName);
    }

    public static boolean buildPrivacyTable(EntityMetadata entityMetadata) {

        // Returns false for null metadata or a root entity that is not a BillEntity. Otherwise it
        // returns true, unless a creation failure is thrown first.
        if (entityMetadata == null) {
            return false;
        }
        if (!(entityMetadata.getRootEntity() instanceof BillEntity)) {
            return false;
        }
        PrivacyTableModel model = null;
        String splitTbName = "";
        for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
            // One model is reused for the entity and its split tables, and its name and key type
            // are overwritten before each creation call. Every table takes the root entity's
            // primary key type.
            model = new PrivacyTableModel();
            model.setTableName(entity.getTableName());
            model.setPkType(entityMetadata.getRootEntity().getPkType());
            // 为实体表创建加密表
            createPrivacyDataTable(new DBRoute(entityMetadata.getDBRouteKey()), model);

            List<SplitTable> splitTables = entity.getSplitTables();
            if (splitTables == null || splitTables.size() <= 0) {
                continue;
            }
            // 为实体的拆分表创建加密表
            for (SplitTable table : splitTables) {
                // For entity table "t_demo" and suffix "a" the split table is "t_demo_a", whose
                // privacy twin is "t_demo_a_py".
                splitTbName = entity.getTableName() + "_" + table.getSuffix();
                model.setTableName(splitTbName);
                model.setPkType(entityMetadata.getRootEntity().getPkType());
                createPrivacyDataTable(new DBRoute(entityMetadata.getDBRouteKey()), model);
                // Logged after every call, including calls that returned early because the table
                // existed.
                log.info("拆分表创建成功:" + splitTbName);
            }
        }
        return true;
    }

}
