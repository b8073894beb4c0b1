/*
 * Strategies a desensitization decision can return for showing a field.
 */
package kd.bos.privacy.desen;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum DesenStrategy {

    /**
     * 明文
     */
    PLAINTEXT,

    /**
     * 脱敏
     */
    DESENSITIZE,

    /**
     * 点击查看
     */
    CLICKVIEW,

    /**
     * 默认规则查看
     */
    DEFAULT
}
