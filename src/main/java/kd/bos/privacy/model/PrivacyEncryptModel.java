/*
 * Carries one field's encryption and masking settings as a mutable bean. It holds the field's
 * identity (entity number, field identifier, table and column) and its encryption details
 * (algorithm, version, data-center, tenant and work-secret ids). It also holds masking details
 * (rule, type, locale, plugin, strategy) plus scheme and group ids. Every field is set through a
 * setter with no checks, so any of them may still hold its default when read.
 */
package kd.bos.privacy.model;

public class PrivacyEncryptModel {
	/**
	 * Deprecated string form of the scheme id. schemeId holds the id as a long, and the two are
	 * stored separately, so setting one leaves the other unchanged.
	 */
	private String encryptSchemeId;
	private String dataCenterId; //数据中心ID
	private String tenantId; //租户ID
	private String workSecretId; //工作机密ID
	private String encryptAlgorithm;
	/**
	 * Boxed so an unset version stays null. Unboxing it into an int while it is null throws
	 * NullPointerException.
	 */
	private Integer version;
	private String entityNumber;
	private String fieldIdent;
	private String desensitizeRule;
	private String desensitizeType;
	private String fieldLocale;
	private String plugin;
	private String tableName;
	private String fieldName;
	private String fieldType;
	/**
	 * Starts false. The getter isDesensitizeField and the setter setDesensitizeField expose it as
	 * a bean property named desensitizeField.
	 */
	private boolean isDesensitizeField=false;
	/**
	 * Primitive, so an unset id reads as 0 rather than null; groupId behaves the same way.
	 */
	private long schemeId;
	private long groupId; //分组ID

	private String desenStrategy;


	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}


	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getDataCenterId() {
		return dataCenterId;
	}

	public void setDataCenterId(String dataCenterId) {
		this.dataCenterId = dataCenterId;
	}

	@Deprecated
	public String getEncryptSchemeId() {
		return encryptSchemeId;
	}

	@Deprecated
	public void setEncryptSchemeId(String encryptSchemeId) {
		this.encryptSchemeId = encryptSchemeId;
	}

	public long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(long schemeId) {
		this.schemeId = schemeId;
	}

	public String getWorkSecretId() {
		return workSecretId;
	}

	public void setWorkSecretId(String workSecretId) {
		this.workSecretId = workSecretId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFieldLocale() {
		return fieldLocale;
	}

	public void setFieldLocale(String fieldLocale) {
		this.fieldLocale = fieldLocale;
	}

	public String getDesensitizeRule() {
		return desensitizeRule;
	}

	public void setDesensitizeRule(String desensitizeRule) {
		this.desensitizeRule = desensitizeRule;
	}

	public String getFieldIdent() {
		return fieldIdent;
	}

	public void setFieldIdent(String fieldIdent) {
		this.fieldIdent = fieldIdent;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEncryptAlgorithm() {
		return encryptAlgorithm;
	}

	public void setEncryptAlgorithm(String encryptAlgorithm) {
		this.encryptAlgorithm = encryptAlgorithm;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getDesensitizeType() {
		return desensitizeType;
	}

	public void setDesensitizeType(String desensitizeType) {
		this.desensitizeType = desensitizeType;
	}

	public String getPlugin() {
		return plugin;
	}

	public void setPlugin(String plugin) {
		this.plugin = plugin;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public boolean isDesensitizeField() {
		return isDesensitizeField;
	}

	public void setDesensitizeField(boolean desensitizeField) {
		isDesensitizeField = desensitizeField;
	}

    public String getDesenStrategy() {
        return desenStrategy;
    }

    public void setDesenStrategy(String desenStrategy) {
        this.desenStrategy = desenStrategy;
    }
}
