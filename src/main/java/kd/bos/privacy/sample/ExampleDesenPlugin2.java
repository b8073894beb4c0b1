/*
 * A plugin with no field-specific policy: list, form, print and export all return DEFAULT without
 * reading the context, so no entity, property or record can change the result.
 */
package kd.bos.privacy.sample;

import kd.bos.privacy.desen.DesenContextArgs;
import kd.bos.privacy.desen.DesenStrategy;
import kd.bos.privacy.desen.IDesenPlugin;

public class ExampleDesenPlugin2 implements IDesenPlugin {

	public DesenStrategy getDesenStrategyByList(DesenContextArgs desenContextArgs){
		return DesenStrategy.DEFAULT;
	}

	public DesenStrategy getDesenStrategyByForm(DesenContextArgs desenContextArgs){
		return DesenStrategy.DEFAULT;
	}

	public DesenStrategy getDesenStrategyByPrint(DesenContextArgs desenContextArgs){
		return DesenStrategy.DEFAULT;
    }
	public DesenStrategy getDesenStrategyByExport(DesenContextArgs desenContextArgs){
		return DesenStrategy.DEFAULT;
	}
}
