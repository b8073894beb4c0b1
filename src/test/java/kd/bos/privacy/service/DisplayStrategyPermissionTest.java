/*
 * Drives IPrivacyCenterService and the permission service as the host does, checking which display
 * strategy (PLAINTEXT, CLICKVIEW or DESENSITIZE) a field gets per operate type, and what masking
 * and the decrypt check then do. hostSetUp writes desensitize schemes for idcard and bankno of
 * t5_bill and six grants to USER, its user group, business role and role. Each test turns the
 * switches on, then rewrites the global control record through control, which also clears both
 * caches. Records differ in their creator so the CREATOR rule can be tested, while every request
 * runs as USER.
 */
package kd.bos.privacy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.privacy.IPrivacyCenterService;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.IPrivacyDataPermissionService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The display strategy of a desensitized field for the current user, the grants behind it, the
 * desensitization plugins and the decrypt check, as the host asks for them.
 */
class DisplayStrategyPermissionTest {

	private static final String TENANT = "t5_tenant";
	/**
	 * USER is the request user of every test; OTHER_USER only appears as the creator of a record.
	 */
	private static final long USER = 500101L;
	private static final long OTHER_USER = 500102L;
	private static final long SCHEME = 500201L;
	private static final String IDCARD = "110101199003071234";
	private static final String MASKED = "110101************";

	/**
	 * t5_bill has schemes for idcard and bankno only; phone has grants but no scheme, and remark
	 * has neither.
	 */
	private static final MainEntityType BILL = new MainEntityType("t5_bill", "t5_bill");
	/**
	 * Entity number test_pcbill, whose records the sample plugin test tells apart by billno.
	 */
	private static final MainEntityType PCBILL = new MainEntityType("test_pcbill", "t5_test_pcbill");
	private static final DynamicObjectType USER_TYPE = new DynamicObjectType("t5_user");
	private static long nextPk = 500900L;

	private final IPrivacyCenterService center = PrivacyCenterUtils.getService();

	@BeforeAll
	static void hostSetUp() {
		BILL.setPrimaryKey(new DynamicProperty("id", "fid", Long.class));
		for (String field : new String[] { "idcard", "phone", "bankno", "remark" }) {
			BILL.addProperty(new TextProp(field, "f" + field));
		}
		// record puts a USER_TYPE record with the given id here; under the CREATOR rule a bankno
		// record created by USER comes back PLAINTEXT.
		BILL.addProperty(new CreaterProp("creator", "fcreatorid"));
		PCBILL.setPrimaryKey(new DynamicProperty("id", "fid", Long.class));
		PCBILL.addProperty(new TextProp("textfield", "ftextfield"));
		PCBILL.addProperty(new TextProp("billno", "fbillno"));
		USER_TYPE.setPrimaryKey(new DynamicProperty("id", "fid", Long.class));

		sql("insert into t_privacy_scheme_config (fid, fgroupid) values (?, 0)", SCHEME);
		// Both schemes are enabled, in group 0, with rule IDCARD and display strategy CLICKVIEW.
		for (String field : new String[] { "idcard", "bankno" }) {
			sql("insert into t_privacy_scheme_desen (fid, fdense_entity_number, fdense_field_ident, fdense_field_type,"
					+ " fdesensitize_rule, fdesensitize_type, fdesenstrategy, fdesensitiz_status)"
					+ " values (?, 't5_bill', ?, '12', 'IDCARD', 'SYSTEM', 'CLICKVIEW', '1')", SCHEME, field);
		}
		// A grant is an authority row (entity, field, form/export/print policies) and the permitted
		// users, groups, business roles or roles that share its fentryid.
		grant(500401L, "t5_bill", "idcard", "PLAINTEXT", "CLICKVIEW", "DESENSITIZE", "fbasedataid", USER, "0");
		// ftype goes with the id column: 0 with USER itself, 1 with user group 500301, 2 with
		// business role 500302, 3 with role t5_role, as registered below.
		grant(500402L, "t5_bill", "idcard", "PLAINTEXT", "PLAINTEXT", "PLAINTEXT", "fbasedataid", 500301L, "1");
		grant(500403L, "t5_bill", "phone", "DESENSITIZE", "DESENSITIZE", "CLICKVIEW", "fbasedataid", 500301L, "1");
		grant(500404L, "t5_bill", "phone", "CLICKVIEW", "DESENSITIZE", "DESENSITIZE", "fbasedataid", 500302L, "2");
		grant(500405L, "t5_bill", "phone", "DESENSITIZE", "PLAINTEXT", "DESENSITIZE", "fpermrolesid", "t5_role", "3");
		grant(500406L, "test_pcbill", "textfield", "DESENSITIZE", "PLAINTEXT", "PLAINTEXT", "fbasedataid", USER, "0");
		// USER's groups, business roles and roles, which the phone grants 500403 to 500405 match.
		PermissionServiceHelper.registerUserGroups(USER, Set.of(500301L));
		PermissionServiceHelper.registerBizRoles(USER, List.of(500302L));
		PermissionServiceHelper.registerRoles(USER, Set.of("t5_role"));
	}

