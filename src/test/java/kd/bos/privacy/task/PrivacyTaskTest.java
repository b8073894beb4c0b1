/*
 * Runs encode, decode and exchange migration tasks end to end and checks what they leave behind.
 * Each test creates its business tables and entity metadata with table, inserts encrypt schemes
 * with scheme and saves task rows with task. It then runs the tasks through TaskExecute on
 * separate threads and reads back task status, business columns and decrypted privacy rows with
 * SQL. Some tests call check and the batch query methods of a task directly instead of running it.
 * IDS is the only state shared across tests and keeps task ids unique.
 */
package kd.bos.privacy.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * Data migration tasks as the host runs them: a saved t_privacy_task row run by TaskExecute on a
 * worker thread, against business tables in the H2 stand-in.
 */
class PrivacyTaskTest {

	private static final String TENANT = "t8_tenant";
	private static final String ACCOUNT = "t8_account";
	private static final DBRoute SYS = DBRoute.of("sys");
	/**
	 * Every call to task or batchSave draws a fresh id here, so task rows from different tests
	 * never collide.
	 */
	private static final AtomicLong IDS = new AtomicLong(800_000_000L);

	@BeforeAll
	static void switchOn() {
		// Both tenant switches are set once, before any test opens its context.
		System.setProperty(TENANT + "_privacydesencenter.enable", "true");
		System.setProperty(TENANT + "_privacyencrycenter.enable", "true");
	}

	@BeforeEach
	void context() {
		// Tasks and direct queries run under this tenant and account.
		RequestContextCreator.createBatch(TENANT, ACCOUNT, "1");
	}

	@Test
	void encodeMovesValuesIntoPrivacyTableAndBlanksBusinessColumns() throws Exception {
		// fdesc is a NOT NULL clob with a tag column, and fname lives in the _l table.
		table("t8_enc", "fidcard varchar(40), fdesc clob not null, fdesc_tag varchar(40)", "fname varchar(40)");
		sql("insert into t8_enc values (1, 'A100', 'long text', 'T1'), (2, null, 'more text', 'T2')");
		sql("insert into t8_enc_l values ('L1', 1, 'zh_CN', 'Zhang'), ('L2', 1, 'en_US', 'Chang')");
		scheme("t8_enc", "fidcard", 12, "8101");
		scheme("t8_enc", "fdesc", 2005, "8102");
		scheme("t8_enc", "fname", 12, "8103");
		BaseTask plain = task(new EncodeTask(), 1, "t8_enc", "fidcard", 12, "FALSE", null);
		BaseTask clob = task(new EncodeTask(), 1, "t8_enc", "fdesc", 2005, "FALSE", null);
		BaseTask localized = task(new EncodeTask(), 1, "t8_enc", "fname", 12, "TRUE", null);
		// Three encode tasks on the same table run at once. Each must end in status 3, and each
		// scheme row must move from "0" to "1".
		run(plain, clob, localized);

		for (BaseTask t : List.of(plain, clob, localized)) {
			assertEquals(3, status(t));
		}
		assertEquals(List.of("1", "1", "1"), column("select fencrypt_status from t_privacy_scheme_encrypt"
				+ " where fencrypt_table_name = 't8_enc'"));
		// nullable column blanked to null, NOT NULL CLOB and its tag to the placeholder
		assertEquals(Arrays.asList(1L, null, " ", " ", 2L, null, " ", " "),
				column("select fid, fidcard, fdesc, fdesc_tag from t8_enc order by fid"));
		assertEquals(List.of(" ", " "), column("select fname from t8_enc_l"));

		// Keys are bizid/locale. "1/" comes from a row with an empty locale id and "1/null" from
		// one with a null locale id. Business row 2 had a null fidcard, yet it still gets a
		// privacy row, whose value decodes to null and prints as "null".
		assertEquals(Map.of("1/", "A100", "2/", "null"), decrypted("t8_enc", "8101", "fidcard"));
		assertEquals(Map.of("1/", "long text", "2/", "more text"), decrypted("t8_enc", "8102", "fdesc"));
		// The tag column is stored as its own field, fdesc_tag, under the fdesc scheme.
		assertEquals(Map.of("1/null", "T1", "2/null", "T2"), decrypted("t8_enc", "8102", "fdesc_tag"));
		assertEquals(Map.of("1/zh_CN", "Zhang", "1/en_US", "Chang"), decrypted("t8_enc", "8103", "fname"));
	}

