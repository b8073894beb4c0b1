/*
 * Checks, through PrivacyCenterUtils.getService(), how desensitize scheme rows written to the sys
 * database decide masking: an enabled scheme next to password, disabled and unconfigured fields,
 * per-locale rows, rules named by record id or by custom plugin, grouped schemes under the global
 * control record, the WithoutPerm calls, and a cache that hides later scheme rows. Each test
 * builds its own entity, inserts scheme rows with their own ids and starts a request for its own
 * account under tenant t4tenant. Tests that write privacy_global_control remove it in finally.
 */
package kd.bos.privacy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.IPrivacyCenterService;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.inte.api.InteServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Desensitization of entity fields, asked through PrivacyCenterUtils.getService() as the host
 * asks it, on schemes in T_PRIVACY_SCHEME_DESEN / T_PRIVACY_SCHEME_CONFIG.
 */
class DesensitizeFieldTest {

	private static final String ID = "110101199003071234";
	/**
	 * IDCARD keeps the first six of the 18 characters of ID and puts '*' on the other 12.
	 */
	private static final String MASKED = "110101************";
	/**
	 * The current user of every request here; the permission test also names it as the permitted
	 * user of its grant.
	 */
	private static final long USER = 4001L;

	private final IPrivacyCenterService center = PrivacyCenterUtils.getService();

	@BeforeAll
	static void switchOn() {
		// Both switches are named after tenant t4tenant, the tenant request uses; set once before
		// all tests, they stay on for the whole class.
		System.setProperty("t4tenant_privacydesencenter.enable", "true");
		System.setProperty("t4tenant_privacyencrycenter.enable", "true");
	}

	private static void request(String account) {
		RequestContextCreator.createBatch("t4tenant", account, String.valueOf(USER));
	}

	/** An enabled scheme row and its config row (the scheme's group). */
	private static void scheme(long fid, long group, String entity, String field, String fieldType, String locale,
			String rule, String type, String plugin) {
		// The config row puts the scheme in a group (0 in most tests); the desen row is always
		// written enabled with status '1', so a disabled scheme needs a later update.
		DB.execute(DBRoute.of("sys"), "insert into T_PRIVACY_SCHEME_CONFIG (fid, fgroupid) values (?, ?)",
				new Object[] { fid, group });
		DB.execute(DBRoute.of("sys"), "insert into T_PRIVACY_SCHEME_DESEN (fid, fdense_entity_number, fdense_field_ident,"
				+ " fdense_field_type, fdensefieldlocale, fdesensitize_rule, fdesensitize_type, fplugin, fdesensitiz_status)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?, '1')", new Object[] { fid, entity, field, fieldType, locale, rule, type, plugin });
	}

	/**
	 * Builds an unsaved record with only its id; the tests pass it as the row whose field is
	 * shown.
	 */
	private static DynamicObject record(DynamicObjectType type, Object id) {
		DynamicObject record = new DynamicObject(type);
		record.set("id", id);
		return record;
	}

	private static MainEntityType entity(String name) {
		MainEntityType type = new MainEntityType(name, "t_" + name);
		type.setPrimaryKey(new DynamicProperty("id", "fid", Long.class));
		return type;
	}

	private static TextProp text(MainEntityType type, String name) {
		TextProp prop = new TextProp(name, "f" + name);
		type.addProperty(prop);
		return prop;
	}

	/** Host side: the one privacy_global_control record, replacing any other (null removes it). */
	private static void globalControl(Map<String, Object> values) {
		// Deletes every control record first, so at most one exists after the call.
		BusinessDataServiceHelper.delete("privacy_global_control", new QFilter[0]);
		if (values != null) {
			DynamicObject control = record(entity("privacy_global_control"), 4901L);
			values.forEach(control::set);
			BusinessDataServiceHelper.save(control);
		}
	}

	/**
	 * Only the field with an enabled scheme is masked: t4pwd has a scheme but is a password field,
	 * t4off's scheme is set to status '0' after being written, and t4plain has none.
	 */
	@Test
	void systemSchemeMasksItsFieldOnly() {
		request("t4_acc_system");
		MainEntityType type = entity("t4_bill");
		TextProp idcard = text(type, "t4idcard");
		TextProp password = text(type, "t4pwd");
		password.setPassword(true);
		TextProp plain = text(type, "t4plain");
		TextProp off = text(type, "t4off");
		scheme(4001L, 0L, "t4_bill", "t4idcard", "12", null, "IDCARD", "SYSTEM", null);
		scheme(4002L, 0L, "t4_bill", "t4pwd", "12", null, "IDCARD", "SYSTEM", null);
		scheme(4003L, 0L, "t4_bill", "t4off", "12", null, "IDCARD", "SYSTEM", null);
		DB.execute(DBRoute.of("sys"), "update T_PRIVACY_SCHEME_DESEN set fdesensitiz_status = '0' where fid = ?",
				new Object[] { 4003L });
		DynamicObject bill = record(type, 1L);

		assertTrue(center.isDesensitizeField(idcard, "zh_CN", "FORM", bill));
		assertTrue(center.isDesensitizeField(idcard, "zh_CN", "LIST"));
		assertEquals(MASKED, center.getDesensitizeValue(idcard, "zh_CN", "FORM", bill, ID));
		// None of the three may count as desensitized, with or without a record, or change the
		// value; the field name in each message shows which one failed.
		for (TextProp prop : new TextProp[] { plain, password, off }) {
			assertFalse(center.isDesensitizeField(prop, "zh_CN", "FORM", bill), prop.getName());
			assertFalse(center.isDesensitizeField(prop, "zh_CN", "FORM"), prop.getName());
			assertEquals(ID, center.getDesensitizeValue(prop, "zh_CN", "FORM", bill, ID), prop.getName());
		}
	}

