/*
 * Checks the privacy-table builder and the privacy data store that the ORM calls on save and
 * delete, by reading the resulting _py tables directly with SQL on the sys route. A one-time setup
 * opens a request context, switches on the tenant's encryption center, inserts encrypt schemes for
 * five table and column pairs, and builds a card entity with a nested entry and sub-entry. It then
 * collects the ORM tables of that entity by name and builds the card's privacy tables. Each test
 * drives savePrivacyData or deletePrivacyData through the row-building helpers below. It decodes
 * the stored rows through the encryption service and compares fhash with a local SHA-512. The
 * tests share the static card and tables and use their own business ids, such as 7101 or 7301, so
 * their rows stay apart.
 */
package kd.bos.privacy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.IPrivacyDataStoreService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.datamanager.ColumnValuePair;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.DeleteMetaRow;
import kd.bos.orm.datamanager.SaveDataTable;
import kd.bos.orm.datamanager.SaveMetaRow;
import kd.bos.orm.datamanager.SyncColumnValuePair;
import kd.bos.privacy.model.PrivacyTableModel;
import kd.bos.service.ServiceFactory;

/**
 * Privacy tables, and the encrypted copies the host ORM keeps through PrivacyDataStoreService when
 * it saves and deletes entities.
 */
class PrivacyTableAndStoreTest {

	/**
	 * The system property set in setup is keyed by this tenant, so it must match the tenant of
	 * every request context created here.
	 */
	private static final String TENANT = "t7_tenant";
	/**
	 * Scheme inserts and every read-back query go through SYS, while savePrivacyData and
	 * deletePrivacyData are handed ROUTE.
	 */
	private static final DBRoute SYS = DBRoute.of("sys");
	private static final DBRoute ROUTE = DBRoute.of("t7_route");
	/**
	 * Each twin table is expected to carry exactly one index named "idx_" plus the table name plus
	 * "_" plus each of these six suffixes.
	 */
	private static final String[] INDEXES = { "fhash", "ffield", "fbizid", "fencrypt", "flocaleid", "fbizid_ffield" };

	/**
	 * Built once in setup and later passed to deletePrivacyData, which walks it for its entry and
	 * sub-entry tables.
	 */
	private static MainEntityType card;
	/**
	 * Maps each table name the ORM derives from card to its metadata, for example t7_card,
	 * t7_card_l, t7_card_entry and t7_card_sub.
	 */
	private static Map<String, DbMetadataTable> tables;

