/*
 * Holds one field's masking policies, one each for form display, export and print, keyed by entity
 * number and field identifier. getPolicyByOperateType picks one of them by an operate-type string.
 */
package kd.bos.privacy.model;

public class DesenAuthor {
	/**
	 * 实体编码
	 */
	private String entityNumber;
	/**
	 * 字段标识
	 */
	private String fieldIdent;
	/**
	 * 表单展示脱敏策略
	 */
	private String formPolicy;
	/**
	 * 导出脱敏策略
	 */
	private String exportPolicy;
	/**
	 * 打印脱敏策略
	 */
	private String printPolicy;
	
	public String getEntityNumber() {
		return entityNumber;
	}
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}
	public String getFieldIdent() {
		return fieldIdent;
	}
	public void setFieldIdent(String fieldIdent) {
		this.fieldIdent = fieldIdent;
	}
	public String getFormPolicy() {
		return formPolicy;
	}
	public void setFormPolicy(String formPolicy) {
		this.formPolicy = formPolicy;
	}
	public String getExportPolicy() {
		return exportPolicy;
	}
	public void setExportPolicy(String exportPolicy) {
		this.exportPolicy = exportPolicy;
	}
	public String getPrintPolicy() {
		return printPolicy;
	}
	public void setPrintPolicy(String printPolicy) {
		this.printPolicy = printPolicy;
	}
	
	/**
	 * Matching is exact and case-sensitive on "FORM", "EXPORT" or "PRINT". Any other value,
	 * including null or "form", returns null. A matched policy that was never set also returns
	 * null.
	 */
	public String getPolicyByOperateType(String operateType) {
		if ("FORM".equals(operateType)) {
			return getFormPolicy();
		} else if ("EXPORT".equals(operateType)) {
			return getExportPolicy();
		}else if ("PRINT".equals(operateType)) {
			return getPrintPolicy();
		}
		return null;
	}
}
