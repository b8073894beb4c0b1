/*
 * Asks each IDesenPlugin registered with java.util.ServiceLoader for the display strategy of the
 * operate type; the first answer other than null and DEFAULT wins, otherwise null so the caller's
 * default chain decides. API has no plugin method.
 */
package kd.bos.privacy.plugin.desen;

import java.util.ServiceLoader;

import kd.bos.privacy.desen.DesenContextArgs;
import kd.bos.privacy.desen.DesenStrategy;
import kd.bos.privacy.desen.IDesenPlugin;
import kd.bos.privacy.desen.IPrivacyDesenPluginProxy;

public class PrivacyDesenPluginProxy implements IPrivacyDesenPluginProxy {

	@Override
	public DesenStrategy getDesenStrategy(DesenContextArgs args) {
		if (args.getOperateType() == null) {
			return null;
		}
		for (IDesenPlugin plugin : ServiceLoader.load(IDesenPlugin.class)) {
			DesenStrategy strategy;
			switch (args.getOperateType()) {
				case LIST:
					strategy = plugin.getDesenStrategyByList(args);
					break;
				case FORM:
					strategy = plugin.getDesenStrategyByForm(args);
					break;
				case PRINT:
					strategy = plugin.getDesenStrategyByPrint(args);
					break;
				case EXPORT:
					strategy = plugin.getDesenStrategyByExport(args);
					break;
				default:
					return null;
			}
			if (strategy != null && strategy != DesenStrategy.DEFAULT) {
				return strategy;
			}
		}
		return null;
	}
}