	@BeforeAll
	static void hostSetsUpTheCardEntity() {
		// Setup runs before any @BeforeEach, so it opens its own context before touching the
		// database.
		RequestContextCreator.createBatch(TENANT, "t7_account", "7");
		System.setProperty(TENANT + "_privacyencrycenter.enable", "true");
		// Each pair is a table and a column. The ident drops the leading "f", so "fidcard" becomes
		// "idcard". All five share the entity t7_card and the same type, algorithm, version and
		// status.
		String[][] schemes = { { "t7_card", "fidcard" }, { "t7_card", "fname" }, { "t7_card", "fnick" },
				{ "t7_card_entry", "fphone" }, { "t7_card_sub", "fremark" } };
		for (String[] s : schemes) {
			DB.execute(SYS, "INSERT INTO t_privacy_scheme_encrypt (fencrypt_entity_number, fencrypt_table_name,"
					+ " fencrypt_field_name, fencrypt_field_ident, fencrypt_field_type, fencrypt_algorithm, fversion,"
					+ " fencrypt_status) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { "t7_card", s[0], s[1], s[1].substring(1), "12", "7001", 1, "1" });
		}
		// Only famount has no scheme, so saving fidcard and famount together yields a single
		// privacy row, for fidcard.
		card = new MainEntityType("t7_card", "t7_card");
		card.setPrimaryKey(new DynamicProperty("id", "fid", Long.class));
		card.addProperty(new DynamicProperty("idcard", "fidcard", String.class));
		card.addProperty(new DynamicProperty("amount", "famount", BigDecimal.class));
		card.addProperty(new DynamicProperty("nick", "fnick", LocaleString.class));
		// A locale property gives the entity a t7_card_l table. The multi-language test saves its
		// rows.
		card.addProperty(new DynamicLocaleProperty("name", "fname"));
		EntryType entry = new EntryType("t7_card_entry", "t7_card_entry");
		entry.setPrimaryKey(new DynamicProperty("entryid", "fentryid", Long.class));
		entry.addProperty(new DynamicProperty("phone", "fphone", String.class));
		SubEntryType sub = new SubEntryType("t7_card_sub", "t7_card_sub");
		sub.setPrimaryKey(new DynamicProperty("subid", "fsubid", Long.class));
		sub.addProperty(new DynamicProperty("remark", "fremark", String.class));
		// The sub-entry sits inside the entry, which sits inside the card. This is the chain that
		// deletePrivacyData clears by root id.
		entry.addProperty(new DynamicCollectionProperty("subentry", sub));
		card.addProperty(new DynamicCollectionProperty("entry", entry));
		tables = new HashMap<>();
		// The data manager of card yields one DbMetadataTable per physical table, including the _l
		// table.
		for (DbMetadataTable t : ((DataManagerImplement) DataManagerUtils.getDataManager(card)).getDatabase().getTables()) {
			tables.put(t.getName(), t);
		}
		// The saves in later tests write into t7_card_py, t7_card_entry_py and t7_card_sub_py, so
		// this build has to succeed first.
		assertTrue(PrivacyTableBuilderService.buildPrivacyTable(new EntityMetadata("t7_route",
				new BillEntity("t7_card", 1), new Entity<>("t7_card_entry", 1), new Entity<>("t7_card_sub", 1))));
	}

	@BeforeEach
	void request() {
		// Gives each test a fresh context for the same tenant, account and user.
		RequestContextCreator.createBatch(TENANT, "t7_account", "7");
	}

	@Test
	void buildPrivacyTableCreatesKeyedIndexedTwinsOfBillEntryAndSplitTablesOnce() {
		BillEntity bill = new BillEntity("t7_bill", 1);
		bill.getSplitTables().add(new SplitTable("a"));
		Entity<?, ?> entry = new Entity<>("t7_bill_entry_with_long_name", 1);
		entry.getSplitTables().add(new SplitTable("a"));
		EntityMetadata meta = new EntityMetadata("t7_route", bill, entry);
		assertTrue(PrivacyTableBuilderService.buildPrivacyTable(meta));
		// long names keep 14 characters and take 8 hex digits of their hash, so they stay apart
		String[] twins = { "t7_bill_py", "t7_bill_a_py", "t7_bill_entry_004f93de_py", "t7_bill_entry_2aba2040_py" };
		for (String py : twins) {
			// fpkid is the sole primary-key column of each twin.
			assertEquals(List.of("fpkid"), strings("SELECT k.column_name FROM information_schema.table_constraints c"
					+ " JOIN information_schema.key_column_usage k ON k.constraint_name = c.constraint_name"
					+ " WHERE c.constraint_type = 'PRIMARY KEY' AND c.table_name = ?", py), py);
			// With a bigint key on the business side, fbizid is bigint. Compare the string-key
			// case in the next test.
			assertEquals("bigint", strings("SELECT data_type FROM information_schema.columns WHERE table_name = ?"
					+ " AND column_name = 'fbizid'", py).get(0));
			for (String idx : INDEXES) {
				assertEquals(1, strings("SELECT ksql_indname FROM ksql_indexes WHERE ksql_indname = ?",
						"idx_" + py + "_" + idx).size(), py + " " + idx);
			}
		}
		// A marker row that would be lost if the second build recreated the table.
		DB.execute(SYS, "INSERT INTO t7_bill_py (fpkid, fbizid, ffield) VALUES ('k1', 1, 'f')");
		// The second build still returns true, keeps k1 and adds no table, so building is
		// create-once.
		assertTrue(PrivacyTableBuilderService.buildPrivacyTable(meta));
		assertEquals(List.of("k1"), strings("SELECT fpkid FROM t7_bill_py WHERE ffield = ?", "f"));
		// The backslashes stop "_" from acting as a LIKE wildcard. The sorted names must be
		// exactly the four twins.
		assertEquals(List.of("t7_bill_a_py", "t7_bill_entry_004f93de_py", "t7_bill_entry_2aba2040_py", "t7_bill_py"),
				strings("SELECT ksql_tabname FROM ksql_usertables WHERE ksql_tabname LIKE ? ORDER BY 1", "t7\\_bill%"));
	}

	@Test
	void nonBillRootGivesFalseAndCreatePrivacyDataTableKeysStringIds() {
		// A root that is a plain Entity rather than a BillEntity makes the build return false and
		// creates no twin.
		assertFalse(PrivacyTableBuilderService.buildPrivacyTable(new EntityMetadata("t7_route", new Entity<>("t7_plain", 1))));
		assertFalse(DB.exitsTable(SYS, "t7_plain_py"));
		PrivacyTableModel model = new PrivacyTableModel();
		model.setTableName("t7_strkey");
		// pkType 0 gives fbizid the type character varying rather than bigint.
		model.setPkType(0);
		PrivacyTableBuilderService.createPrivacyDataTable(ROUTE, model);
		assertEquals("character varying", strings("SELECT data_type FROM information_schema.columns"
				+ " WHERE table_name = ? AND column_name = 'fbizid'", "t7_strkey_py").get(0));
		// The same six indexes are created as for bill twins.
		assertEquals(6, strings("SELECT ksql_indname FROM ksql_indexes WHERE ksql_indname LIKE ?", "idx\\_t7\\_strkey\\_py\\_%").size());
	}

	@Test
	void saveEncryptsInsertedRowsUpdatesChangedColumnsAndRemovesDeletedRows() throws Exception {
		DbMetadataTable t = tables.get("t7_card");
		// Only the fidcard scheme applies, so one row lands in t7_card_py under ffield fidcard.
		save(t, new ISaveMetaRow[] { row(RowOperateType.Insert, t, 7101L, "fidcard", "110101199003071234", "famount",
				new BigDecimal("5")) }, null, 7101L, Map.of());
		List<Map<String, Object>> rows = rows("t7_card_py", 7101L);
		assertEquals(1, rows.size());
		Map<String, Object> r = rows.get(0);
		assertEquals("fidcard", r.get("ffield"));
		// fdata holds cipher text. It decodes back to the plain value, and fhash is the SHA-512
		// hex of that plain value.
		assertNotEquals("110101199003071234", r.get("fdata"));
		assertEquals("110101199003071234", decode(r));
		assertEquals(sha512("110101199003071234"), r.get("fhash"));
		// ffieldtype comes from the scheme's field type "12". flocaleid stays null for a plain
		// string column.
		assertEquals(12, r.get("ffieldtype"));
		assertEquals(null, r.get("flocaleid"));

		// Both updates go in one call with root 7101. 7101's existing row is replaced in place,
		// leaving one row, and 7102, which had no row, gets a new one.
		save(t, new ISaveMetaRow[] { row(RowOperateType.Update, t, 7101L, "fidcard", "220202199003071234"),
				row(RowOperateType.Update, t, 7102L, "fidcard", "330303199003071234") }, null, 7101L, Map.of());
		rows = rows("t7_card_py", 7101L);
		assertEquals(1, rows.size());
		assertEquals("220202199003071234", decode(rows.get(0)));
		assertEquals(sha512("220202199003071234"), rows.get(0).get("fhash"));
		assertEquals("330303199003071234", decode(rows("t7_card_py", 7102L).get(0)));

		// Deleting row 7101 removes only that business id's privacy rows, so 7102 keeps its row.
		save(t, new ISaveMetaRow[0], new IDeleteMetaRow[] { new DeleteMetaRow(7101L) }, 7101L, Map.of());
		assertTrue(rows("t7_card_py", 7101L).isEmpty());
		assertEquals(1, rows("t7_card_py", 7102L).size());
	}

	@Test
	void preparedValueUnderBizIdAndColumnWinsOnInsertAndUpdate() throws Exception {
		DbMetadataTable t = tables.get("t7_card");
		save(t, new ISaveMetaRow[] { row(RowOperateType.Insert, t, 7201L, "fidcard", "row value") }, null, 7201L,
				Map.of("7201$$fidcard", "prepared insert"));
		assertEquals("prepared insert", decode(rows("t7_card_py", 7201L).get(0)));
		assertEquals(sha512("prepared insert"), rows("t7_card_py", 7201L).get(0).get("fhash"));
		save(t, new ISaveMetaRow[] { row(RowOperateType.Update, t, 7201L, "fidcard", "row value") }, null, 7201L,
				Map.of("7201$$fidcard", "prepared update"));
		assertEquals("prepared update", decode(rows("t7_card_py", 7201L).get(0)));
	}

	@Test
	void multiLanguageRowsGoToParentPrivacyTableByLocale() throws Exception {
		DbMetadataTable l = tables.get("t7_card_l");
		save(l, new ISaveMetaRow[] { localeRow(RowOperateType.Insert, l, "t7l1", 7301L, "zh_CN", "张三"),
				localeRow(RowOperateType.Insert, l, "t7l2", 7301L, "en_US", "Zhang") }, null, 7301L,
				Map.of("7301$$fname$$en_US", "Zhang San"));
		assertEquals(Map.of("zh_CN", "张三", "en_US", "Zhang San"), namesByLocale(7301L));
		// No separate twin exists for the _l table.
		assertFalse(DB.exitsTable(SYS, "t7_card_l_py"));

		// Updating the zh_CN row changes only that locale's value and leaves en_US as it was.
		save(l, new ISaveMetaRow[] { localeRow(RowOperateType.Update, l, "t7l1", 7301L, "zh_CN", "李四") }, null,
				7301L, Map.of());
		assertEquals(Map.of("zh_CN", "李四", "en_US", "Zhang San"), namesByLocale(7301L));
		PrivacyDataModel enRow = new PrivacyDataModel();
		enRow.setBizId(7301L);
		enRow.setLocaleId("en_US");
		// The delete row carries only the string pk "t7l2". The initValues entry under that pk
		// supplies the business id and the locale, and afterwards only the zh_CN row is left.
		save(l, null, new IDeleteMetaRow[] { new DeleteMetaRow("t7l2") }, 7301L, Map.of("t7l2", enRow));
		List<Map<String, Object>> rows = rows("t7_card_py", 7301L);
		assertEquals(1, rows.size());
		assertEquals("zh_CN", rows.get(0).get("flocaleid"));
		assertEquals("李四", decode(rows.get(0)));
	}

	/**
	 * Maps locale id to decoded value and asserts that every row of the business id is an fname
	 * row.
	 */
	private static Map<String, Object> namesByLocale(long bizId) throws Exception {
		Map<String, Object> byLocale = new HashMap<>();
		for (Map<String, Object> r : rows("t7_card_py", bizId)) {
			assertEquals("fname", r.get("ffield"));
			byLocale.put((String) r.get("flocaleid"), decode(r));
		}
		return byLocale;
	}

	@Test
	void localeStringColumnOfSingleLanguageEntityIsStoredUnderGLang() throws Exception {
		DbMetadataTable t = tables.get("t7_card");
		save(t, new ISaveMetaRow[] { row(RowOperateType.Insert, t, 7401L, "fnick", "row nick") }, null, 7401L,
				Map.of("7401$$fnick$$GLang", "prepared nick"));
		save(t, new ISaveMetaRow[] { row(RowOperateType.Update, t, 7402L, "fnick", "updated nick") }, null, 7402L, Map.of());
		for (long id : new long[] { 7401L, 7402L }) {
			List<Map<String, Object>> rows = rows("t7_card_py", id);
			assertEquals(1, rows.size());
			assertEquals("GLang", rows.get(0).get("flocaleid"));
			assertEquals(id == 7401L ? "prepared nick" : "updated nick", decode(rows.get(0)));
		}
	}

	@Test
	void deleteRemovesPrivacyRowsOfMainEntryAndSubEntryTablesOfTheGivenRoots() {
		// These business tables hold the parent links. For root 7501 the entry id is 75010 and the
		// sub id is 750100, that is, root times 10 and root times 100.
		DB.execute(SYS, "CREATE TABLE t7_card_entry (fentryid BIGINT, fid BIGINT)");
		DB.execute(SYS, "CREATE TABLE t7_card_sub (fsubid BIGINT, fentryid BIGINT)");
		DbMetadataTable main = tables.get("t7_card"), entry = tables.get("t7_card_entry"), sub = tables.get("t7_card_sub");
		for (long root : new long[] { 7501L, 7502L }) {
			long entryId = root * 10, subId = root * 100;
			DB.execute(SYS, "INSERT INTO t7_card_entry (fentryid, fid) VALUES (?, ?)", new Object[] { entryId, root });
			DB.execute(SYS, "INSERT INTO t7_card_sub (fsubid, fentryid) VALUES (?, ?)", new Object[] { subId, entryId });
			save(main, new ISaveMetaRow[] { row(RowOperateType.Insert, main, root, "fidcard", "id" + root) }, null, root, Map.of());
			// Child rows are inserts that also carry their parent column and value.
			save(entry, new ISaveMetaRow[] { child(entry, entryId, "fid", root, "fphone", "phone" + root) }, null, root, Map.of());
			save(sub, new ISaveMetaRow[] { child(sub, subId, "fentryid", entryId, "fremark", "remark" + root) }, null, root, Map.of());
		}
		IPrivacyDataStoreService store = ServiceFactory.getService(IPrivacyDataStoreService.class);
		// Deleting by root 7501 clears its main, entry and sub rows, while every row of root 7502
		// stays.
		store.deletePrivacyData(ROUTE, card, new Object[] { 7501L });
		assertTrue(rows("t7_card_py", 7501L).isEmpty());
		assertTrue(rows("t7_card_entry_py", 75010L).isEmpty());
		assertTrue(rows("t7_card_sub_py", 750100L).isEmpty());
		assertEquals(1, rows("t7_card_py", 7502L).size());
		assertEquals(1, rows("t7_card_entry_py", 75020L).size());
		assertEquals(1, rows("t7_card_sub_py", 750200L).size());
	}

	// The host ORM's save of one table: through the store service the host finds.
	private static void save(DbMetadataTable schema, ISaveMetaRow[] saveRows, IDeleteMetaRow[] deleteRows, Object rootId,
			Map<String, Object> initValues) {
		// Passing a HashMap copy hands the service a mutable map even when a test passes Map.of.
		// The single root id is wrapped in a one-element list.
		ServiceFactory.getService(IPrivacyDataStoreService.class).savePrivacyData(ROUTE,
				new SaveDataTable(schema, saveRows, deleteRows), List.of(rootId), new HashMap<>(initValues));
	}

	/**
	 * The arguments after id alternate column name and value. The row has no parent pair.
	 */
	private static ISaveMetaRow row(RowOperateType op, DbMetadataTable t, Object id, Object... columnValues) {
		return new SaveMetaRow(op, new ColumnValuePair(t.getPrimaryKey(), id), null, dirty(t, columnValues));
	}

	/**
	 * Always an insert, with the parent column paired with its id so the child row is tied to its
	 * parent.
	 */
	private static ISaveMetaRow child(DbMetadataTable t, Object id, String parentColumn, Object parentId, Object... columnValues) {
		return new SaveMetaRow(RowOperateType.Insert, new ColumnValuePair(t.getPrimaryKey(), id),
				new ColumnValuePair(t.getColumn(parentColumn), parentId), dirty(t, columnValues));
	}

	private static ISaveMetaRow localeRow(RowOperateType op, DbMetadataTable l, String pk, Object parentId, String locale,
			String name) {
		// The pk pair carries a DynamicObject of the _l table's type with pkid, localeId and name
		// set. The dirty list repeats the locale and the name as columns, and the parent is the
		// fid of the card.
		DynamicObject rowObject = new DynamicObject((DynamicObjectType) l.getDataEntityTypeMap().getDataEntityType());
		rowObject.set("pkid", pk);
		rowObject.set("localeId", locale);
		rowObject.set("name", name);
		return new SaveMetaRow(op, new SyncColumnValuePair(l.getPrimaryKey(), pk, rowObject),
				new ColumnValuePair(l.getColumn("fid"), parentId), dirty(l, "flocaleid", locale, "fname", name));
	}

	/**
	 * Reads the arguments two at a time as column name and value, so the count has to be even.
	 */
	private static List<IColumnValuePair> dirty(DbMetadataTable t, Object... columnValues) {
		List<IColumnValuePair> pairs = new ArrayList<>();
		for (int i = 0; i < columnValues.length; i += 2) {
			pairs.add(new ColumnValuePair(t.getColumn((String) columnValues[i]), columnValues[i + 1]));
		}
		return pairs;
	}

	/**
	 * Uses the row's own fencrypt as the algorithm together with its cipher text and field type.
	 * decode fills the model's value in place.
	 */
	private static Object decode(Map<String, Object> row) throws Exception {
		PrivacyDataModel model = new PrivacyDataModel();
		model.setEncrypt((String) row.get("fencrypt"));
		model.setEncryptValue((String) row.get("fdata"));
		model.setFieldType((Integer) row.get("ffieldtype"));
		PrivacyDataCenterManager.getEncryptService().decode(model);
		return model.getValue();
	}

	private static List<Map<String, Object>> rows(String pyTable, long bizId) {
		// Column labels are lower-cased so the map keys do not depend on how the database reports
		// case. Clob values are read as strings so they compare equal to String values.
		return DB.query(SYS, "SELECT fbizid, ffield, flocaleid, fdata, fhash, ffieldtype, fencrypt FROM " + pyTable
				+ " WHERE fbizid = ?", new Object[] { bizId }, rs -> {
			List<Map<String, Object>> out = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> m = new LinkedHashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					m.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i) instanceof java.sql.Clob
							? rs.getString(i) : rs.getObject(i));
				}
				out.add(m);
			}
			return out;
		});
	}

	/**
	 * Returns the first column of every row as a string, in result order.
	 */
	private static List<String> strings(String sql, Object... params) {
		return DB.query(SYS, sql, params, rs -> {
			List<String> out = new ArrayList<>();
			while (rs.next()) {
				out.add(rs.getString(1));
			}
			return out;
		});
	}

	/**
	 * Produces lower-case hex, two digits per byte of the UTF-8 digest, which gives 128 characters
	 * comparable with fhash.
	 */
	private static String sha512(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
