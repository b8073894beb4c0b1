/*
 * Finds the module's desensitize strategy whose name equals a rule id; null when no strategy has
 * that name.
 */
package kd.bos.privacy;

import kd.bos.privacy.strategy.IdCardDesenStrategy;

public class DesensitizeStrategyFactory {

	private static final IDesensitizeStrategy[] STRATEGIES = { new IdCardDesenStrategy() };

	public static IDesensitizeStrategy getStrategy(String rule) {
		for (IDesensitizeStrategy strategy : STRATEGIES) {
			if (strategy.getStrategyName().equals(rule)) {
				return strategy;
			}
		}
		return null;
	}
}
