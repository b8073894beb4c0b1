/*
 * Mutable bean that carries the entity, field, operation type and data object for one
 * desensitization decision. It is passed to IDesenPlugin and IPrivacyDesenPluginProxy strategy
 * methods. It does no validation; every field starts as null until the caller sets it.
 */
package kd.bos.privacy.desen;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DesenContextArgs {

    // 实体标识
    private String entity;

    // 字段标识
    private String prop;

    // 操作类型
    private DesenOperateType operateType;

    // 数据对象
    private Object dObj;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getProp() {
        return prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }

    public DesenOperateType getOperateType() {
        return operateType;
    }

    public void setOperateType(DesenOperateType operateType) {
        this.operateType = operateType;
    }

    public Object getdObj() {
        return dObj;
    }

    public void setdObj(Object dObj) {
        this.dObj = dObj;
    }

}
