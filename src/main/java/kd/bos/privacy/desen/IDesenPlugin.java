/*
 * Extension point with one strategy method for each display context: list, form, print and export.
 * Each method takes a DesenContextArgs and returns a DesenStrategy. DesenOperateType also has API,
 * which has no method here.
 */
package kd.bos.privacy.desen;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface IDesenPlugin {

    /**
     * 设置智能脱敏列表字段的显示策略
     * @param args 智能脱敏参数对象
     * @return 智能脱敏策略
     */
    public DesenStrategy getDesenStrategyByList(DesenContextArgs args);

    /**
     * 设置智能脱敏表单字段的显示策略
     * @param args 智能脱敏参数对象
     * @return 智能脱敏策略
     */
    public DesenStrategy getDesenStrategyByForm(DesenContextArgs args);

    /**
     * 设置智能脱敏打印字段的显示策略
     * @param args 智能脱敏参数对象
     * @return 智能脱敏策略
     */
    public DesenStrategy getDesenStrategyByPrint(DesenContextArgs args);

    /**
     * 设置智能脱敏导出字段的显示策略
     * @param args 智能脱敏参数对象
     * @return 智能脱敏策略
     */
    public DesenStrategy getDesenStrategyByExport(DesenContextArgs args);
}