	@Test
	void localeRowsFollowRowsAndLocaleStringValues() {
		request("t4_acc_locale");
		MainEntityType type = entity("t4_loc_bill");
		DynamicLocaleProperty name = new DynamicLocaleProperty("t4name", "fname");
		type.addProperty(name);
		// The null-locale row masks with IDCARD, en_US uses rule NO and zh_TW uses FOLLOW, so with
		// three enabled languages zh_CN and zh_TW are masked and en_US is not.
		scheme(4011L, 0L, "t4_loc_bill", "t4name", "1112", null, "IDCARD", "SYSTEM", null);
		scheme(4012L, 0L, "t4_loc_bill", "t4name", "1112", "en_US", "NO", "SYSTEM", null);
		scheme(4013L, 0L, "t4_loc_bill", "t4name", "1112", "zh_TW", "FOLLOW", "SYSTEM", null);
		DynamicObject bill = record(type, 1L);
		try {
			// The enabled languages decide which locale rows apply; finally resets them to zh_CN
			// alone so later tests see one language.
			InteServiceImpl.setEnabledLangs("zh_CN", "en_US", "zh_TW");
			assertTrue(center.isDesensitizeField(name, "zh_CN", "LIST", bill));
			assertFalse(center.isDesensitizeField(name, "en_US", "LIST", bill));
			assertTrue(center.isDesensitizeField(name, "zh_TW", "LIST", bill));

			LocaleString value = new LocaleString();
			for (String locale : new String[] { "zh_CN", "en_US", "zh_TW", "ja_JP" }) {
				value.put(locale, ID);
			}
			// Each enabled locale of the LocaleString is masked on its own, and ja_JP, not among
			// the enabled languages, is missing from the result.
			assertEquals(Map.of("zh_CN", MASKED, "en_US", ID, "zh_TW", MASKED),
					center.getDesensitizeValue(name, "zh_CN", "LIST", bill, value));

			// one default language only: the default row serves every locale
			InteServiceImpl.setEnabledLangs("zh_CN");
			assertTrue(center.isDesensitizeField(name, "en_US", "LIST", bill));
		} finally {
			InteServiceImpl.setEnabledLangs("zh_CN");
		}
	}

	@Test
	void noRuleAndCustomPluginDecideMasking() {
		request("t4_acc_rules");
		MainEntityType type = entity("t4_rule_bill");
		TextProp byNoId = text(type, "t4nobyid");
		TextProp custom = text(type, "t4custom");
		TextProp customNoPlugin = text(type, "t4customnp");
		DynamicObjectType rules = entity("privacy_desen_rules");
		// Rules record 4801 has number NO; scheme 4031 names its rule by that id, and the field is
		// then not desensitized and its value comes back unchanged.
		DynamicObject noRule = record(rules, 4801L);
		noRule.set("number", "NO");
		BusinessDataServiceHelper.save(noRule);
		scheme(4031L, 0L, "t4_rule_bill", "t4nobyid", "12", null, "4801", "SYSTEM", null);
		// CUSTOM with plugin t4.DesenPlugin gives the masked value; CUSTOM with no plugin (scheme
		// 4033) is not desensitized at all.
		scheme(4032L, 0L, "t4_rule_bill", "t4custom", "12", null, "IDCARD", "CUSTOM", "t4.DesenPlugin");
		scheme(4033L, 0L, "t4_rule_bill", "t4customnp", "12", null, "IDCARD", "CUSTOM", null);
		DynamicObject bill = record(type, 1L);

		assertFalse(center.isDesensitizeField(byNoId, "zh_CN", "FORM", bill));
		assertEquals(ID, center.getDesensitizeValue(byNoId, "zh_CN", "FORM", bill, ID));
		assertTrue(center.isDesensitizeField(custom, "zh_CN", "FORM", bill));
		assertEquals(MASKED, center.getDesensitizeValue(custom, "zh_CN", "FORM", bill, ID));
		assertFalse(center.isDesensitizeField(customNoPlugin, "zh_CN", "FORM", bill));
	}

