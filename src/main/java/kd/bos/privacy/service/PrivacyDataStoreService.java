/*
 * Mirrors entity saves and deletes into per-table privacy tables so that columns configured for
 * encryption are stored apart from the business rows. A save starts in one of the public
 * savePrivacyData overloads, splits the schema into its grouped tables (or the parent table for
 * multi-language rows), then into sharding-index buckets when the master table is sharded, and
 * finally turns deleted, inserted and updated rows into PrivacyDataModel lists that are encoded
 * and written through PrivacyDBUtils. deletePrivacyData removes privacy rows for whole root
 * objects by building one DELETE per table and group. All lookups of encrypted fields go through
 * one shared PrivacyEncryptService.
 */
package kd.bos.privacy.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.privacy.IPrivacyDataStoreService;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.db.privacy.model.MappingModel;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.SyncColumnValuePair;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.privacy.utils.HashTool;
import kd.bos.privacy.utils.PrivacyDBUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class PrivacyDataStoreService implements IPrivacyDataStoreService {

	private static final Log log = LogFactory.getLog(PrivacyDataStoreService.class);

	/**
	 * Shared by every instance and by the static helper below, so field configuration lookups and
	 * encoding all use one service object.
	 */
	private static PrivacyEncryptService privacyService = new PrivacyEncryptService();

	public PrivacyDataStoreService() {

	}

	/**
	 * Recreates the shared service only if the static field was cleared, so callers never get null
	 * here.
	 */
	private static PrivacyEncryptService getSingletonService() {
		if (privacyService == null) {
			privacyService = new PrivacyEncryptService();
			return privacyService;
		}
		return privacyService;
	}

	/**
	 * Input that is not an ISaveDataTable is silently ignored; any failure is logged, a
	 * KDException is rethrown unchanged and any other exception is wrapped in a KDException with
	 * PrivacyDataConstant.WARNCODE.
	 */
	@Override
	public void savePrivacyData(DBRoute dbRoute, Object table, List<Object> shardingIds,
			Map<String, Object> initValues) {
		if (!(table instanceof ISaveDataTable)) {
			return;
		}
		try {
			_savePrivacyData(dbRoute, (ISaveDataTable) table, shardingIds, initValues, null, null);
		} catch (Exception e) {
			log.warn("privacydatacenter error", e);
			if (e instanceof KDException) {
				throw (KDException) e;
			}
			throw new KDException(PrivacyDataConstant.WARNCODE, e.getMessage(), e);
		}
	}

	/**
	 * Same guard and exception wrapping as the public overload, but passes the master table and
	 * sharding field so the save can be split by sharding index.
	 */
	private void savePrivacyData4Sharding(DBRoute dbRoute, Object table, List<Object> shardingIds,
			Map<String, Object> initValues, String shardingTableName, String shardingFieldName) {
		if (!(table instanceof ISaveDataTable)) {
			return;
		}
		try {
			_savePrivacyData(dbRoute, (ISaveDataTable) table, shardingIds, initValues, shardingTableName,
					shardingFieldName);
		} catch (Exception e) {
			log.warn("privacydatacenter error", e);
			if (e instanceof KDException) {
				throw (KDException) e;
			}
			throw new KDException(PrivacyDataConstant.WARNCODE, e.getMessage(), e);
		}
	}

	/**
	 * Works on the privacy table derived from the given table name, does nothing if that table
	 * does not exist, and adds a VARCHAR(300) fshardingid column only when it is missing; the SQL
	 * repeats the existence check through KSQL_USERCOLUMNS.
	 */
	private void ModifyShardingIdField(DBRoute dbRoute, String tableName) {
		String privacyTableName = PrivacyTableBuilderService.buildPrivacyTableName(tableName);
		if (!DB.exitsTable(dbRoute, privacyTableName)) {
			return;
		}
		if (!isExistField(dbRoute, privacyTableName, "FSHARDINGID")) {
			String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '" + privacyTableName
					+ "' AND KSQL_COL_NAME ='fshardingid') \n" + "ALTER TABLE " + privacyTableName
					+ " ADD fshardingid VARCHAR(300)";
			DB.execute(dbRoute, sql);
		}
	}

	/**
	 * Column names are compared case-insensitively, and a null or empty column list counts as not
	 * found.
	 */
	private boolean isExistField(DBRoute dbRoute, String tableName, String fieldName) {
		List<String> fields = DB.getColumnNames(dbRoute, tableName);
		if (fields == null || fields.isEmpty()) {
			return false;
		}
		for (String field : fields) {
			if (field.equalsIgnoreCase(fieldName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before saving, makes sure every grouped privacy table and the main privacy table carry the
	 * fshardingid column, but only when the master table is sharded.
	 */
	@Override
	public void savePrivacyData(DBRoute dbRoute, Object table, String shardingTableName, String shardingFieldName,
			List<Object> shardingIds, Map<String, Object> initValues) {
		if (table instanceof ISaveDataTable) {
			String tableName = ((ISaveDataTable) table).getSchema().getName();
			for (Tuple<String, DbMetadataColumn[]> tuple : ((ISaveDataTable) table).getSchema()
					.getColumnsByTableGroup()) {
				if (!StringUtils.isEmpty(tuple.item1) && DB.isSharded(shardingTableName)) {
					// 如果有分组，并且主表是分库分表的，为分组表对应的脱敏表补充分片字段
					ModifyShardingIdField(dbRoute, tableName + "_" + tuple.item1);
				}
			}

			if (DB.isSharded(shardingTableName)) {
				// 如果主表是分库分表的，为其脱敏表补充分片字段
				ModifyShardingIdField(dbRoute, tableName);
			}
		}
		savePrivacyData4Sharding(dbRoute, table, shardingIds, initValues, shardingTableName, shardingFieldName);
	}

	/**
	 * 新标准脱敏，保存隐私数据
	 * 
	 * @param shardingTableName
	 *            主表表名
	 * @param shardingFieldName
	 *            分片字段名
	 */
	private void _savePrivacyData(DBRoute dbRoute, ISaveDataTable table, List<Object> shardingIds,
			Map<String, Object> initValues, String shardingTableName, String shardingFieldName) throws Exception {
		// Multi-language rows are stored under the parent entity's table alias; all other rows are
		// saved once per table group.
		DbMetadataTable tableInfo = table.getSchema();
		IDataEntityType dataEntityType = tableInfo.getDataEntityTypeMap().getDataEntityType();
		boolean isMultilanguage = false;
		if (dataEntityType.getParent() != null) {
			isMultilanguage = ORMConfiguration.isMultiLangDataEntityType(dataEntityType);
		}
		if (isMultilanguage) {
			String tableName = (dataEntityType.getParent()).getAlias();
			savePrivacyData4shard(dbRoute, table, isMultilanguage, tableName, shardingIds, initValues,
					shardingTableName, shardingFieldName);
		} else {
			// 遍历多分表，获取分组表名，逐个保存
			String tableName = table.getSchema().getName();
			// A group with an empty name maps to the main table, otherwise the name is joined with
			// an underscore, e.g. table t_a with group 1 gives t_a_1.
			for (Tuple<String, DbMetadataColumn[]> tuple : table.getSchema().getColumnsByTableGroup()) {
				String groupTableName;
				// 有分组则使用分组表名，否则使用主表名
				if (StringUtils.isEmpty(tuple.item1)) {
					groupTableName = tableName;
				} else {
					groupTableName = tableName + '_' + tuple.item1;
				}
				savePrivacyData4shard(dbRoute, table, isMultilanguage, groupTableName, shardingIds, initValues, shardingTableName,
						shardingFieldName);
			}
		}
	}

	private void savePrivacyData4shard(DBRoute dbRoute, ISaveDataTable table, boolean isMultilanguage, String tableName,
			List<Object> shardingIds, Map<String, Object> initValues, String shardingTableName,
			String shardingFieldName) throws Exception {
		// Lower-casing keeps the encryption-field lookup case-insensitive; a table with no
		// encrypted fields is skipped entirely.
		tableName = tableName.toLowerCase(Locale.ENGLISH);
		Map<String, PrivacyEncryptModel> encryptFields = getSingletonService().getEncryptModelsByTable(tableName);
		if (encryptFields.isEmpty()) {
			return;
		}

		// The sharded path needs all three: master table name, sharding field name and a sharded
		// master table; otherwise the rows are saved once without a hint.
		if (StringUtils.isNotEmpty(shardingTableName) && StringUtils.isNotEmpty(shardingFieldName)
				&& DB.isSharded(shardingTableName)) {
			// Groups the ids by sharding index, with -1 for ids the lookup did not return, e.g.
			// ids 1,2,3 with indexes 0,0,1 give buckets {0:[1,2], 1:[3]}.
			Map<Object, Long> pkIndexMap = ShardingHinter.queryShardingIndex(dbRoute, shardingTableName, shardingIds);
			Map<Object, Set<Object>> indexPkListMap = new HashMap<>();

			int N = shardingIds.size();
			for (int i = 0; i < N; i++) {
				Object pk = shardingIds.get(i);
				long index = null != pkIndexMap.get(pk) ? pkIndexMap.get(pk) : -1;
				indexPkListMap.computeIfAbsent(index, k -> new HashSet<>()).add(pk);
			}

			for (Map.Entry<Object, Set<Object>> entry : indexPkListMap.entrySet()) {
				Set<Object> pks = entry.getValue();
				// Each bucket gets its own hint limiting the sharding field to that bucket's ids;
				// try-with-resources removes the hint after the save.
				try (ShardingHintContext ctx = ShardingHintContext.createAndSet(shardingTableName,
						new HintCondition(shardingFieldName, FilterType.in_range, Arrays.asList(pks.toArray())))) {
					_savePrivacyData(dbRoute, table, isMultilanguage, tableName, shardingIds, initValues, encryptFields);
				}
			}
		} else {
			_savePrivacyData(dbRoute, table, isMultilanguage, tableName, shardingIds, initValues, encryptFields);
		}
	}

	/**
	 * Deletes are applied before saves, and each save row is classified as insert or update; every
	 * model takes the first element of shardingIds as its sharding id, so that list must not be
	 * empty.
	 */
	private void _savePrivacyData(DBRoute dbRoute, ISaveDataTable table, boolean isMultilanguage, String tableName,
			List<Object> shardingIds, Map<String, Object> initValues, Map<String, PrivacyEncryptModel> encryptFields)
			throws Exception {
		// 处理删除
		if (table.getDeleteRows() != null && table.getDeleteRows().length > 0) {
			List<PrivacyDataModel> deleteList = new ArrayList<>(10);
			// For multi-language rows only deletes whose oid maps to a prepared PrivacyDataModel
			// in initValues are kept; other deletes build a model from the table name and the row
			// oid.
			if (isMultilanguage) {
				for (int i = 0; i < table.getDeleteRows().length; i++) {
					IDeleteMetaRow row = table.getDeleteRows()[i];
					if (initValues.get(row.getOid()) instanceof PrivacyDataModel) {
						PrivacyDataModel info = (PrivacyDataModel) initValues.get(row.getOid());
						info.setShardingId(shardingIds.get(0).toString());
						deleteList.add(info);
					}
				}
			} else {
				for (int i = 0; i < table.getDeleteRows().length; i++) {
					IDeleteMetaRow row = table.getDeleteRows()[i];
					PrivacyDataModel info = new PrivacyDataModel();
					info.setTableName(tableName);
					info.setBizId(row.getOid());
					info.setShardingId(shardingIds.get(0).toString());
					deleteList.add(info);
				}
			}

			PrivacyDBUtils.delete(dbRoute, tableName, deleteList, isMultilanguage);
		}
		// Rows with any operate type other than Insert or Update add nothing; both lists are
		// encoded before being written, and empty lists still reach PrivacyDBUtils.
		if (table.getSaveRows() != null) {
			List<PrivacyDataModel> insertList = new ArrayList<>(10);
			List<PrivacyDataModel> updateList = new ArrayList<>(10);
			for (int i = 0; i < table.getSaveRows().length; i++) {
				ISaveMetaRow saveRow = table.getSaveRows()[i];
				// 仅对新增和变更的实体进行处理
				if (saveRow.getOperate() == RowOperateType.Insert) {
					savePrivateDataForInsert(tableName, isMultilanguage, encryptFields, insertList, saveRow, shardingIds,
							initValues);
				} else if (saveRow.getOperate() == RowOperateType.Update) {
					savePrivateDataForUpdate(tableName, isMultilanguage, encryptFields, updateList, saveRow, shardingIds,
							initValues);
				}
			}
			getSingletonService().encode(insertList);
			getSingletonService().encode(updateList);
			PrivacyDBUtils.insert(dbRoute, tableName, insertList, isMultilanguage);
			PrivacyDBUtils.update(dbRoute, tableName, updateList, isMultilanguage);
		}
	}

	/**
	 * 按ISaveMetaRow的oid（多语时为parentOid）收集需更新的隐私数据
	 */
	private void savePrivateDataForUpdate(String tableName, boolean isMultilanguage,
			Map<String, PrivacyEncryptModel> encryptFields, List<PrivacyDataModel> updateList, ISaveMetaRow saveRow,
			List<Object> shardingIds, Map<String, Object> initValues) {
		// Collects one model per dirty column that has an encryption configuration; multi-language
		// rows use the parent oid as business id and take the locale from the row's data entity.
		List<IColumnValuePair> dirtyVals = saveRow.getDirtyValues();
		ListIterator<IColumnValuePair> it = dirtyVals.listIterator();
		IColumnValuePair OidPair = null;
		String localeId = null;
		if (isMultilanguage) {
			OidPair = saveRow.getParentOid();
			localeId = ((SyncColumnValuePair) saveRow.getOid()).getDataEntity().getString("localeId");
		} else {
			OidPair = saveRow.getOid();
		}
		while (it.hasNext()) {
			IColumnValuePair valuePair = it.next();
			DbMetadataColumn column = valuePair.getColumn();
			String columnName = valuePair.getColumn().getName().toLowerCase(Locale.ENGLISH);
			PrivacyEncryptModel encryptModel = encryptFields.get(columnName);
			if (encryptModel != null) {
				String locale = null;
				// A locale-string column on a single-language entity is stored under locale GLang;
				// everything else uses the row locale, which is null for single-language rows.
				if (isMultilanguage == Boolean.FALSE && ILocaleString.class.isAssignableFrom(column.getClrType())) {
					locale = "GLang";
				} else {
					locale = localeId;
				}
				Object val = null;
				// The lookup key is bizId$$column, plus $$locale for multi-language rows, e.g.
				// 1001$$fname$$zh_CN; a value prepared in initValues under that key wins over the
				// row's dirty value.
				String valKey = OidPair.getValue() + "$$" + columnName;

				// 多语对象按语言区分取值
				if (isMultilanguage) {
					valKey += "$$" + localeId;
				}

				if (initValues.containsKey(valKey)) {
					val = initValues.get(valKey);
				} else {
					val = valuePair.getValue();
				}
				// 明文脱库
				PrivacyDataModel info = new PrivacyDataModel();
				info.setBizId(OidPair.getValue());
				info.setFieldName(columnName);
				info.setValue(val);
				info.setLocaleId(locale); // 非多语对象的多语类型字段使用GLang
				info.setTableName(tableName);
				info.setShardingId(shardingIds.get(0).toString());
				// The configured field type must be a numeric string, otherwise parseInt throws
				// and the save fails through the wrapping in the callers.
				info.setFieldType(Integer.parseInt(encryptModel.getFieldType()));
				// A null value is hashed as the string "null", because String.valueOf turns null
				// into that text.
				info.setHash(HashTool.sha512(String.valueOf(val)));
				updateList.add(info);
			}
		}
	}

	/**
	 * Builds insert models the same way as the update collector, except that GLang columns also
	 * add the locale to the initValues key.
	 */
	private void savePrivateDataForInsert(String tableName, boolean isMultilanguage,
			Map<String, PrivacyEncryptModel> encryptFields, List<PrivacyDataModel> insertList, ISaveMetaRow saveRow,
			List<Object> shardingIds, Map<String, Object> initValues) {
		List<IColumnValuePair> dirtyVals = saveRow.getDirtyValues();
		ListIterator<IColumnValuePair> it = dirtyVals.listIterator();
		IColumnValuePair OidPair = null;
		String localeId = null;
		if (isMultilanguage) {
			OidPair = saveRow.getParentOid();
			// 获取语言类型
			localeId = ((SyncColumnValuePair) saveRow.getOid()).getDataEntity().getString("localeId");
		} else {
			OidPair = saveRow.getOid();
		}
		while (it.hasNext()) {
			IColumnValuePair valuePair = it.next();
			DbMetadataColumn column = valuePair.getColumn();
			String columnName = column.getName().toLowerCase(Locale.ENGLISH);
			PrivacyEncryptModel encryptModel = encryptFields.get(columnName);
			if (encryptModel != null) {
				Object val = null;
				String valKey = OidPair.getValue() + "$$" + columnName;

				// 多语
				String locale = null;
				// 单语 分录/单据体存多语
				if (isMultilanguage == Boolean.FALSE && ILocaleString.class.isAssignableFrom(column.getClrType())) {
					locale = "GLang";
				} else {
					locale = localeId;
				}
				// 单语 分录/单据体存多语
				if (isMultilanguage || "GLang".equals(locale)) {
					valKey += "$$" + locale;
				}

				if (initValues.containsKey(valKey)) {
					val = initValues.get(valKey);
				} else {
					val = valuePair.getValue();
				}
				// 明文脱库
				PrivacyDataModel info = new PrivacyDataModel();
				info.setBizId(OidPair.getValue());
				info.setFieldName(columnName);
				info.setValue(val);
				info.setShardingId(shardingIds.get(0).toString());
				info.setLocaleId(locale);
				info.setTableName(tableName);
				info.setFieldType(Integer.parseInt(encryptModel.getFieldType()));
				info.setHash(HashTool.sha512(String.valueOf(val)));
				insertList.add(info);
			}
		}
	}

	/**
	 * The hint column is the primary-key alias of the owning main entity: two parents up for a
	 * sub-entry, one up for an entry, the entity itself for a main entity, and empty for any other
	 * type.
	 */
	@Override
	public void deletePrivacyData(DBRoute dbRoute, Object type, Object[] rootOids) {
		// 分库分表表的情况
		if (!(type instanceof IDataEntityType)) {
			return;
		}
		String shardingMasterKey = "";
		if (type instanceof SubEntryType) {
			shardingMasterKey = ((SubEntryType) type).getParent().getParent().getPrimaryKey().getAlias();
		} else if (type instanceof EntryType) {
			shardingMasterKey = ((EntryType) type).getParent().getPrimaryKey().getAlias();
		} else if (type instanceof MainEntityType) {
			shardingMasterKey = ((MainEntityType) type).getPrimaryKey().getAlias();
		}
		IDataEntityType dt = (IDataEntityType) type;
		IDataManager dataManager = DataManagerUtils.getDataManager(dt);
		// Only data managers that expose table metadata can be handled; others are skipped without
		// deleting anything.
		if (!(dataManager instanceof DataManagerImplement)) {
			return;
		}
		
		DbMetadataTableCollection tables = ((DataManagerImplement) dataManager).getDatabase().getTables();
		DbMetadataTable rootTable = dataManager.getDataEntityTypeMap().getDbTable();
		// Root ids are converted using the root primary key's database type before they are used
		// as IN values.
		List<SqlParameter> pks = PrivacyDBUtils.getPKs(rootOids, rootTable.getPrimaryKey().getDbType());
		// The hint restricts every statement in the loop to the shards that hold the given root
		// ids.
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet(rootTable.getName(),
				new HintCondition(shardingMasterKey, FilterType.in_range, rootOids))) {
			for (DbMetadataTable currentTable : tables) {
				String tableName = currentTable.getName();
				// Every table group gets its own privacy table, named like on save, so each group
				// is deleted separately.
				for (Tuple<String, DbMetadataColumn[]> tuple : currentTable.getColumnsByTableGroup()) {
					String groupTableName;
					if (StringUtils.isEmpty(tuple.item1)) {
						groupTableName = tableName;
					} else {
						groupTableName = tableName + '_' + tuple.item1;
					}
					SqlBuilder deleteSql = getDeleteSql(rootTable, pks, currentTable, groupTableName);
					if (deleteSql != null) {
						DB.update(dbRoute, deleteSql);
					}
				}
			}
		}
	}

	/**
	 * Returns null when the table has no encrypted fields or sits three or more levels below the
	 * root, so the caller skips it.
	 */
	private SqlBuilder getDeleteSql(DbMetadataTable rootTable, List<SqlParameter> pks,
			DbMetadataTable currentTable, String currentTableName) {
		SqlBuilder deleteSqlBuilder = new SqlBuilder().append("DELETE FROM ");
		// The IN lists use the raw root id values taken from the typed parameters.
		List<Object> pkIdList = new ArrayList<>(pks.size());
		for (SqlParameter pk : pks) {
			pkIdList.add(pk.getValue());
		}
		// With no parent relation the table is the root itself, so privacy rows are matched on
		// fbizid directly.
		DbMetadataRelation parentRelation = currentTable.getParentRelation();
		if (parentRelation != null) {
			DbMetadataTable childTable = currentTable;
			String childTableName = currentTable.getName();
			// 两层
			if (parentRelation.getParentTable() != rootTable) {
				// 三层及以上略过
				if (parentRelation.getParentTable().getParentRelation().getParentTable() != rootTable) {
					return null;
				} else { // 两层转一层
					childTable = parentRelation.getParentTable();
					childTableName = childTable.getName();
					parentRelation = childTable.getParentRelation();
					Set<String> encryptFields = getSingletonService().getEncryptFields(currentTableName);
					if (encryptFields.isEmpty()) {
						return null;
					}
					deleteSqlBuilder.append(PrivacyTableBuilderService.buildPrivacyTableName(currentTableName))
							.append(String.format(" WHERE fbizid IN(SELECT %s FROM %s WHERE %s in (SELECT %s FROM %s WHERE",
									currentTable.getPrimaryKey().getName(), currentTable,
									currentTable.getParentRelation().getParentTable().getPrimaryKey().getName(),
									currentTable.getParentRelation().getParentTable().getPrimaryKey().getName(),
									childTableName))
							.appendIn(parentRelation.getChildColumn().getName(), pkIdList).append(")) ");
				}
			} else {
				// 1层
				Set<String> encryptFields = getSingletonService().getEncryptFields(currentTableName);
				if (encryptFields.isEmpty()) {
					return null;
				}
				deleteSqlBuilder.append(PrivacyTableBuilderService.buildPrivacyTableName(currentTableName))
						.append(String.format(" WHERE fbizid IN(SELECT %s FROM %s WHERE ",
								currentTable.getPrimaryKey().getName(), currentTableName))
						.appendIn(parentRelation.getParentTable().getPrimaryKey().getName(), pkIdList)
						.append(")");
			}
		} else {
			// 0层
			Set<String> encryptFields = getSingletonService().getEncryptFields(currentTableName);
			if (encryptFields.isEmpty()) {
				return null;
			}
			deleteSqlBuilder.append(PrivacyTableBuilderService.buildPrivacyTableName(currentTableName)).append(" WHERE ")
					.appendIn("fbizid", pkIdList);
		}
		return deleteSqlBuilder;
	}

	@Override
	public void insertMapping(String entityNumber, String tableName, String fieldName, String dataClassify,
			String dbRouterStr, String isLocale, String pkName, String orderBy, Integer fieldType) throws Exception {
	}

	@Override
	public void deleteMapping(String dbRouter, Map<String, MappingModel> delModels, String isLocale, String pkName)
			throws Exception {
	}

	@Override
	public void updatePrivacyMapping(String dbRouter, String oldClassify, MappingModel mm, String isLocale,
			String pkName, String orderBy, Integer fieldType) throws Exception {
	}

	@Override
	public Map<String, MappingModel> queryAllMappingModel(String tableName) {
		return null;
	}
}
