/*
 * Stand-in for the host platform's PrivacyDataModel: one privacy value with its table and field,
 * business id, locale, plain value, ciphertext and the scheme id that made it (encrypt), version,
 * hashes, sharding id, field type (a java.sql.Types code) and desensitized value.
 */
package kd.bos.db.privacy.model;

public class PrivacyDataModel {

	private String tableName;

	private String fieldName;

	private Object bizId;

	private String id;

	private String localeId;

	private Object value;

	private String encryptValue;

	private String encrypt;

	private Integer version;

	private Integer fieldType;

	private Object shardingId;

	private String hash;

	private String fuzzyHash;

	private String desensitizeValue;

	private Object dynamicObject;

	private Object commonLang;

	private Object dataClassify;

	private Object pageTime;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Object getBizId() {
		return bizId;
	}

	public void setBizId(Object bizId) {
		this.bizId = bizId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocaleId() {
		return localeId;
	}

	public void setLocaleId(String localeId) {
		this.localeId = localeId;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getEncryptValue() {
		return encryptValue;
	}

	public void setEncryptValue(String encryptValue) {
		this.encryptValue = encryptValue;
	}

	public String getEncrypt() {
		return encrypt;
	}

	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Integer getFieldType() {
		return fieldType;
	}

	public void setFieldType(Integer fieldType) {
		this.fieldType = fieldType;
	}

	public Object getShardingId() {
		return shardingId;
	}

	public void setShardingId(Object shardingId) {
		this.shardingId = shardingId;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getFuzzyHash() {
		return fuzzyHash;
	}

	public void setFuzzyHash(String fuzzyHash) {
		this.fuzzyHash = fuzzyHash;
	}

	public String getDesensitizeValue() {
		return desensitizeValue;
	}

	public void setDesensitizeValue(String desensitizeValue) {
		this.desensitizeValue = desensitizeValue;
	}

	public Object getDynamicObject() {
		return dynamicObject;
	}

	public void setDynamicObject(Object dynamicObject) {
		this.dynamicObject = dynamicObject;
	}

	public Object getCommonLang() {
		return commonLang;
	}

	public void setCommonLang(Object commonLang) {
		this.commonLang = commonLang;
	}

	public Object getDataClassify() {
		return dataClassify;
	}

	public void setDataClassify(Object dataClassify) {
		this.dataClassify = dataClassify;
	}

	public Object getPageTime() {
		return pageTime;
	}

	public void setPageTime(Object pageTime) {
		this.pageTime = pageTime;
	}
}
