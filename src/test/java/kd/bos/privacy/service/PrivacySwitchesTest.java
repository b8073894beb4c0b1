/*
 * Tests how `PrivacyEnableManager` switches, the global control record and the feature-usage
 * records behave under different request contexts. Switches come from system properties named
 * after the current tenant, and the old switch falls back to a `bos_filesecurityparam` parameter
 * row. That parameter and the global control record are cached per account until the encrypt
 * service's `clearCache`. Feature records are caught by a handler on the `KafkaCollectorImpl`
 * logger and counted by code in the shared `FEATURES` list. `reset()` empties that list before
 * each test, and `withGlobalControl` swaps the single global control record in and restores the
 * others afterwards.
 */
package kd.bos.privacy.service;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.IPrivacyGlobalControl;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.government.featureopration.KafkaCollectorImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.privacy.bizlog.PrivacyFeatureLogManager;
import kd.bos.privacy.model.DesenAuthor;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The privacy switches, the global control record and the feature-usage records, as the host
 * reaches them. Feature records are read from the collector stand-in's log.
 */
class PrivacySwitchesTest {

	/**
	 * Sys database route used for every scheme, grant and parameter row these tests write or
	 * delete.
	 */
	private static final DBRoute SYS = DBRoute.of("sys");
	private static final String TENANT = "t9_tenant";
	private static final String GC = "privacy_global_control";
	/**
	 * Feature codes; `count` matches them as substrings of the logged messages.
	 */
	private static final String DESEN = "FB-20250616-0005", ENCRYPT = "FB-20250616-0006",
			PERM = "FB-20250616-0007", CREATOR = "FB-20250616-0008";