	@AfterAll
	static void hostTearDown() {
		BusinessDataServiceHelper.delete("privacy_global_control", new QFilter[0]);
	}

	@BeforeEach
	void switchesOn() {
		// Every test starts with the desensitize and encrypt switches on and the old switch off,
		// in a new request.
		switches("true", "true", "false");
	}

	@Test
	void switchesAndGlobalControlDecideBeforeAnyGrant() {
		IPrivacyDataPermissionService permission = PrivacyDataCenterManager.getPermissionService();
		control(Boolean.TRUE, null, null);
		switches("true", "false", "false");
		// Desensitize on but encrypt and old switches off: privacy counts as disabled and PRINT
		// comes back PLAINTEXT although USER's grant gives DESENSITIZE.
		assertFalse(permission.isPrivacyEnable());
		assertEquals("PLAINTEXT", center.getDesensitizeStrategy(prop(BILL, "idcard"), "PRINT", record(USER)));
		// With only the old switch on, privacy is enabled.
		switches("false", "false", "true");
		assertTrue(permission.isPrivacyEnable());
		switches("true", "true", "false");
		assertTrue(permission.isPrivacyEnable());
		assertEquals("DESENSITIZE", center.getDesensitizeStrategy(prop(BILL, "idcard"), "PRINT", record(USER)));
		assertFalse(permission.isSupportSearch());

		// With no control record, USER gets CLICKVIEW despite the grant, matching the schemes'
		// fdesenstrategy, and it is also the default strategy.
		control(null, null, null);
		assertEquals("CLICKVIEW", center.getDesensitizeStrategy(prop(BILL, "idcard"), "PRINT", record(USER)));
		assertEquals("CLICKVIEW", permission.getDefaultStrategy());
		assertFalse(permission.isSupportSearch());

		// checkdesenperm false gives the same CLICKVIEW as no record; the extra supportsearch pair
		// is what turns isSupportSearch on.
		control(Boolean.FALSE, null, null, "supportsearch", true);
		assertEquals("CLICKVIEW", center.getDesensitizeStrategy(prop(BILL, "idcard"), "PRINT", record(USER)));
		assertEquals("CLICKVIEW", permission.getDefaultStrategy());
		assertTrue(permission.isSupportSearch());
	}