	@Test
	void encodeFindsTheSchemeOfATableNamedInUpperCase() throws Exception {
		table("t8_upper", "fidcard varchar(40)", null);
		sql("insert into t8_upper values (1, 'U1')");
		// The scheme and the task name the table in upper case while the entity number stays lower
		// case, and encode still finds the scheme. The error log is passed as the assertion
		// message.
		scheme("T8_UPPER", "fidcard", 12, "8104");
		BaseTask upper = task(new EncodeTask(), 1, "T8_UPPER", "fidcard", 12, "FALSE", null);
		upper.setEntityNumber("t8_upper");
		run(upper);

		assertEquals(3, status(upper), errorLog(upper));
		assertEquals(Map.of("1/", "U1"), decrypted("t8_upper", "8104", "fidcard"));
	}

	@Test
	void decodeWritesValuesBackAndDeletesPrivacyRows() throws Exception {
		table("t8_dec", "fdate datetime", "fname varchar(40)");
		sql("insert into t8_dec values (1, '2024-01-02 03:04:05'), (2, null)");
		sql("insert into t8_dec_l values ('L1', 1, 'zh_CN', 'Li'), ('L2', 2, 'en_US', 'Lee')");
		scheme("t8_dec", "fdate", 93, "8201");
		scheme("t8_dec", "fname", 12, "8202");
		run(task(new EncodeTask(), 1, "t8_dec", "fdate", 93, "FALSE", null),
				task(new EncodeTask(), 1, "t8_dec", "fname", 12, "TRUE", null));
		// After encoding, the nullable date column is null for both rows.
		assertEquals(Arrays.asList(1L, null, 2L, null), column("select fid, fdate from t8_dec order by fid"));

		// A decode task is type 2, and its old encrypt type is the algorithm the rows were encoded
		// with.
		BaseTask decodeDate = task(new DecodeTask(), 2, "t8_dec", "fdate", 93, "FALSE", "8201");
		BaseTask decodeName = task(new DecodeTask(), 2, "t8_dec", "fname", 12, "TRUE", "8202");
		run(decodeDate, decodeName);

		assertEquals(3, status(decodeDate));
		assertEquals(3, status(decodeName));
		assertEquals(Arrays.asList(1L, Timestamp.valueOf("2024-01-02 03:04:05"), 2L, null),
				column("select fid, fdate from t8_dec order by fid"));
		assertEquals(List.of("Li", "Lee"), column("select fname from t8_dec_l order by fid"));
		// Once the values are written back, the privacy table is left empty.
		assertEquals(List.of(0L), column("select count(*) from t8_dec_py"));
	}

	@Test
	void exchangeReencryptsWithTheNewAlgorithmOnlyWhenItChanged() throws Exception {
		table("t8_exc", "fphone varchar(40)", null);
		sql("insert into t8_exc values (1, '13800000001'), (2, '13800000002')");
		scheme("t8_exc", "fphone", 12, "8301");
		run(task(new EncodeTask(), 1, "t8_exc", "fphone", 12, "FALSE", null));
		// The scheme now names 8302, while the rows are still encrypted with 8301.
		sql("update t_privacy_scheme_encrypt set fencrypt_algorithm = '8302' where fencrypt_table_name = 't8_exc'");

		BaseTask exchange = task(new ExchangeTask(), 3, "t8_exc", "fphone", 12, "FALSE", "8301");
		run(exchange);

		assertEquals(3, status(exchange));
		// Every row now records 8302, and decrypting with 8301 fails.
		assertEquals(List.of("8302", "8302"), column("select fencrypt from t8_exc_py"));
		assertEquals(Map.of("1/", "13800000001", "2/", "13800000002"), decrypted("t8_exc", "8302", "fphone"));
		assertThrows(RuntimeException.class, () -> decrypted("t8_exc", "8301", "fphone"));

		List<Object> before = column("select fdata from t8_exc_py order by fbizid");
		// When the old type equals the current algorithm, no row is rewritten, so fdata stays
		// exactly as it was.
		BaseTask same = task(new ExchangeTask(), 3, "t8_exc", "fphone", 12, "FALSE", "8302");
		run(same);
		assertEquals(3, status(same));
		assertEquals(before, column("select fdata from t8_exc_py order by fbizid"));
	}

