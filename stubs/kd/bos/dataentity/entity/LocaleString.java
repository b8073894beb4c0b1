/*
 * Stand-in for the host platform's LocaleString: a map of locale id to text; toString() gives the
 * text of the current language, else of the default language.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

	private static final long serialVersionUID = 1L;

	public LocaleString() {
	}

	@Override
	public String toString() {
		String text = get(String.valueOf(Lang.get()));
		if (text == null) {
			text = get(String.valueOf(Lang.defaultLang()));
		}
		return text == null ? "" : text;
	}
}
