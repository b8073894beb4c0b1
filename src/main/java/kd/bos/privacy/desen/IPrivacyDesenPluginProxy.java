/*
 * Proxy that picks a desensitization strategy from a DesenContextArgs, with create fetching a
 * singleton registered under a fixed class name.
 */
package kd.bos.privacy.desen;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.LogFactory;

public interface IPrivacyDesenPluginProxy {

    DesenStrategy getDesenStrategy(DesenContextArgs args);

    public static IPrivacyDesenPluginProxy create() {
        IPrivacyDesenPluginProxy iPrivacyDesenPluginProxy = null;
        try {
            iPrivacyDesenPluginProxy = (IPrivacyDesenPluginProxy)
                    TypesContainer.getOrRegisterSingletonInstance("kd.bos.privacy.plugin.desen.PrivacyDesenPluginProxy");
        } catch (Throwable e) {
            LogFactory.getLog(IPrivacyDesenPluginProxy.class).error(e);
        }
        return iPrivacyDesenPluginProxy;
    }

}