	@Test
	void exchangeWithNoOldTypeToNoEncryptionEndsWithNothingToDo() throws Exception {
		table("t8_none", "fphone varchar(40)", null);
		sql("insert into t8_none values (1, '13900000001')");
		// The scheme algorithm is "NO" and the task has no old type. The task still ends in status
		// 3 and leaves the business value untouched.
		scheme("t8_none", "fphone", 12, "NO");
		BaseTask exchange = task(new ExchangeTask(), 3, "t8_none", "fphone", 12, "FALSE", null);
		run(exchange);

		assertEquals(3, status(exchange), errorLog(exchange));
		assertEquals(List.of("13900000001"), column("select fphone from t8_none"));
	}

	@Test
	void privacyRowReadsPageDownByIdAndKeepEachRowsOwnShardingId() throws Exception {
		table("t8_rows", "fcode clob", null);
		scheme("t8_rows", "fcode", 2005, "8501");
		BaseTask decode = task(new DecodeTask(), 2, "t8_rows", "fcode", 2005, "FALSE", "8501");
		BaseTask exchange = task(new ExchangeTask(), 3, "t8_rows", "fcode", 2005, "FALSE", "8501");
		// t8_rows_py is not created by table, so the inserts below rely on check having prepared
		// it.
		decode.check();
		// Inserts 5001 rows with ids p00001 to p05001 and business ids 1 to 5001, all under field
		// fcode.
		sql("insert into t8_rows_py (fpkid, fbizid, ffield, fencrypt, fversion, ffieldtype)"
				+ " select 'p' || lpad(cast(\"X\" as varchar), 5, '0'), \"X\", 'fcode', '8501', 1, 2005 from system_range(1, 5001)");
		// The CASE has no ELSE, so only p00001 gets sharding id 8 and p00003 gets 7. Every other
		// row gets null.
		sql("update t8_rows_py set fshardingid = case fpkid when 'p00001' then '8' when 'p00003' then '7' end");
		// Two tag rows with field fcode_tag, one with a sharding id and one without.
		sql("insert into t8_rows_py (fpkid, fbizid, ffield, fencrypt, fshardingid) values"
				+ " ('q2', 2, 'fcode_tag', '8501', '9'), ('q1', 1, 'fcode_tag', '8501', null)");

		// A page holds 5000 rows in descending id order, from p05001 down to p00002. The next page
		// starts after the last id and begins with p00001.
		List<PrivacyDataModel> first = decode.batchQueryPrivacyData(null);
		List<PrivacyDataModel> next = decode.batchQueryPrivacyData(first.get(first.size() - 1).getId());
		assertEquals(5000, first.size());
		assertEquals(List.of("p05001", "p00003", "p00002"), List.of(first.get(0).getId(),
				first.get(4998).getId(), first.get(4999).getId()));
		// Sharding ids come back as Long values, and a null stays null for the row that had none.
		assertEquals(Arrays.asList(7L, null, "p00001", 8L), Arrays.asList(first.get(4998).getShardingId(),
				first.get(4999).getShardingId(), next.get(0).getId(), next.get(0).getShardingId()));
		List<PrivacyDataModel> exchanged = exchange.batchQueryPrivacyData(null);
		assertEquals(Arrays.asList(7L, null), Arrays.asList(exchanged.get(4998).getShardingId(),
				exchanged.get(4999).getShardingId()));
		for (BaseTask t : List.of(decode, exchange)) {
			// Both task kinds read the tag rows in descending id order, q2 before q1, each with
			// its own sharding id.
			List<PrivacyDataModel> tags = t.batchQueryPrivacyData_LargeField(null);
			assertEquals(Arrays.asList("q2", 9L, "q1", null), Arrays.asList(tags.get(0).getId(),
					tags.get(0).getShardingId(), tags.get(1).getId(), tags.get(1).getShardingId()));
		}
	}