	@Test
	void groupedSchemeAppliesToRecordsOfItsGroup() {
		MainEntityType type = entity("t4_grp_bill");
		TextProp idcard = text(type, "t4idcard");
		type.addProperty(new DynamicProperty("t4dept", "fdeptid", DynamicObject.class));
		// group 0 does not mask; group 4401 (records whose t4dept is 4501) masks
		scheme(4021L, 0L, "t4_grp_bill", "t4idcard", "12", null, "NO", "SYSTEM", null);
		scheme(4022L, 4401L, "t4_grp_bill", "t4idcard", "12", null, "IDCARD", "SYSTEM", null);
		// Group 4401 lists base data id 4501 and names groupby 4601, whose entry binds the group
		// to field t4dept of t4_grp_bill.
		DynamicObject group = record(entity("privacy_group"), 4401L);
		group.set("data", "{\"basedataids\":[4501],\"fieldname\":\"4601\"}");
		DynamicObject groupBy = record(entity("privacy_groupby"), 4601L);
		groupBy.set("status", "C");
		DynamicObject byField = new DynamicObject(new DynamicObjectType("privacy_groupby_entry"));
		byField.set("fentity_number", "t4_grp_bill");
		byField.set("ffield_ident", "t4dept");
		groupBy.getDynamicObjectCollection("ffeildsentry").add(byField);
		BusinessDataServiceHelper.save(group, groupBy);
		MainEntityType dept = entity("t4_dept");
		// inGroup's department 4501 is in group 4401, so masking scheme 4022 applies; outside's
		// 4502 is not, which leaves scheme 4021 with rule NO.
		DynamicObject inGroup = record(type, 1L);
		inGroup.set("t4dept", record(dept, 4501L));
		DynamicObject outside = record(type, 2L);
		outside.set("t4dept", record(dept, 4502L));
		try {
			// groupmrg true turns grouping on; the request is started after the control record is
			// written, as the host does after a change.
			globalControl(Map.of("groupmrg", true));
			request("t4_acc_group");
			assertTrue(center.isDesensitizeField(idcard, "zh_CN", "FORM", inGroup));
			assertEquals(MASKED, center.getDesensitizeValue(idcard, "zh_CN", "FORM", inGroup, ID));
			assertFalse(center.isDesensitizeField(idcard, "zh_CN", "FORM", outside));
			assertEquals(ID, center.getDesensitizeValue(idcard, "zh_CN", "FORM", outside, ID));

			// With groupmrg false, even inGroup is not desensitized, read in a new request under
			// another account.
			globalControl(Map.of("groupmrg", false));
			request("t4_acc_group_off");
			assertFalse(center.isDesensitizeField(idcard, "zh_CN", "FORM", inGroup));
		} finally {
			globalControl(null);
		}
	}

	@Test
	void withoutPermMasksDespitePlaintextGrant() {
		MainEntityType type = entity("t4_perm_bill");
		TextProp idcard = text(type, "t4idcard");
		scheme(4041L, 0L, "t4_perm_bill", "t4idcard", "12", null, "IDCARD", "SYSTEM", null);
		// Authority row 4041 gives PLAINTEXT for form, export and print; the permuser row with the
		// same fentryid attaches it to USER.
		DB.execute(DBRoute.of("sys"), "insert into t_privacy_desen_authority (fentryid, fid, fentitynumber, ffieldident,"
				+ " fformpolicy, fexportpolicy, fprintpolicy) values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { 4041L, 4041L, "t4_perm_bill", "t4idcard", "PLAINTEXT", "PLAINTEXT", "PLAINTEXT" });
		DB.execute(DBRoute.of("sys"), "insert into t_privacy_scheme_permuser (fentryid, fbasedataid, ftype) values (?, ?, ?)",
				new Object[] { 4041L, USER, "1" });
		DynamicObject bill = record(type, 1L);
		try {
			// With checkdesenperm on and that grant, the plain calls return the value as is, while
			// the WithoutPerm calls ignore the grant and mask as the scheme says.
			globalControl(Map.of("checkdesenperm", true));
			request("t4_acc_perm");
			assertFalse(center.isDesensitizeField(idcard, "zh_CN", "FORM", bill));
			assertEquals(ID, center.getDesensitizeValue(idcard, "zh_CN", "FORM", bill, ID));
			assertTrue(center.isDesensitizeFieldWithoutPerm(idcard, "zh_CN", "FORM", bill));
			assertEquals(MASKED, center.getDesensitizeValueWithoutPerm(idcard, "zh_CN", "FORM", bill, ID));
		} finally {
			globalControl(null);
		}
	}

	@Test
	void clearDesensitizeCacheShowsSchemeWrittenLater() {
		request("t4_acc_clear");
		MainEntityType type = entity("t4_clr_bill");
		TextProp idcard = text(type, "t4idcard");
		// Asked before the scheme exists, the answer stays false after the row is inserted, until
		// clearDesensitizeCache runs.
		assertFalse(center.isDesensitizeField(idcard, "zh_CN", "FORM"));
		scheme(4051L, 0L, "t4_clr_bill", "t4idcard", "12", null, "IDCARD", "SYSTEM", null);
		assertFalse(center.isDesensitizeField(idcard, "zh_CN", "FORM"));

		PrivacyDataCenterManager.getEncryptService().clearDesensitizeCache();
		assertTrue(center.isDesensitizeField(idcard, "zh_CN", "FORM"));
		// A null record is accepted, and the ungrouped scheme masks the value.
		assertEquals(MASKED, center.getDesensitizeValue(idcard, "zh_CN", "FORM", null, ID));
	}
}
