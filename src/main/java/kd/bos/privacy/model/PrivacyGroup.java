/*
 * Mutable bean that pairs masking rule data with the entity number, field identifier, locale id
 * and group id it applies to.
 */
package kd.bos.privacy.model;

public class PrivacyGroup {

    private String ruleData;
    private String entityNumber;
    private String localeId;
    private String fieldIdent;
    /**
     * Boxed Long, so it may be null. Passing it to PrivacyEncryptModel.setGroupId, which takes a
     * long, auto-unboxes it and throws NullPointerException when it is null.
     */
    private Long groupId;


    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getRuleData() {
        return ruleData;
    }

    public void setRuleData(String ruleData) {
        this.ruleData = ruleData;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getLocaleId() {
        return localeId;
    }

    public void setLocaleId(String localeId) {
        this.localeId = localeId;
    }

    public String getFieldIdent() {
        return fieldIdent;
    }

    public void setFieldIdent(String fieldIdent) {
        this.fieldIdent = fieldIdent;
    }

}
