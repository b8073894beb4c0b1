/*
 * Front end from entity properties to the privacy data center. Each public method returns a
 * neutral answer when PrivacyDataCenterManager is disabled or the property cannot be resolved.
 * Otherwise it turns the property into an entity number (the outermost entity, from
 * getEntityNumber) and a field name, then delegates to the encrypt service or the permission
 * service. Desensitisation checks combine both services: the encrypt service decides whether the
 * field is desensitised, and a PLAINTEXT strategy from the permission service overrides that. The
 * WithoutPerm variants skip the permission step. Encryption checks use the table alias plus table
 * group and the field alias instead.
 */
package kd.bos.privacy.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyCenterService;
import kd.bos.dataentity.privacy.IPrivacyGlobalControl;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.privacy.IPrivacyDataPermissionService;
import kd.bos.db.privacy.IPrivacyEncryptService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.lang.Lang;
import kd.bos.privacy.DesensitizeStrategyFactory;
import kd.bos.privacy.IDesensitizeStrategy;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.ScriptDeprecated;
import kd.sdk.annotation.SdkPublic;

/**
 * 敏感数据的相关的操作实现接口
 * 
 */
@ScriptDeprecated
@SdkPublic
public class PrivacyCenterService implements IPrivacyCenterService {
	
	/**
	 * 全局控制功能对象
	 */
	private IPrivacyGlobalControl globalControl = null;
	
	/**
	 * Each instance builds its own PrivacyGlobalControl, and getGlobalControl hands out that same
	 * object every time.
	 */
	public PrivacyCenterService() {
		globalControl = new PrivacyGlobalControl();
		
	}

	/**
	 * 判断某实体字段是否为加密字段
	 * 
	 * @param prop
	 *            实体属性对象
	 * @return true-为加密字段
	 */
	public boolean isEncryptField(IDataEntityProperty prop) {

		if (!PrivacyDataCenterManager.isEnable() || null == prop) {
			return false;
		}

		IDataEntityType entityType = prop.getParent();

		String tableName = null;
		if (null != entityType) {
			tableName = entityType.getAlias();
		}
		// Encryption is looked up by stored names, not logical ones. For example, a property with
		// alias f_name under a parent with alias t_bill and table group a is checked as table
		// t_bill_a, field f_name.
		String tableGroup = prop.getTableGroup();
		if (StringUtils.isNotEmpty(tableGroup)) {
			tableName = tableName + "_" + tableGroup;
		}
		String fieldName = prop.getAlias();
		// A property without a resolvable table or alias cannot be looked up and is reported as
		// not encrypted.
		if (StringUtils.isEmpty(tableName) || StringUtils.isEmpty(fieldName)) {
			return false;
		}

		IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();

		return service.isEncryptField(tableName, fieldName);
	}

	/**
	 * 判断某值某字段是否为脱敏字段
	 * 
	 * @param prop
	 *            实体属性
	 * @param localeId
	 *            多语言环境
	 * @param operateType
	 *            操作类型,如"FORM"
	 * @param dynamicObject
	 *            当前实体动态对象，可通过此对象拿到特性，例如单据类型、创建人等
	 * @return true-为脱敏字段
	 */
	public boolean isDesensitizeField(IDataEntityProperty prop, String localeId, String operateType, DynamicObject dynamicObject) {
		if (!PrivacyDataCenterManager.isEnable() || null == prop) {
			return false;
		}

		// 密码类型的统一明文
		if (prop instanceof TextProp && ((TextProp) prop).isPassword()) {
			return false;
		}

		// An empty locale falls back to the current language, so the locale-aware lookup below
		// always receives a value.
		if (StringUtils.isEmpty(localeId)) {
			localeId = Lang.get().toString();
		}

		IDataEntityType entityType = prop.getParent();

		// The outermost entity's number is used, so a property on an entry row is looked up under
		// its bill, not under the entry type.
		String entityNum = getEntityNumber(entityType);

		String fieldIdent = prop.getName();

		if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
			return false;
		}

		IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();

		boolean isDesen;
		// 如果是单据界面,且属性支持多语,则默认单据界面可以看到多语言所有值(与语言无关)
		if("FORM".equals(operateType) && (prop instanceof ILocaleProperty)) {
			isDesen = service.isDesensitizeField(entityNum, fieldIdent);
		} else {
			isDesen =  service.isDesensitizeField(entityNum, fieldIdent, localeId, dynamicObject);
		}
		// A desensitised field is still shown in clear when the permission service returns
		// PLAINTEXT for this entity, field, operation and record; any other strategy keeps it
		// desensitised.
		if(isDesen) {
			IPrivacyDataPermissionService permissionService = PrivacyDataCenterManager.getPermissionService();
			String strategy = permissionService.getDesensitizeStrategy(entityNum, fieldIdent, operateType, dynamicObject);
			if("PLAINTEXT".equals(strategy))
				isDesen = false;
		}
		return isDesen;
	}

	/**
	 * 判断某值某字段是否为脱敏字段
	 * 
	 * @param prop
	 *            实体属性
	 * @param localeId
	 *            多语言环境
	 * @param operateType
	 *            操作类型,如"FORM"
	 * @return true-为脱敏字段
	 */
	public boolean isDesensitizeField(IDataEntityProperty prop, String localeId, String operateType) {
		if (!PrivacyDataCenterManager.isEnable() || null == prop) {
			return false;
		}

		// 密码类型的统一明文
		if (prop instanceof TextProp && ((TextProp) prop).isPassword()) {
			return false;
		}

		if (StringUtils.isEmpty(localeId)) {
			localeId = Lang.get().toString();
		}

		IDataEntityType entityType = prop.getParent();

		String entityNum = getEntityNumber(entityType);

		String fieldIdent = prop.getName();

		if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
			return false;
		}

		IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();

		boolean isDesen;
		// 如果是单据界面,且属性支持多语,则默认单据界面可以看到多语言所有值(与语言无关)
		if("FORM".equals(operateType) && (prop instanceof ILocaleProperty)) {
			isDesen = service.isDesensitizeField(entityNum, fieldIdent);
		} else {
			// Same decision as the record-aware overload, but neither service receives a record,
			// so rules that depend on record features cannot apply.
			isDesen =  service.isDesensitizeField(entityNum, fieldIdent, localeId);
		}
		if(isDesen) {
			IPrivacyDataPermissionService permissionService = PrivacyDataCenterManager.getPermissionService();
			String strategy = permissionService.getDesensitizeStrategy(entityNum, fieldIdent, operateType);
			if("PLAINTEXT".equals(strategy))
				isDesen = false;
		}
		return isDesen;
	}
	
	/**
	 * 取表中加密字段集合
	 * 
	 * @param tableName 表名
	 * @return 加密字段集合
	 */
	public Set<String> getEncryptFields(String tableName) {
		
		// When disabled, the immutable empty set is returned, so callers must not add to the
		// result.
		if (!PrivacyDataCenterManager.isEnable()) {
			return Collections.emptySet();
		}
		
		return PrivacyDataCenterManager.getEncryptService().getEncryptFields(tableName);
	}

	/**
	 * 取脱敏值，需要使用的地方判断当前字段是否需要脱敏
	 * 
	 * @param prop
	 *            实体属性
	 * @param localeid
	 *            多语言环境
	 * @param operateType
	 *            操作类型,如"FORM"
	 * @param dynamicObject
	 *            当前实体动态对象，可通过此对象拿到特性，例如单据类型、创建人等
	 * @param value
	 *            需要脱敏的值
	 * @return 脱敏后的值
	 */
	public Object getDesensitizeValue(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value) {
		if (!PrivacyDataCenterManager.isEnable() || null == prop) {
			return value;
		}

		IDataEntityType entityType = prop.getParent();

		String entityNum = getEntityNumber(entityType);

		String fieldIdent = prop.getName();

		// Any property that cannot be resolved leaves the value untouched instead of failing.
		if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
			return value;
		}

		// This reuses the full check, including the password exemption and the PLAINTEXT override,
		// so only fields that really need masking reach the code below.
		if(!isDesensitizeField(prop, localeid, operateType, dynamicObject)) {
			return value;
		}

		IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
		IPrivacyDataPermissionService permissionService = PrivacyDataCenterManager.getPermissionService();
		String strategy = permissionService.getDesensitizeStrategy(entityNum, fieldIdent, operateType, dynamicObject);
		if("PLAINTEXT".equals(strategy))
			return value;

		// The caller's localeid is passed through as given; the current-language fallback applied
		// inside the check above does not carry over here.
		return service.getDesensitizeValue(entityNum, fieldIdent, localeid, dynamicObject, value);
	}

	/**
	 * 根据脱敏规则取脱敏数据
	 * 
	 * @param value
	 *            需要脱敏的值
	 * @param desenRuleId
	 *            脱敏规则ID
	 * @return 脱敏后的值
	 */
	public Object getDesenValueByRule(String desenRuleId, Object value) {
		// Try-with-resources closes the trace span even when no strategy is found and the
		// exception propagates. The rule id is tagged only on realtime spans.
		try(EntityTraceSpan span = EntityTracer.create("privacy", "getDesenValueByRule")) {

			if(span.isRealtime()) {
				span.addLocaleTag("desenRuleId", desenRuleId);
			}
			PrivacyEncryptModel encryptModel = new PrivacyEncryptModel();
			encryptModel.setDesensitizeRule(desenRuleId);

			// The strategy receives the value's type code together with the rule; an unrecognised
			// type gives an empty code.
			encryptModel.setFieldType(getFieldType(value));
			IDesensitizeStrategy strategy = DesensitizeStrategyFactory.getStrategy(desenRuleId);
			// An unknown rule id fails with a localised message instead of returning the value
			// unmasked.
			if (strategy == null) {
				throw new RuntimeException(ResManager.loadKDString("未找到相应脱敏策略。",
						"PrivacyCenterService_0", "bos-privacy-implement", new Object[0]));
			}
			return strategy.desensitize(encryptModel, value);
		}
	}
	
	/**
	 * 获取数据的类型
	 * 
	 * @param value
	 *            数据
	 * @return 数据的类型编码,无法识别时为空串
	 */
	private String getFieldType(Object value) {
		// Each supported value class maps to a fixed code string. Null matches none of the
		// instanceof tests and, like any other class, keeps the empty default.
		String fieldType = "";
		if (value instanceof String) {
			fieldType = "12";
		} else if (value instanceof Integer) {
			fieldType = "4";
		} else if (value instanceof BigDecimal) {
			fieldType = "3";
		} else if (value instanceof Long) {
			fieldType = "-5";
		} else if (value instanceof ILocaleString) {
			fieldType = "1112";
		} else if (value instanceof Date) {
			fieldType = "91";
		}

		return fieldType;
	}

	/**
	 * 取得相应字段处理策略 各策略返回值: PLAINTEXT, 明文, CLICKVIEW, 点击查看, DESENSITIZE,
	 * 脱敏, HIDDEN 隐藏, ENCRYPT 加密,
	 * 
	 * @param prop
	 *            实体属性
	 * @param operateType
	 *            操作类型,如"FORM"
	 * @return 展示策略
	 */
	public String getDesensitizeStrategy(IDataEntityProperty prop, String operateType) {
		// No record is passed, so rules that depend on record features are not applied.
		return getDesensitizeStrategy(prop, operateType, null);
	}

	/**
	 * 取得相应字段处理策略 各策略返回值: PLAINTEXT, 明文, CLICKVIEW, 点击查看, DESENSITIZE,
	 * 脱敏, HIDDEN 隐藏, ENCRYPT 加密,
	 * 
	 * @param prop
	 *            实体属性
	 * @param operateType
	 *            操作类型,如"FORM"
	 * @param dynamicObject
	 *            当前实体动态对象，可通过此对象拿到特性，例如单据类型、创建人等
	 * @return 展示策略；未启用时为明文
	 */
	public String getDesensitizeStrategy(IDataEntityProperty prop, String operateType, DynamicObject dynamicObject) {
		// When the center is disabled, everything is shown in clear. A missing property or
		// operation type, or an unresolvable entity or field, gets the permission service's
		// default strategy instead.
		if (!PrivacyDataCenterManager.isEnable()) {
			return "PLAINTEXT";
		}

		if (null == prop || StringUtils.isEmpty(operateType)) {
			return PrivacyDataCenterManager.getPermissionService().getDefaultStrategy();
		}

		IDataEntityType entityType = prop.getParent();

		String entityNum = getEntityNumber(entityType);

		String fieldIdent = prop.getName();

		if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
			return PrivacyDataCenterManager.getPermissionService().getDefaultStrategy();
		}

		return PrivacyDataCenterManager.getPermissionService().getDesensitizeStrategy(entityNum, fieldIdent, operateType, dynamicObject);
	}

	/**
	 * 权限检查，指定解密权限方法。对于未查看解密权限的数据，报错
	 * 
	 * @param prop
	 *            实体属性
	 * @param operateType
	 *            操作类型,如"FORM"
	 * @param operateTerminal
	 *            操作终端类型，为空时不做检查
	 */
	public void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal) {
		// Delegates without a record, so the permission check cannot use record features.
		checkDecryptPermission(prop, operateType, operateTerminal, null);
	}

	/**
	 * 权限检查，指定解密权限方法。对于未查看解密权限的数据，报错
	 * 
	 * @param prop
	 *            实体属性
	 * @param operateType
	 *            操作类型,如"FORM"
	 * @param operateTerminal
	 *            操作终端类型，为空时不做检查
	 * @param dynamicObject
	 *            当前实体动态对象，可通过此对象拿到特性，例如单据类型、创建人等
	 */
	public void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal, DynamicObject dynamicObject) {
		if(!PrivacyDataCenterManager.isEnable()) {
			return;
		}
		// A disabled center or any missing input returns silently with no check at all; a
		// rejection can only come from the permission service call at the end.
		if(null == prop || StringUtils.isEmpty(operateTerminal) || StringUtils.isEmpty(operateType)) {
			return;
		}

		IDataEntityType entityType = prop.getParent();

		String entityNum = getEntityNumber(entityType);
		String fieldName=prop.getName();

		if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldName)) {
			return;
		}

		PrivacyDataCenterManager.getPermissionService().checkDecryptPermission(entityNum, fieldName, operateType, operateTerminal, dynamicObject);
	}

	/**
	 * 判断某字段是否为脱敏字段，不考虑权限策略
	 * 
	 * @param prop
	 *            实体属性
	 * @param localeId
	 *            多语言环境
	 * @param operateType
	 *            操作类型,如"FORM"
	 * @param dynamicObject
	 *            当前实体动态对象
	 * @return true-为脱敏字段
	 */
	public boolean isDesensitizeFieldWithoutPerm(IDataEntityProperty prop, String localeId, String operateType, DynamicObject dynamicObject) {
		// Unlike isDesensitizeField, a password TextProp is not exempted here.
		if (!PrivacyDataCenterManager.isEnable() || null == prop) {
			return false;
		}

		if (StringUtils.isEmpty(localeId)) {
			localeId = Lang.get().toString();
		}

		IDataEntityType entityType = prop.getParent();

		String entityNum = getEntityNumber(entityType);

		String fieldIdent = prop.getName();

		if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
			return false;
		}

		IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();

		boolean isDesen;
		// 单据界面或多语属性时与语言无关
		if(!"FORM".equals(operateType) && !(prop instanceof ILocaleProperty)) {
			isDesen = service.isDesensitizeField(entityNum, fieldIdent, localeId, dynamicObject);
		} else {
			isDesen = service.isDesensitizeField(entityNum, fieldIdent);
		}
		return isDesen;
	}

	/**
	 * 取脱敏值，不考虑权限策略
	 * 
	 * @param prop
	 *            实体属性
	 * @param localeid
	 *            多语言环境
	 * @param operateType
	 *            操作类型,如"FORM"
	 * @param dynamicObject
	 *            当前实体动态对象
	 * @param value
	 *            需要脱敏的值
	 * @return 脱敏后的值
	 */
	public Object getDesensitizeValueWithoutPerm(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value) {
		if (!PrivacyDataCenterManager.isEnable() || null == prop) {
			return value;
		}

		IDataEntityType entityType = prop.getParent();

		String entityNum = getEntityNumber(entityType);

		String fieldIdent = prop.getName();

		if (StringUtils.isEmpty(entityNum) || StringUtils.isEmpty(fieldIdent)) {
			return value;
		}

		IPrivacyEncryptService service = PrivacyDataCenterManager.getEncryptService();
		// Only the locale-independent check is used, whatever the operation type or locale. No
		// permission strategy is consulted, so a PLAINTEXT grant does not stop the masking.
		if (!service.isDesensitizeField(entityNum, fieldIdent)) {
			return value;
		}

		return service.getDesensitizeValue(entityNum, fieldIdent, localeid, dynamicObject, value);
	}
	
	/**
	 * 获得实体的编码
	 * 
	 * @param entityType 实体的属性类型
	 * @return 实体的编码
	 */
	private String getEntityNumber(IDataEntityType entityType) {
		// Walks up the parent chain and overwrites the result at each step, so the outermost
		// entity wins; for an entry type whose parent is a bill, the bill's number is returned. A
		// QueryEntityType contributes its underlying entity name, and a null type gives null.
		String entityNum = null;
		while (null != entityType) {
			if (entityType instanceof QueryEntityType) {
				entityNum = ((QueryEntityType) entityType).getEntityName();
			} else {
				entityNum = entityType.getName();
			}
			entityType = entityType.getParent();
		}
		return entityNum;
	}

	/**
	 *获取全局控制功能接口
	 * @return IPrivacyGlobalControl
	 */
	@Override
	public IPrivacyGlobalControl getGlobalControl() {
		return this.globalControl;
	}

	/**
	 * 定义：获取实体类型下的加密字段
	 * 过程：
	 *	1 获取字段列表
	 * 	2 循环列表，判断字段是否加密
	 * 	3 遍历实体子实体如分录单据体等时，需要递归操作
	 *
	 *
	 * @param dt 实体类型
	 * @return 加密字段集
	 */
	public Set<String> getEncryptProps(IDataEntityType dt) {
		// A null type gives the immutable empty set; otherwise a fresh mutable set is built and
		// returned.
		if (dt == null) {
			return Collections.emptySet();
		}

		Set<String> set = new HashSet<String>(6);
		// Simple properties are tested directly. Collection properties recurse into their item
		// type, so encrypted fields in nested entries are merged in, and equal names at different
		// levels collapse into one entry.
		for (IDataEntityProperty p : dt.getProperties()) {
			if (p instanceof ISimpleProperty) {
				handleSimpleProperty(p, set);
			} else if (p instanceof ICollectionProperty) {
				Set<String> collSet = getEncryptProps(((ICollectionProperty) p).getItemType());
				set.addAll(collSet);
			}

		}

		return set;
	}

	private void handleSimpleProperty(IDataEntityProperty p, Set<String> set) {
		if (isEncryptField(p)) {
			// The set collects the logical property name, not the alias that isEncryptField
			// tested.
			set.add(p.getName());
		}
	}
}