	@Test
	void userGrantGivesItsPolicyPerOperateTypeAndClearCacheShowsAChange() {
		control(Boolean.TRUE, null, null);
		IDataEntityProperty idcard = prop(BILL, "idcard");
		assertEquals("PLAINTEXT", center.getDesensitizeStrategy(idcard, "FORM", record(USER)));
		// LIST gets PLAINTEXT, the same as the form policy of grant 500401.
		assertEquals("PLAINTEXT", center.getDesensitizeStrategy(idcard, "LIST", record(USER)));
		assertEquals("CLICKVIEW", center.getDesensitizeStrategy(idcard, "EXPORT", record(USER)));
		assertEquals("DESENSITIZE", center.getDesensitizeStrategy(idcard, "PRINT", record(USER)));
		// With checkdesenperm on, the default strategy is DESENSITIZE instead of CLICKVIEW.
		assertEquals("DESENSITIZE", PrivacyDataCenterManager.getPermissionService().getDefaultStrategy());

		sql("update t_privacy_desen_authority set fprintpolicy = 'CLICKVIEW' where fentryid = 500401");
		try {
			// A new request alone keeps the old DESENSITIZE; only clearCache on the permission
			// service shows the changed print policy.
			request();
			assertEquals("DESENSITIZE", center.getDesensitizeStrategy(idcard, "PRINT", record(USER)));
			PrivacyDataCenterManager.getPermissionService().clearCache();
			assertEquals("CLICKVIEW", center.getDesensitizeStrategy(idcard, "PRINT", record(USER)));
		} finally {
			// Restores grant 500401 and clears the cache so later tests see DESENSITIZE for print
			// again.
			sql("update t_privacy_desen_authority set fprintpolicy = 'DESENSITIZE' where fentryid = 500401");
			PrivacyDataCenterManager.getPermissionService().clearCache();
		}
	}

	@Test
	void groupAndRoleGrantsThenCreatorRuleThenSchemeFallback() {
		control(Boolean.TRUE, "CREATOR", "PLAINTEXT");
		IDataEntityProperty phone = prop(BILL, "phone");
		// The most permissive policy of the user's groups, business roles and roles.
		assertEquals("CLICKVIEW", center.getDesensitizeStrategy(phone, "FORM", record(OTHER_USER)));
		// PRINT: group CLICKVIEW, business role DESENSITIZE, role DESENSITIZE, giving CLICKVIEW;
		// EXPORT: DESENSITIZE, DESENSITIZE, PLAINTEXT, giving PLAINTEXT, so PLAINTEXT ranks above
		// CLICKVIEW and CLICKVIEW above DESENSITIZE.
		assertEquals("CLICKVIEW", center.getDesensitizeStrategy(phone, "PRINT", record(OTHER_USER)));
		assertEquals("PLAINTEXT", center.getDesensitizeStrategy(phone, "EXPORT", record(OTHER_USER)));
		// The user's own grant comes before a group's.
		assertEquals("DESENSITIZE", center.getDesensitizeStrategy(prop(BILL, "idcard"), "PRINT", record(OTHER_USER)));

		IDataEntityProperty bankno = prop(BILL, "bankno");
		// bankno has a scheme but no grant; created by USER, under CREATOR with rule PLAINTEXT it
		// gets PLAINTEXT on FORM and PRINT.
		assertEquals("PLAINTEXT", center.getDesensitizeStrategy(bankno, "FORM", record(USER)));
		assertEquals("PLAINTEXT", center.getDesensitizeStrategy(bankno, "PRINT", record(USER)));
		// Created by someone else, bankno falls back to CLICKVIEW on FORM but DESENSITIZE on
		// PRINT; remark, with no scheme at all, gets DESENSITIZE.
		assertEquals("CLICKVIEW", center.getDesensitizeStrategy(bankno, "FORM", record(OTHER_USER)));
		assertEquals("DESENSITIZE", center.getDesensitizeStrategy(bankno, "PRINT", record(OTHER_USER)));
		assertEquals("DESENSITIZE", center.getDesensitizeStrategy(prop(BILL, "remark"), "FORM", record(OTHER_USER)));

		// With OWNER, or with CREATOR and an empty rule, USER's own bankno record gets DESENSITIZE
		// on PRINT.
		control(Boolean.TRUE, "OWNER", "PLAINTEXT");
		assertEquals("DESENSITIZE", center.getDesensitizeStrategy(bankno, "PRINT", record(USER)));
		control(Boolean.TRUE, "CREATOR", "");
		assertEquals("DESENSITIZE", center.getDesensitizeStrategy(bankno, "PRINT", record(USER)));

		// Roles changed to ids of the same length are seen by the next request.
		assertEquals("CLICKVIEW", center.getDesensitizeStrategy(phone, "FORM", record(OTHER_USER)));
		// 500303 and t5_rolx have no grants, so only the group's DESENSITIZE is left for phone on
		// FORM.
		PermissionServiceHelper.registerBizRoles(USER, List.of(500303L));
		PermissionServiceHelper.registerRoles(USER, Set.of("t5_rolx"));
		try {
			request();
			assertEquals("DESENSITIZE", center.getDesensitizeStrategy(phone, "FORM", record(OTHER_USER)));
		} finally {
			PermissionServiceHelper.registerBizRoles(USER, List.of(500302L));
			PermissionServiceHelper.registerRoles(USER, Set.of("t5_role"));
		}
	}

