/*
 * Contexts in which a desensitization strategy can be asked for.
 */
package kd.bos.privacy.desen;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum DesenOperateType {

    // 列表操作
    LIST,

    // 表单操作
    FORM,

    // 打印
    PRINT,

    // 导出
    EXPORT,

    // 接口调用
    API
}
