/*
 * Tests that the privacy center reports which table columns are encrypted and that the encrypt
 * service round-trips values. `seed()` writes scheme rows and migration-task rows into the sys
 * database once for the whole class. `host()` sets the request context and the tenant's two switch
 * properties before seeding and again before each test. Each test then reads those rows through
 * `PrivacyCenterUtils.getService()` or `PrivacyDataCenterManager.getEncryptService()`. Only the
 * cache test adds a row of its own, for `t6_late`, and it relies on that table being read once
 * before the row exists.
 */
package kd.bos.privacy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.IPrivacyCenterService;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;

/**
 * Which fields are encrypted, and encrypting and decrypting their values.
 */
class EncryptFieldsTest {

	/**
	 * Route of the sys database, which holds both the `t_privacy_scheme_encrypt` and
	 * `t_privacy_task` rows that the tests read back.
	 */
	private static final DBRoute SYS = DBRoute.of("sys");

	@BeforeAll
	static void seed() {
		host();
		// t6_bill: active, switched-off, NO, CLOB, and task-borne fields
		scheme("t6_bill", "f_name", "12", "6001", "1");
		scheme("t6_bill", "f_off", "12", "6001", "0");
		scheme("t6_bill", "f_no", "12", "NO", "1");
		scheme("t6_bill", "f_memo", "2005", "6001", "1");
		scheme("t6_bill", "f_dec", "12", "NO", "1");
		// Decode-type task (type 2, status 1, old type 6002) on `f_dec`: the first test expects
		// `f_dec` among the encrypt fields even though its scheme algorithm is NO.
		task(6001, 2, 1, "t6_bill", "f_dec", "6002");
		scheme("t6_bill", "f_exch", "12", "6003", "0");
		// Exchange-type task (type 3, status 0) on `f_exch`: the field is expected among the
		// encrypt fields although its scheme status is 0, and `encodeWhenMigrate` picks the
		// scheme's 6003.
		task(6002, 3, 0, "t6_bill", "f_exch", "6002");
		scheme("t6_bill", "f_enc", "12", "6004", "0");
		// Encode-type task with no old type: `f_enc` stays out of the encrypt fields, plain
		// `encode` fails, and only `encodeWhenMigrate` uses the scheme's 6004.
		task(6003, 1, 0, "t6_bill", "f_enc", null);
		scheme("t6_bill", "f_done", "12", "NO", "1");
		// Task status 3 on a NO-algorithm field: `f_done` is expected to stay out of the encrypt
		// fields.
		task(6004, 2, 3, "t6_bill", "f_done", "6002");
		scheme("t6_bill_g", "f_grp", "12", "6001", "1");
		scheme("t6_bill_e", "f_card", "12", "6001", "1");
		// tables under migration
		scheme("t6_busy2", "f_x", "12", "6001", "1");
		// Task status 2 makes any read of `t6_busy2` raise, as the refusal test checks.
		task(6005, 1, 2, "t6_busy2", "f_x", null);
		scheme("t6_busy5", "f_x", "12", "6001", "1");
		// Status 5 is the second status that refuses reads, here on `t6_busy5`.
		task(6006, 3, 5, "t6_busy5", "f_x", "6002");
		// values
		scheme("t6_vals", "f_val", "12", "6101", "1");
	}

	/**
	 * Each test starts from the t6 request context and switch properties, whatever an earlier test
	 * left behind.
	 */
	@BeforeEach
	void context() {
		host();
	}

	private static void host() {
		RequestContextCreator.createBatch("t6_tenant", "t6_account", "6");
		// The switch properties are named after the tenant id, so they only apply while the
		// context's tenant is `t6_tenant`.
		System.setProperty("t6_tenant_privacydesencenter.enable", "true");
		System.setProperty("t6_tenant_privacyencrycenter.enable", "true");
	}