	@Test
	void apiStrategyFollowsTheThirdPartyAppId() {
		control(Boolean.TRUE, null, null);
		// API without a third-party app id gives PLAINTEXT here; the same call in a request
		// carrying app id t5_app gives DESENSITIZE.
		assertEquals("PLAINTEXT", center.getDesensitizeStrategy(prop(BILL, "idcard"), "API", record(USER)));
		request();
		RequestContext.get().setApi3rdAppId("t5_app");
		assertEquals("DESENSITIZE", center.getDesensitizeStrategy(prop(BILL, "idcard"), "API", record(USER)));
	}

	@Test
	void samplePluginDecidesBeforeTheGrantsAndDefaultLeavesItToThem() {
		control(Boolean.TRUE, null, null);
		IDataEntityProperty text = prop(PCBILL, "textfield");
		// test_pcbill has no scheme row, and the answers follow billno, not USER's grant 500406
		// (FORM DESENSITIZE, EXPORT and PRINT PLAINTEXT): 1111 gets CLICKVIEW on LIST and FORM and
		// DESENSITIZE on PRINT and EXPORT, 2222 gets PLAINTEXT on FORM.
		assertEquals("CLICKVIEW", center.getDesensitizeStrategy(text, "LIST", pcbill("1111")));
		assertEquals("PLAINTEXT", center.getDesensitizeStrategy(text, "FORM", pcbill("2222")));
		assertEquals("CLICKVIEW", center.getDesensitizeStrategy(text, "FORM", pcbill("1111")));
		assertEquals("DESENSITIZE", center.getDesensitizeStrategy(text, "PRINT", pcbill("1111")));
		assertEquals("DESENSITIZE", center.getDesensitizeStrategy(text, "EXPORT", pcbill("1111")));
		// DEFAULT: the user's grant decides.
		assertEquals("DESENSITIZE", center.getDesensitizeStrategy(text, "FORM", pcbill("3333")));
		assertEquals("PLAINTEXT", center.getDesensitizeStrategy(text, "PRINT", pcbill("3333")));
		assertEquals("PLAINTEXT", center.getDesensitizeStrategy(text, "EXPORT", pcbill("3333")));
	}

	@Test
	void strategyDecidesMaskingAndTheDecryptCheck() {
		control(Boolean.TRUE, null, null);
		IDataEntityProperty idcard = prop(BILL, "idcard");
		// USER's own grant 500401 gives FORM PLAINTEXT, EXPORT CLICKVIEW and PRINT DESENSITIZE,
		// which the three cases below follow.
		DynamicObject rec = record(OTHER_USER);
		// FORM is PLAINTEXT for this user: not desensitized, plain value, decrypt allowed.
		assertFalse(center.isDesensitizeField(idcard, "zh_CN", "FORM", rec));
		assertEquals(IDCARD, center.getDesensitizeValue(idcard, "zh_CN", "FORM", rec, IDCARD));
		center.checkDecryptPermission(idcard, "FORM", "PC", rec);
		// EXPORT is CLICKVIEW: masked, but decrypt allowed.
		assertTrue(center.isDesensitizeField(idcard, "zh_CN", "EXPORT", rec));
		assertEquals(MASKED, center.getDesensitizeValue(idcard, "zh_CN", "EXPORT", rec, IDCARD));
		center.checkDecryptPermission(idcard, "EXPORT", "PC", rec);
		// PRINT is DESENSITIZE: masked, decrypt refused.
		assertTrue(center.isDesensitizeField(idcard, "zh_CN", "PRINT", rec));
		assertEquals(MASKED, center.getDesensitizeValue(idcard, "zh_CN", "PRINT", rec, IDCARD));
		KDException refused = assertThrows(KDException.class, () -> center.checkDecryptPermission(idcard, "PRINT", "PC", rec));
		assertEquals("没有权限查看明文。", refused.getMessage());
		// A field with no desensitize scheme is refused outright.
		KDException noData = assertThrows(KDException.class,
				() -> center.checkDecryptPermission(prop(BILL, "remark"), "FORM", "PC", rec));
		assertEquals("没有权限查看数据。", noData.getMessage());
	}

