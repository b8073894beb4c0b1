/*
 * Stand-in for the host platform's IPrivacyCenterService: what the host asks the privacy center
 * about entity properties (encrypted fields, desensitization and its display strategy).
 */
package kd.bos.dataentity.privacy;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public interface IPrivacyCenterService {

	IPrivacyGlobalControl getGlobalControl();

	boolean isEncryptField(IDataEntityProperty prop);

	boolean isDesensitizeField(IDataEntityProperty prop, String localeId, String operateType);

	boolean isDesensitizeField(IDataEntityProperty prop, String localeId, String operateType, DynamicObject dynamicObject);

	Set<String> getEncryptFields(String tableName);

	Object getDesensitizeValue(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value);

	Object getDesenValueByRule(String desenRuleId, Object value);

	String getDesensitizeStrategy(IDataEntityProperty prop, String operateType);

	String getDesensitizeStrategy(IDataEntityProperty prop, String operateType, DynamicObject dynamicObject);

	void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal);

	void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal, DynamicObject dynamicObject);

	boolean isDesensitizeFieldWithoutPerm(IDataEntityProperty prop, String localeId, String operateType, DynamicObject dynamicObject);

	Object getDesensitizeValueWithoutPerm(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value);

	Set<String> getEncryptProps(IDataEntityType dt);
}