	/**
	 * `type` is a `java.sql.Types` code as text ("12" VARCHAR, "2005" CLOB), the entity number is
	 * table + "_ent", the field ident equals the field name, and the version is always 3, which
	 * the round-trip test asserts.
	 */
	private static void scheme(String table, String field, String type, String algorithm, String status) {
		DB.execute(SYS, "insert into t_privacy_scheme_encrypt (fencrypt_entity_number, fencrypt_table_name,"
				+ " fencrypt_field_name, fencrypt_field_ident, fencrypt_field_type, fencrypt_algorithm, fversion,"
				+ " fencrypt_status) values (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { table + "_ent", table, field, field, type, algorithm, 3, status });
	}

	/**
	 * Every task's field type is VARCHAR, and the entity number uses the same table + "_ent" rule
	 * as `scheme`, which the refusal message quotes.
	 */
	private static void task(long id, int type, int status, String table, String field, String oldType) {
		DB.execute(SYS, "insert into t_privacy_task (fid, ftask_type, ftask_status, ftable_name, ffield_name,"
				+ " ffield_type, foldencrypt_type, fentity_number) values (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { id, type, status, table, field, Types.VARCHAR, oldType, table + "_ent" });
	}

	private static IPrivacyEncryptService encryptService() {
		return PrivacyDataCenterManager.getEncryptService();
	}

	/**
	 * Every model carries business id 6; tests set the encrypted text or marker afterwards as they
	 * need.
	 */
	private static PrivacyDataModel model(String table, String field, Object value, int fieldType) {
		PrivacyDataModel m = new PrivacyDataModel();
		m.setTableName(table);
		m.setFieldName(field);
		m.setBizId(6L);
		m.setValue(value);
		m.setFieldType(fieldType);
		return m;
	}

	/**
	 * Encodes against `t6_vals`.`f_val`, whose only scheme has algorithm 6101 and version 3.
	 */
	private static PrivacyDataModel encoded(Object value, int fieldType) throws Exception {
		PrivacyDataModel m = model("t6_vals", "f_val", value, fieldType);
		encryptService().encode(m);
		return m;
	}

	/**
	 * Lowercase hex with two digits per byte, so one SHA-512 digest gives 128 characters.
	 */
	private static String sha512(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	@Test
	void encryptFieldsAreActiveSchemesTagsAndPendingDecodeAndExchangeTasks() {
		// Expected set traced from `seed`: `f_off` and `f_enc` are left out for status 0 without a
		// counting task, `f_no` for algorithm NO, and `f_done` for task status 3. The CLOB column
		// `f_memo` adds an extra `f_memo_tag`.
		Set<String> fields = PrivacyCenterUtils.getService().getEncryptFields("t6_bill");
		assertEquals(Set.of("f_name", "f_memo", "f_memo_tag", "f_dec", "f_exch"), fields);
	}

	@Test
	void tableWithTaskInStatusTwoOrFiveIsRefused() {
		IPrivacyCenterService center = PrivacyCenterUtils.getService();
		// The message names the entity number, so `t6_busy2` reports `t6_busy2_ent`.
		KDException e2 = assertThrows(KDException.class, () -> center.getEncryptFields("t6_busy2"));
		assertEquals("数据迁移任务处理中，暂不能操作单据（t6_busy2_ent）。", e2.getMessage());
		KDException e5 = assertThrows(KDException.class, () -> center.getEncryptFields("t6_busy5"));
		assertEquals("数据迁移任务处理中，暂不能操作单据（t6_busy5_ent）。", e5.getMessage());
	}

	@Test
	void encryptPropsAreFoundByParentAliasAndTableGroupEntriesIncluded() {
		MainEntityType bill = new MainEntityType("t6_bill_ent", "t6_bill");
		bill.addProperty(new DynamicProperty("name", "f_name", String.class));
		bill.addProperty(new DynamicProperty("off", "f_off", String.class));
		DynamicProperty grp = new DynamicProperty("grp", "f_grp", String.class);
		// Table group "g" sends this property to table `t6_bill_g`, where `f_grp` has an active
		// scheme.
		grp.setTableGroup("g");
		bill.addProperty(grp);
		EntryType entry = new EntryType("t6_entry", "t6_bill_e");
		entry.addProperty(new DynamicProperty("card", "f_card", String.class));
		entry.addProperty(new DynamicProperty("plain", "f_plain", String.class));
		bill.addProperty(new DynamicCollectionProperty("t6_entry", entry));

		IPrivacyCenterService center = PrivacyCenterUtils.getService();
		assertTrue(center.isEncryptField(grp));
		// `f_off` has a scheme but status 0, so it does not count as an encrypt field.
		assertFalse(center.isEncryptField(bill.getProperty("off")));
		// The result holds property names, not column names, and it takes `card` from the entry's
		// own table `t6_bill_e`. `f_plain` has no scheme there and is left out.
		assertEquals(Set.of("name", "grp", "card"), center.getEncryptProps(bill));
	}

	@Test
	void encodeThenDecodeGivesBackValuesOfTheFieldType() throws Exception {
		// `BigDecimal.equals` compares scale, so "12345.6700" must come back with scale 4, not as
		// 12345.67.
		Object[][] cases = { { "t6 张三", Types.VARCHAR }, { 1234567890123L, Types.BIGINT }, { 42, Types.INTEGER },
				{ new BigDecimal("12345.6700"), Types.DECIMAL }, { new Date(1700000000123L), Types.TIMESTAMP } };
		List<PrivacyDataModel> list = new ArrayList<>();
		for (Object[] c : cases) {
			list.add(model("t6_vals", "f_val", c[0], (Integer) c[1]));
		}
		encryptService().encode(list);
		for (int i = 0; i < cases.length; i++) {
			PrivacyDataModel m = list.get(i);
			assertEquals("6101", m.getEncrypt());
			assertEquals(3, m.getVersion());
			assertNotEquals(String.valueOf(cases[i][0]), m.getEncryptValue());
			// Clearing the plain value makes `decode` rebuild it from the encrypted text alone.
			m.setValue(null);
		}
		encryptService().decode(list);
		for (int i = 0; i < cases.length; i++) {
			assertEquals(cases[i][0], list.get(i).getValue());
			// Checks the class as well, so an `Integer` 42 must not come back as a `Long` or a
			// `String`.
			assertEquals(cases[i][0].getClass(), list.get(i).getValue().getClass());
		}
	}

	@Test
	void decodeWithOneSchemeIgnoresTheModelsMarker() throws Exception {
		PrivacyDataModel m = encoded(77L, Types.BIGINT);
		// With the marker null, `decode(list)` leaves the value null, while the overload with
		// algorithm 6101 and version 3 restores 77L.
		m.setEncrypt(null);
		m.setValue(null);
		encryptService().decode(List.of(m));
		assertNull(m.getValue());
		encryptService().decode(List.of(m), "6101", 3);
		assertEquals(77L, m.getValue());
	}

	@Test
	void decodeFailuresRaiseKDException() throws Exception {
		PrivacyDataModel good = encoded("t6 plain", Types.VARCHAR);
		good.setValue(null);
		// Map form of `decode`, keyed by algorithm code.
		encryptService().decode(Map.of("6101", List.of(good)));
		assertEquals("t6 plain", good.getValue());

		PrivacyDataModel bad = encoded("t6 plain", Types.VARCHAR);
		char[] text = bad.getEncryptValue().toCharArray();
		// Swaps character 16 for 'A' or 'B', whichever differs, so the encrypted text always
		// changes. Each of the three `decode` forms must then raise.
		text[16] = text[16] == 'A' ? 'B' : 'A';
		bad.setEncryptValue(new String(text));
		assertThrows(KDException.class, () -> encryptService().decode(bad));
		assertThrows(KDException.class, () -> encryptService().decode(Map.of("6101", List.of(bad))));
		assertThrows(KDException.class, () -> encryptService().decode(List.of(bad), "6101", 3));
	}

	@Test
	void encodingAFieldWithoutSchemeRaises() {
		// `f_none` has no scheme row under `t6_vals`, so `encode` cannot pick an algorithm.
		PrivacyDataModel m = model("t6_vals", "f_none", "x", Types.VARCHAR);
		KDException e = assertThrows(KDException.class, () -> encryptService().encode(m));
		assertEquals("无法获取加密方案。", e.getMessage());
	}

	@Test
	void encodeWhenMigrateUsesThePendingTasksScheme() throws Exception {
		// encode task: no active scheme, so only encodeWhenMigrate can encrypt, with the scheme's algorithm
		PrivacyDataModel enc = model("t6_bill", "f_enc", "t6 v", Types.VARCHAR);
		// `f_enc` has only a status-0 scheme, so plain `encode` refuses it.
		assertThrows(KDException.class, () -> encryptService().encode(enc));
		encryptService().encodeWhenMigrate(List.of(enc));
		assertEquals("6004", enc.getEncrypt());
		enc.setValue(null);
		encryptService().decode(enc);
		assertEquals("t6 v", enc.getValue());
		// exchange task: encode keeps the old scheme, encodeWhenMigrate takes the new one
		PrivacyDataModel old = model("t6_bill", "f_exch", "t6 v", Types.VARCHAR);
		// During an exchange task plain `encode` uses the task's old type 6002, not the scheme's
		// 6003.
		encryptService().encode(old);
		assertEquals("6002", old.getEncrypt());
		PrivacyDataModel now = model("t6_bill", "f_exch", "t6 v", Types.VARCHAR);
		encryptService().encodeWhenMigrate(List.of(now));
		assertEquals("6003", now.getEncrypt());
	}

	@Test
	void fuzzyHashIsOneSha512PerFourCharacterWindow() throws Exception {
		PrivacyDataModel m = model("t6_vals", "f_val", "abcdef", Types.VARCHAR);
		// "abcdef" has 6 − 4 + 1 = 3 windows (abcd, bcde, cdef), so the hash is three
		// 128-character digests joined, 384 characters in all.
		encryptService().buildFuzzyHash(m);
		assertEquals(sha512("abcd") + sha512("bcde") + sha512("cdef"), m.getFuzzyHash());
		PrivacyDataModel n = model("t6_vals", "f_val", 123456L, Types.BIGINT);
		encryptService().buildFuzzyHash(n);
		// A BIGINT value gets no fuzzy hash.
		assertNull(n.getFuzzyHash());
	}

	@Test
	void clearEncryptCacheShowsASchemeWrittenAfterTheFirstCall() {
		IPrivacyCenterService center = PrivacyCenterUtils.getService();
		// The first read caches `t6_late` as having no fields, so the row inserted next stays
		// hidden until `clearEncryptCache`.
		assertEquals(Set.of(), center.getEncryptFields("t6_late"));
		scheme("t6_late", "f_late", "12", "6001", "1");
		assertEquals(Set.of(), center.getEncryptFields("t6_late"));
		encryptService().clearEncryptCache();
		assertEquals(Set.of("f_late"), center.getEncryptFields("t6_late"));
	}
}
