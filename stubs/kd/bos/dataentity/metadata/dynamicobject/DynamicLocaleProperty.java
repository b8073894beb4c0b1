/*
 * Stand-in for the host platform's multilingual property: its value is a LocaleString, and its
 * texts are stored per language in the entity's <table>_l table.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ILocaleProperty;

public class DynamicLocaleProperty extends DynamicProperty implements ILocaleProperty {

	public DynamicLocaleProperty(String name, String alias) {
		super(name, alias, LocaleString.class);
	}
}