	/** Held here so that the collector's logger, and the handler on it, live as long as the tests. */
	private static final Logger COLLECTOR = Logger.getLogger(KafkaCollectorImpl.class.getName());
	/**
	 * Copy-on-write, because records can arrive from a pool thread while the test thread reads the
	 * list.
	 */
	private static final List<String> FEATURES = new CopyOnWriteArrayList<>();
	/**
	 * Volatile so that a record published on another thread sees the flag the test thread set.
	 */
	private static volatile boolean collectorFails;
	private static final Handler WATCH = new Handler() {
		@Override
		public void publish(LogRecord record) {
			// Throwing here checks that a collector failure does not reach the caller of the
			// privacy service.
			if (collectorFails) {
				throw new IllegalStateException("t9 collector down");
			}
			FEATURES.add(record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@BeforeAll
	static void seedSchemesAndWatchCollector() {
		COLLECTOR.addHandler(WATCH);
		System.setProperty(TENANT + "_privacydesencenter.enable", "true");
		System.setProperty(TENANT + "_privacyencrycenter.enable", "true");
		// Config row 909001 carries the same id as the desensitize scheme row below.
		DB.execute(SYS, "insert into T_PRIVACY_SCHEME_CONFIG (fid, fgroupid) values (?, ?)", new Object[] {909001L, 0L});
		DB.execute(SYS, "insert into T_PRIVACY_SCHEME_DESEN (fid, fdense_entity_number, fdense_field_ident, fdesensitize_rule,"
				+ " fdesensitize_type, fdesensitiz_status) values (?, ?, ?, ?, ?, ?)",
				new Object[] {909001L, "t9_bill", "t9_idcard", "IDCARD", "SYSTEM", "1"});
		// Active encrypt scheme for column `fidcard` of table `t9_bill_t`, which the
		// feature-loading test reads through `isEncryptField`.
		DB.execute(SYS, "insert into t_privacy_scheme_encrypt (fencrypt_entity_number, fencrypt_table_name, fencrypt_field_name,"
				+ " fencrypt_field_ident, fencrypt_field_type, fencrypt_algorithm, fversion, fencrypt_status) values (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] {"t9_bill", "t9_bill_t", "fidcard", "t9_idcard", "12", "909002", 1, "1"});
	}

	@AfterAll
	static void removeSchemes() {
		// Detaching the handler keeps later test classes' collector messages out of `FEATURES`.
		COLLECTOR.removeHandler(WATCH);
		System.clearProperty(TENANT + "_privacydesencenter.enable");
		System.clearProperty(TENANT + "_privacyencrycenter.enable");
		DB.execute(SYS, "delete from T_PRIVACY_SCHEME_DESEN where fid = ?", new Object[] {909001L});
		DB.execute(SYS, "delete from T_PRIVACY_SCHEME_CONFIG where fid = ?", new Object[] {909001L});
		DB.execute(SYS, "delete from t_privacy_scheme_encrypt where fencrypt_table_name = ?", new Object[] {"t9_bill_t"});
	}

	@BeforeEach
	void reset() {
		// Each test starts with a working collector and an empty record list, so counts never
		// include earlier tests.
		collectorFails = false;
		FEATURES.clear();
	}

	@Test
	void desenAndEncryptSwitchesFollowTheRequestTenantsPropertiesAndAreOffWithoutContext() {
		RequestContextCreator.createBatch("t9_tenant_sw", "t9_acct_sw", "909101");
		String desen = "t9_tenant_sw_privacydesencenter.enable", encrypt = "t9_tenant_sw_privacyencrycenter.enable";
		try {
			// Neither property is set yet for tenant `t9_tenant_sw`.
			assertFalse(PrivacyEnableManager.privacyDesenIsEnable());
			System.setProperty(desen, "true");
			assertTrue(PrivacyEnableManager.privacyDesenIsEnable());
			assertFalse(PrivacyEnableManager.privacyEncryptIsEnable());
			assertFalse(PrivacyEnableManager.privacyIsEnable(), "both switches are needed");
			System.setProperty(encrypt, "true");
			assertTrue(PrivacyEnableManager.privacyEncryptIsEnable());
			assertTrue(PrivacyEnableManager.privacyIsEnable());

			// Same account and third argument, but tenant `t9_tenant_sw2`, so none of the
			// properties set above apply.
			RequestContextCreator.createBatch("t9_tenant_sw2", "t9_acct_sw", "909101");
			assertFalse(PrivacyEnableManager.privacyIsEnable(), "another tenant's properties are not read");

			System.setProperty("t9_tenant_sw_privacycenter.enable", "true");
			// With no request context all four switches read false, even though properties for the
			// old tenant are still set.
			RequestContext.set(null);
			assertFalse(PrivacyEnableManager.privacyDesenIsEnable());
			assertFalse(PrivacyEnableManager.privacyEncryptIsEnable());
			assertFalse(PrivacyEnableManager.privacyIsEnable());
			assertFalse(PrivacyEnableManager.privacyOldIsEnable());
		} finally {
			System.clearProperty(desen);
			System.clearProperty(encrypt);
			System.clearProperty("t9_tenant_sw_privacycenter.enable");
		}
	}

	@Test
	void oldSwitchFollowsItsPropertyElseTheFileSecurityParameterKeptPerAccountUntilClearCache() {
		RequestContextCreator.createBatch("t9_tenant_old", "t9_acct_old", "909201");
		String old = "t9_tenant_old_privacycenter.enable";
		try {
			// No property and no parameter row give false, and that answer is not cached.
			assertFalse(PrivacyEnableManager.privacyOldIsEnable(), "no parameter row");
			DB.execute(SYS, "insert into t_bas_sysparaconsole (fid, fformid) values (?, ?)", new Object[] {909202L, "bos_filesecurityparam"});
			DB.execute(SYS, "insert into t_bas_sysparameter (fid, fparamid, fdata) values (?, ?, ?)",
					new Object[] {909203L, 909202L, "{\"openprivacycenter\": true}"});
			assertTrue(PrivacyEnableManager.privacyOldIsEnable(), "a missing row is not kept");
			System.setProperty(old, "false");
			// A set property decides on its own; the parameter row still says true.
			assertFalse(PrivacyEnableManager.privacyOldIsEnable(), "the property wins over the parameter");
			System.clearProperty(old);

			DB.execute(SYS, "update t_bas_sysparameter set fdata = ? where fid = ?", new Object[] {"{\"openprivacycenter\": false}", 909203L});
			// The parameter now says false, but `t9_acct_old` keeps the true value it already
			// read.
			assertTrue(PrivacyEnableManager.privacyOldIsEnable(), "kept for the account");
			RequestContextCreator.createBatch("t9_tenant_old", "t9_acct_old2", "909201");
			// A second account in the same tenant reads the updated row and gets false.
			assertFalse(PrivacyEnableManager.privacyOldIsEnable(), "another account reads the parameter itself");
			RequestContextCreator.createBatch("t9_tenant_old", "t9_acct_old", "909201");
			// `clearCache` drops the kept value, so the original account also reads false
			// afterwards.
			PrivacyDataCenterManager.getEncryptService().clearCache();
			assertFalse(PrivacyEnableManager.privacyOldIsEnable(), "read again after clearCache");

			System.setProperty(old, "true");
			assertTrue(PrivacyEnableManager.privacyOldIsEnable());
		} finally {
			System.clearProperty(old);
			// Rows are removed in `finally` so a failed assertion cannot leave the parameter on
			// for later tests.
			DB.execute(SYS, "delete from t_bas_sysparameter where fid = ?", new Object[] {909203L});
			DB.execute(SYS, "delete from t_bas_sysparaconsole where fid = ?", new Object[] {909202L});
		}
	}

	@Test
	void globalControlRecordIsKeptPerAccountUntilClearCacheAndGivesTheEyeSwitch() {
		RequestContextCreator.createBatch("t9_tenant_gc", "t9_acct_gc", "909301");
		IPrivacyGlobalControl control = PrivacyCenterUtils.getService().getGlobalControl();
		// Runs with no global control record stored, so the first check sees nothing.
		withGlobalControl(null, () -> {
			assertNull(control.getGlobalControl());
			assertFalse(control.isEyeSwitch());
			BusinessDataServiceHelper.save(globalControl(909302L, "eyeswitch", true));
			// The record was missing before, so it is loaded now rather than served from the
			// cache.
			assertTrue(control.isEyeSwitch(), "a missing record is not kept");
			BusinessDataServiceHelper.save(globalControl(909302L, "eyeswitch", false));
			assertTrue(control.isEyeSwitch(), "kept for the account");

			RequestContextCreator.createBatch("t9_tenant_gc", "t9_acct_gc2", "909301");
			// The other account has nothing cached and loads the saved false value.
			assertFalse(control.isEyeSwitch(), "another account loads the record itself");
			RequestContextCreator.createBatch("t9_tenant_gc", "t9_acct_gc", "909301");
			PrivacyDataCenterManager.getEncryptService().clearCache();
			assertFalse(control.isEyeSwitch(), "loaded again after clearCache");
		});
	}

	@Test
	void loadingSchemesRecordsTheDesensitizeAndEncryptFeatures() throws InterruptedException {
		RequestContextCreator.createBatch(TENANT, "t9_acct_schemes", "909401");
		IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
		assertTrue(service.isDesensitizeField("t9_bill", "t9_idcard"));
		assertEquals(1, count(DESEN), "recorded when the schemes load");
		assertTrue(service.isEncryptField("t9_bill_t", "fidcard"));
		// Polls up to 100 times at 50 ms, at most 5 seconds, because the encrypt record arrives
		// asynchronously while the desensitize record is counted at once.
		for (int i = 0; i < 100 && count(ENCRYPT) == 0; i++) {
			Thread.sleep(50); // the encrypt record is sent from a pool thread
		}
		assertEquals(1, count(ENCRYPT));

		assertTrue(service.isDesensitizeField("t9_bill", "t9_idcard"));
		// A second scheme check for the same account adds no record while the schemes stay cached.
		assertEquals(1, count(DESEN), "not again while the schemes are cached");
	}

	@Test
	void loadingGrantsWithCheckDesenPermRecordsThePermissionAndCreatorFeatures() {
		RequestContextCreator.createBatch(TENANT, "t9_acct_grants", "909501");
		// Config row 909502 groups the two grants and is removed in `finally` with them.
		DB.execute(SYS, "insert into T_PRIVACY_SCHEME_CONFIG (fid, fgroupid) values (?, ?)", new Object[] {909502L, 0L});
		// Field grant: desensitize on forms, plaintext for export and print.
		grant(909503L, "t9_phone", "DESENSITIZE", "PLAINTEXT");
		// Grant on `creator`, the field tied to the `specialperm` value CREATOR.
		grant(909504L, "creator", "CLICKVIEW", "CLICKVIEW");
		try {
			withGlobalControl(globalControl(909505L, "checkdesenperm", true, "specialperm", "CREATOR"), () -> {
				// The FORM strategy comes from the `t9_phone` grant. With `checkdesenperm` on,
				// loading grants records one permission feature and one creator feature.
				assertEquals("DESENSITIZE", PrivacyDataCenterManager.getPermissionService()
						.getDesensitizeStrategy("t9_bill", "t9_phone", "FORM", null));
				assertEquals(1, count(PERM));
				assertEquals(1, count(CREATOR));
			});
		} finally {
			// Permuser rows are matched by 909501, the same value passed as the third argument to
			// `createBatch` above.
			DB.execute(SYS, "delete from t_privacy_scheme_permuser where fbasedataid = ?", new Object[] {909501L});
			DB.execute(SYS, "delete from t_privacy_desen_authority where fid = ?", new Object[] {909502L});
			DB.execute(SYS, "delete from T_PRIVACY_SCHEME_CONFIG where fid = ?", new Object[] {909502L});
		}
	}

	@Test
	void noRuleNoAlgorithmAndPlaintextGrantsRecordNothing() {
		RequestContextCreator.createBatch(TENANT, "t9_acct_rules", "909601");
		PrivacyFeatureLogManager features = PrivacyFeatureLogManager.INSTANCE;
		PrivacyEncryptModel empty = new PrivacyEncryptModel(), no = new PrivacyEncryptModel();
		empty.setDesensitizeRule("");
		empty.setEncryptAlgorithm("");
		no.setDesensitizeRule("NO");
		no.setEncryptAlgorithm("NO");
		// Empty and "NO" rules and algorithms must add no desensitize or encrypt record.
		features.recordDesensitizeLog(Map.of("t9_bill$$0", Map.of("f1", Map.of("default", empty), "f2", Map.of("default", no))));
		features.recordEncryptLog(Map.of("t9_bill_t", Map.of("f1", empty, "f2", no)));

		// Grants that are plaintext for form, export and print must add no permission or creator
		// record, even with `checkdesenperm` on.
		DesenAuthor plain = new DesenAuthor(), creator = new DesenAuthor();
		for (DesenAuthor a : List.of(plain, creator)) {
			a.setFormPolicy("PLAINTEXT");
			a.setExportPolicy("PLAINTEXT");
			a.setPrintPolicy("PLAINTEXT");
		}
		plain.setFieldIdent("t9_phone");
		creator.setFieldIdent("creator");
		withGlobalControl(globalControl(909602L, "checkdesenperm", true, "specialperm", "CREATOR"), () -> features
				.recordDesensitizePermissionLog(Map.of("t9_bill", Map.of("t9_phone", plain, "creator", creator)),
						PrivacyCenterUtils.getService().getGlobalControl()));
		assertEquals(List.of(), FEATURES);
	}

	@Test
	void aFailingCollectorNeverReachesTheCaller() {
		RequestContextCreator.createBatch(TENANT, "t9_acct_down", "909701");
		collectorFails = true;
		// The scheme check still returns true even though every publish to the collector's logger
		// throws.
		assertTrue(assertDoesNotThrow(() -> PrivacyDataCenterManager.getEncryptService().isDesensitizeField("t9_bill", "t9_idcard")));
	}

	private static long count(String code) {
		return FEATURES.stream().filter(m -> m.contains(code)).count();
	}

	/**
	 * Each grant goes under authority 909502 with one form policy and one shared policy for export
	 * and print. Its permuser row links the same entry id to 909501 with type "1".
	 */
	private static void grant(long entryId, String field, String formPolicy, String otherPolicy) {
		DB.execute(SYS, "insert into t_privacy_desen_authority (fentryid, fid, fentitynumber, ffieldident, fformpolicy, fexportpolicy,"
				+ " fprintpolicy) values (?, ?, ?, ?, ?, ?, ?)", new Object[] {entryId, 909502L, "t9_bill", field, formPolicy, otherPolicy, otherPolicy});
		DB.execute(SYS, "insert into t_privacy_scheme_permuser (fentryid, fbasedataid, ftype) values (?, ?, ?)",
				new Object[] {entryId, 909501L, "1"});
	}

	/** A privacy_global_control record with the given id and values (name, value, ...). */
	private static DynamicObject globalControl(long id, Object... values) {
		// A bare type with only `id`/`fid` as primary key is enough for `set` and `save` here.
		DynamicObjectType type = new DynamicObjectType(GC);
		type.setPrimaryKey(new DynamicProperty("id", "fid", Long.class));
		DynamicObject record = new DynamicObject(type);
		record.set("id", id);
		// Values are read in pairs. For example, ("checkdesenperm", true, "specialperm",
		// "CREATOR") sets two fields.
		for (int i = 0; i < values.length; i += 2) {
			record.set((String) values[i], values[i + 1]);
		}
		return record;
	}

	/**
	 * The entity store stand-in is shared by every account, and the host has one global control record: runs body with
	 * record (or none) as the only one, then puts back what other tests stored.
	 */
	private static void withGlobalControl(DynamicObject record, Runnable body) {
		QFilter[] all = new QFilter[0];
		// An empty filter array selects every record. The records are loaded before the delete so
		// the `finally` block can put them back.
		DynamicObject[] others = BusinessDataServiceHelper.load(GC, null, all);
		BusinessDataServiceHelper.delete(GC, all);
		try {
			if (record != null) {
				BusinessDataServiceHelper.save(record);
			}
			body.run();
		} finally {
			// Deleting again first removes whatever the body saved, so only the earlier records
			// are left after the restore.
			BusinessDataServiceHelper.delete(GC, all);
			BusinessDataServiceHelper.save(others);
		}
	}
}