	@Test
	void aFailedLeftoverSweepFailsTheDecodeAndLeavesTheSchemeStatus() throws Exception {
		table("t8_sweep", "fcode varchar(40)", null);
		scheme("t8_sweep", "fcode", 12, "8601");
		BaseTask decode = task(new DecodeTask(), 2, "t8_sweep", "fcode", 12, "FALSE", "8601");
		decode.check();
		// The fdata here cannot be decrypted, so the sweep run by lastHandle throws.
		sql("insert into t8_sweep_py (fpkid, fbizid, ffield, fdata, fencrypt, fversion, ffieldtype)"
				+ " values ('s1', 1, 'fcode', 'not a cipher text', '8601', 1, 12)");

		assertThrows(Exception.class, () -> ((DecodeTask) decode).lastHandle("decode"));
		// The scheme status stays "0" after the failed sweep.
		assertEquals(List.of("0"), column("select fencrypt_status from t_privacy_scheme_encrypt"
				+ " where fencrypt_table_name = 't8_sweep'"));
	}

	@Test
	void localizedLargeFieldReadTakesTheTagColumn() throws Exception {
		table("t8_note", "fx varchar(10)", "fnote clob, fnote_tag varchar(40)");
		sql("insert into t8_note values (1, 'x')");
		sql("insert into t8_note_l values ('L1', 1, 'zh_CN', 'long note', 'N1')");
		scheme("t8_note", "fnote", 2005, "8701");
		BaseTask encode = task(new EncodeTask(), 1, "t8_note", "fnote", 2005, "TRUE", null);
		encode.check();

		// For a localized clob field, the large-field read returns the tag column and its value
		// from the _l table.
		List<PrivacyDataModel> tags = encode.batchQueryBizDataNoTop_LargeField(SYS, null);
		assertEquals(List.of("fnote_tag", "N1"), List.of(tags.get(0).getFieldName(), tags.get(0).getValue()));
	}

	@Test
	void aFailingTaskEndsInStatusFourWithItsErrorText() throws Exception {
		// No table or entity is ever created for t8_unknown. That task ends in status 4 with a
		// NullPointerException at the start of its log.
		BaseTask unknownEntity = task(new EncodeTask(), 1, "t8_unknown", "fidcard", 12, "FALSE", null);
		table("t8_fail", "fidcard varchar(40)", null);
		sql("insert into t8_fail values (1, 'B1')");
		BaseTask noScheme = task(new EncodeTask(), 1, "t8_fail", "fidcard", 12, "FALSE", null);
		run(unknownEntity, noScheme);

		assertEquals(4, status(unknownEntity));
		assertTrue(errorLog(unknownEntity).startsWith("java.lang.NullPointerException"), errorLog(unknownEntity));
		// a batch that fails leaves the business row and the privacy table as they were
		assertEquals(4, status(noScheme));
		// The table exists but has no scheme, so the task fails with the expected error text.
		assertTrue(errorLog(noScheme).contains("无法获取加密方案。"), errorLog(noScheme));
		assertEquals(List.of("B1"), column("select fidcard from t8_fail"));
		assertEquals(List.of(0L), column("select count(*) from t8_fail_py"));
	}

