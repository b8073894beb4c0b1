/*
 * Asks each IDesenPlugin registered with java.util.ServiceLoader (loaded once, when the singleton
 * is created) for the display strategy of the operate type; the first answer other than null and
 * DEFAULT wins, otherwise null so the caller's default chain decides. API has no plugin method.
 */
package kd.bos.privacy.plugin.desen;

import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import kd.bos.privacy.desen.DesenContextArgs;
import kd.bos.privacy.desen.DesenStrategy;
import kd.bos.privacy.desen.IDesenPlugin;
import kd.bos.privacy.desen.IPrivacyDesenPluginProxy;

public class PrivacyDesenPluginProxy implements IPrivacyDesenPluginProxy {

	/**
	 * 已注册的脱敏插件，单例创建时加载一次
	 */
	private final List<IDesenPlugin> plugins = ServiceLoader.load(IDesenPlugin.class).stream()
			.map(ServiceLoader.Provider::get).collect(Collectors.toList());

	@Override
	public DesenStrategy getDesenStrategy(DesenContextArgs args) {
		if (args.getOperateType() == null) {
			return null;
		}
		for (IDesenPlugin plugin : plugins) {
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