	private static void request() {
		RequestContextCreator.createBatch(TENANT, "t5_account", String.valueOf(USER));
	}

	private static void switches(String desen, String encrypt, String old) {
		// Property names are the tenant id plus a suffix; the old switch is _privacycenter.enable.
		System.setProperty(TENANT + "_privacydesencenter.enable", desen);
		System.setProperty(TENANT + "_privacyencrycenter.enable", encrypt);
		System.setProperty(TENANT + "_privacycenter.enable", old);
		request();
	}

	/**
	 * Replaces the privacy_global_control record (none when checkdesenperm is null), then clears the
	 * module's caches and starts a new request, as the host does after a change.
	 */
	private static void control(Boolean checkdesenperm, String specialperm, String desenrule, Object... more) {
		BusinessDataServiceHelper.delete("privacy_global_control", new QFilter[0]);
		if (checkdesenperm != null) {
			DynamicObject control = new DynamicObject(new DynamicObjectType("privacy_global_control"));
			control.set("checkdesenperm", checkdesenperm);
			control.set("specialperm", specialperm);
			control.set("desenrule", desenrule);
			// more holds name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
			// and a name that is not a String throws ClassCastException.
			for (int i = 0; i < more.length; i += 2) {
				control.set((String) more[i], more[i + 1]);
			}
			BusinessDataServiceHelper.save(control);
		}
		request();
		PrivacyDataCenterManager.getEncryptService().clearCache();
		PrivacyDataCenterManager.getPermissionService().clearCache();
	}

	private static IDataEntityProperty prop(MainEntityType type, String name) {
		return type.findProperty(name);
	}

	private static DynamicObject record(long creatorId) {
		// The creator is a USER_TYPE record carrying only its id; the bill takes the next id from
		// nextPk.
		DynamicObject creator = new DynamicObject(USER_TYPE);
		creator.set("id", creatorId);
		DynamicObject rec = new DynamicObject(BILL);
		rec.set("id", nextPk++);
		rec.set("creator", creator);
		return rec;
	}

	private static DynamicObject pcbill(String billno) {
		DynamicObject rec = new DynamicObject(PCBILL);
		rec.set("id", nextPk++);
		rec.set("billno", billno);
		return rec;
	}

	private static void grant(long entryId, String entity, String field, String form, String export, String print,
			String whoColumn, Object who, String type) {
		// Both rows share fentryid, which links the authority row to its permitted user, group or
		// role; every grant hangs under scheme 500201.
		sql("insert into t_privacy_desen_authority (fentryid, fid, fentitynumber, ffieldident, fformpolicy,"
				+ " fexportpolicy, fprintpolicy) values (?, ?, ?, ?, ?, ?, ?)", entryId, SCHEME, entity, field, form, export, print);
		// whoColumn is joined into the SQL text, so it must be a column name such as fbasedataid
		// or fpermrolesid.
		sql("insert into t_privacy_scheme_permuser (fentryid, " + whoColumn + ", ftype) values (?, ?, ?)", entryId, who, type);
	}

	private static void sql(String sql, Object... params) {
		DB.execute(DBRoute.of("sys"), sql, params);
	}
}