	@Test
	void batchSaveWritesTaskAndLocaleRowsInOneTransactionAndDeleteRemovesTheTask() {
		long first = IDS.incrementAndGet();
		long second = IDS.incrementAndGet();
		LocaleString name = new LocaleString();
		name.put("zh_CN", "单据");
		name.put("en_US", "Bill");
		LocaleString desc = new LocaleString();
		desc.put("zh_CN", "身份证");
		// The first parameter row uses LocaleString values for name and description. The second
		// uses plain strings.
		BaseTask.batchSave(List.of(params(first, name, desc), params(second, "plain", "plain desc")));

		// The main table keeps the zh_CN text of each LocaleString, and plain strings as they are.
		assertEquals(List.of("单据", "身份证", "plain", "plain desc"),
				column("select fentityname, ffielddesc from t_privacy_task where fid in (?, ?) order by fid", first, second));
		// The _l table gets one row per locale, ordered en_US then zh_CN. The en_US description is
		// null because desc has only a zh_CN value.
		assertEquals(Arrays.asList("en_US", "Bill", null, "zh_CN", "单据", "身份证"), column(
				"select flocaleid, fentityname, ffielddesc from t_privacy_task_l where fid = ? order by flocaleid", first));

		// a locale row that cannot be written takes the task rows back with it
		long third = IDS.incrementAndGet();
		LocaleString tooLong = new LocaleString();
		tooLong.put("zh_CN", "短");
		tooLong.put("en_US", "x".repeat(300));
		// The 300-character en_US name makes the locale insert fail. The task row for the third id
		// is then absent too.
		assertThrows(RuntimeException.class, () -> BaseTask.batchSave(List.<Object[]>of(params(third, tooLong, "d"))));
		assertEquals(List.of(0L), column("select count(*) from t_privacy_task where fid = ?", third));

		BaseTask t = new EncodeTask();
		t.setTaskId(first);
		// Deletes only the row of the task id it holds, so the second task row remains.
		t.delete();
		assertEquals(List.of(second), column("select fid from t_privacy_task where fid in (?, ?)", first, second));
	}

	// --- the host's part ---

	/** A business table with a bigint key fid, its _l table when localized columns are given, and its entity. */
	private static void table(String table, String columns, String localeColumns) {
		sql("create table " + table + " (fid bigint not null primary key, " + columns + ")");
		MainEntityType type = new MainEntityType(table, table);
		type.setPrimaryKey(new DynamicProperty("id", "fid", Long.class));
		// Columns are split on commas, and the first word of each becomes a String property whose
		// field and column names are the same.
		List<String> cols = new ArrayList<>(List.of(columns.split(",\\s*")));
		if (localeColumns != null) {
			sql("create table " + table + "_l (fpkid varchar(36) not null primary key, fid bigint, flocaleid varchar(10), "
					+ localeColumns + ")");
			cols.addAll(List.of(localeColumns.split(",\\s*")));
		}
		for (String col : cols) {
			String field = col.split(" ")[0];
			type.addProperty(new DynamicProperty(field, field, String.class));
		}
		// The type is registered in the cache and the metadata is registered under the table name.
		// The t8_unknown task, which skips both, fails.
		EntityMetadataCache.putDataEntityType(type);
		MetadataDao.register(table, new EntityMetadata("sys", new BillEntity(table, 1)));
	}

	private static void scheme(String table, String field, int type, String algorithm) {
		// The entity number and the table name are both the given table, and the ident equals the
		// field. Status starts at "0", which successful encodes change to "1".
		DB.execute(SYS, "insert into t_privacy_scheme_encrypt (fencrypt_entity_number, fencrypt_table_name,"
				+ " fencrypt_field_name, fencrypt_field_ident, fencrypt_field_type, fencrypt_algorithm, fversion,"
				+ " fencrypt_status) values (?, ?, ?, ?, ?, ?, 1, '0')",
				new Object[] { table, table, field, field, String.valueOf(type), algorithm });
	}

	/** Fills the task as the host does from its row, and saves it. */
	private static BaseTask task(BaseTask t, int type, String table, String field, int fieldType, String isLocale,
			String oldEncrypt) {
		// The task number is "t8_" followed by the id, and the privacy table is the table name
		// plus "_py".
		t.setTaskId(IDS.incrementAndGet());
		t.setTaskNumber("t8_" + t.getTaskId());
		t.setTaskType(type);
		t.setTaskStatus(0);
		t.setTableName(table);
		t.setPyTableName(table + "_py");
		t.setFieldName(field);
		t.setFieldIdent(field);
		t.setFieldType(fieldType);
		t.setPkName("fid");
		t.setPkType(-5);
		t.setDbRouter("sys");
		t.setEntityNumber(table);
		t.setIsLocale(isLocale);
		// Encode tasks pass null here. Decode and exchange tasks pass the algorithm the rows were
		// last encrypted with.
		t.setOldEncryptType(oldEncrypt);
		t.setVersion(1);
		t.setCreateDate(new Date());
		t.setTenantId(TENANT);
		t.setAccountId(ACCOUNT);
		// Saves the task row so status and error log can be read back after the run.
		t.save();
		return t;
	}

