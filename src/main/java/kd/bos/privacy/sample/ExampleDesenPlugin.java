/*
 * Picks a display strategy for the textfield and textfield1 properties of the test_pcbill and
 * wyq_pcreport entities in list, form, print and export contexts, and returns DEFAULT for every
 * other entity or property. The list path looks only at entity and property. Form and print also
 * need the record from the context: they pass a candidate strategy to getDesenStrategyByData,
 * which keeps it, switches to PLAINTEXT or falls back to DEFAULT depending on the record's billno.
 * Export reuses the print path unchanged.
 */
package kd.bos.privacy.sample;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.privacy.desen.DesenContextArgs;
import kd.bos.privacy.desen.DesenStrategy;
import kd.bos.privacy.desen.IDesenPlugin;

public class ExampleDesenPlugin implements IDesenPlugin {

	private static final Log log = LogFactory.getLog(ExampleDesenPlugin.class);

	/**
	 * The record is never read here, so on the two entities both properties always get CLICKVIEW,
	 * whatever the data, and any other property falls through to DEFAULT.
	 */
	public DesenStrategy getDesenStrategyByList(DesenContextArgs desenContextArgs){
		//防止影响其它实体这里只拦截自己的实体
		String entity = desenContextArgs.getEntity();
		String prop = desenContextArgs.getProp();
		if ("test_pcbill".equals(entity) || "wyq_pcreport".equals(entity)){
			DesenStrategy desenStrategy = null;
			if("textfield".equals(prop)){
				desenStrategy = DesenStrategy.CLICKVIEW;// 点击查看
			}else if("textfield1".equals(prop)){
				desenStrategy = DesenStrategy.CLICKVIEW;
			}
			if (null == desenStrategy){
				desenStrategy = DesenStrategy.DEFAULT;
			}
			return desenStrategy;
		}
		return DesenStrategy.DEFAULT;
	}

	public DesenStrategy getDesenStrategyByForm(DesenContextArgs desenContextArgs){
		//防止影响其它实体这里只拦截自己的实体
		String entity = desenContextArgs.getEntity();
		String prop = desenContextArgs.getProp();
		Object dObj = desenContextArgs.getdObj();
		if ("test_pcbill".equals(entity) || "wyq_pcreport".equals(entity)){
			// Without a DynamicObject the billno cannot be read, so the field keeps DEFAULT
			// instead of failing on the cast below.
			if (!(dObj instanceof DynamicObject))
				return DesenStrategy.DEFAULT;

			DesenStrategy desenStrategy = null;
			if("textfield".equals(prop)){
				desenStrategy = getDesenStrategyByData((DynamicObject)dObj, DesenStrategy.CLICKVIEW);// 点击查看
			}else if("textfield1".equals(prop)){
				desenStrategy = getDesenStrategyByData((DynamicObject)dObj, DesenStrategy.CLICKVIEW);
			}
			// Null here only means the property matched neither name, because
			// getDesenStrategyByData never returns null for a DynamicObject.
			if (null == desenStrategy){
				desenStrategy = DesenStrategy.DEFAULT;
			}
			return desenStrategy;
		}
		return DesenStrategy.DEFAULT;
	}

	public DesenStrategy getDesenStrategyByPrint(DesenContextArgs desenContextArgs){
		//防止影响其它实体这里只拦截自己的实体
		String entity = desenContextArgs.getEntity();
		String prop = desenContextArgs.getProp();
		Object dObj = desenContextArgs.getdObj();
		if ("test_pcbill".equals(entity) || "wyq_pcreport".equals(entity)){
			if (!(dObj instanceof DynamicObject))
				return DesenStrategy.DEFAULT;
			DesenStrategy desenStrategy = null;
			if("textfield".equals(prop)){
				desenStrategy =  getDesenStrategyByData((DynamicObject)dObj, DesenStrategy.DESENSITIZE); // 脱敏
			}else if("textfield1".equals(prop)){
				desenStrategy = getDesenStrategyByData((DynamicObject)dObj, DesenStrategy.DESENSITIZE);
			}
			if (null == desenStrategy){
				desenStrategy = DesenStrategy.DEFAULT;
			}
			// The decision is logged only on the print path, and export goes through it too, so
			// export decisions on these entities are logged as well.
			log.info("desenContextArgs.getEntity:{},desenContextArgs.getProp:{},desenContextArgs.getdObj:{}, desenStrategy:{}", desenContextArgs.getEntity(),
					desenContextArgs.getProp(), desenContextArgs.getdObj(), desenStrategy);
			return desenStrategy;
		}
		return DesenStrategy.DEFAULT;
    }

	public DesenStrategy getDesenStrategyByExport(DesenContextArgs desenContextArgs){
		return getDesenStrategyByPrint(desenContextArgs);
	}

	/**
	 * Only the two handled billno values change the outcome; any other value, including a null
	 * billno, gives DEFAULT.
	 */
	private static DesenStrategy getDesenStrategyByData(DynamicObject dObj, DesenStrategy strategyBy1111){
		if (!(dObj instanceof DynamicObject))
			return null;

		DesenStrategy desenStrategy;
		if("1111".equals(dObj.getString("billno"))){
			// 这里演示的是1111的单据编码使用传入的策略
			desenStrategy = strategyBy1111;
		}else if("2222".equals(dObj.getString("billno"))){
			// 这里演示的是2222的单据编码不脱敏,使用明文显示
			desenStrategy = DesenStrategy.PLAINTEXT;
		}else {
			desenStrategy = DesenStrategy.DEFAULT;
		}
		return desenStrategy;
	}
}