	/** Runs the tasks side by side, each on its own worker thread, and waits for them. */
	private static void run(BaseTask... tasks) throws InterruptedException {
		List<Thread> workers = new ArrayList<>();
		for (BaseTask task : tasks) {
			Thread worker = new Thread(new TaskExecute(task), "t8-task-" + task.getTaskId());
			worker.start();
			workers.add(worker);
		}
		for (Thread worker : workers) {
			// An exception inside a worker thread does not reach this thread. Results are
			// therefore read from the stored status and error log.
			worker.join();
		}
	}

	private static Object[] params(long fid, Object entityName, Object fieldDesc) {
		// There are 24 values, and each is paired with the type code at the same index in types.
		// entityName, at index 20, and fieldDesc, at index 22, may be a LocaleString or a plain
		// string.
		Object[] values = { fid, 1, "t8_batch", "t8_batch_py", new Date(), 1, "-1", 0, "fidcard", null, "fid", 12,
				"sys", "t8_batch", "FALSE", null, -5, "FALSE", 1L, "t8_" + fid, entityName, "fidcard", fieldDesc, "1" };
		int[] types = { -5, 4, 12, 12, 93, 4, 12, 4, 12, 12, 12, 4, 12, 12, 12, 12, 4, 12, -5, 12, 12, 12, 12, 12 };
		Object[] row = new Object[values.length];
		for (int i = 0; i < row.length; i++) {
			row[i] = new SqlParameter(types[i], values[i]);
		}
		return row;
	}

	// --- reading back ---

	private static int status(BaseTask t) {
		// The status column may come back as any Number, so it is narrowed to int.
		return ((Number) column("select ftask_status from t_privacy_task where fid = ?", t.getTaskId()).get(0)).intValue();
	}

	private static String errorLog(BaseTask t) {
		return (String) column("select ferrorlogs from t_privacy_task where fid = ?", t.getTaskId()).get(0);
	}

	/** The privacy rows of a field, "bizid/locale" to the value they decrypt to with the scheme. */
	private static Map<String, Object> decrypted(String table, String scheme, String field) throws Exception {
		// Four columns per row arrive flattened into one list, so the loop steps by four.
		List<Object> rows = column("select fbizid, flocaleid, fdata, ffieldtype from " + table + "_py where ffield = ?", field);
		Map<String, Object> result = new LinkedHashMap<>();
		for (int i = 0; i < rows.size(); i += 4) {
			PrivacyDataModel m = new PrivacyDataModel();
			m.setEncryptValue((String) rows.get(i + 2));
			m.setFieldType((Integer) rows.get(i + 3));
			// Decodes with the given scheme algorithm and version 1. String.valueOf turns a null
			// value into "null".
			PrivacyDataCenterManager.getEncryptService().decode(List.of(m), scheme, 1);
			result.put(rows.get(i) + "/" + rows.get(i + 1), String.valueOf(m.getValue()));
		}
		return result;
	}

	private static void sql(String sql) {
		DB.execute(SYS, sql);
	}

	/** Every column of every row, in order. */
	private static List<Object> column(String sql, Object... params) {
		return DB.query(SYS, sql, params, rs -> {
			ResultSetMetaData md = rs.getMetaData();
			List<Object> values = new ArrayList<>();
			while (rs.next()) {
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// Clob values are read as strings so they compare equal to expected String
					// values.
					values.add(rs.getObject(i) instanceof java.sql.Clob ? rs.getString(i) : rs.getObject(i));
				}
			}
			return values;
		});
	}
}
