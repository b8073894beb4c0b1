/*
 * Stand-in for the host platform's internationalization service: answers the enabled languages,
 * zh_CN alone (as default) unless the host part sets others.
 */
package kd.bos.inte.api;

import java.util.ArrayList;
import java.util.List;

public class InteServiceImpl implements IInteService {

	private static volatile List<String> enabledLangs = List.of("zh_CN");

	/**
	 * Host side: sets the enabled languages by locale id; the first is the default.
	 */
	public static void setEnabledLangs(String... localeIds) {
		enabledLangs = List.of(localeIds);
	}

	@Override
	public List<EnabledLang> getMultiLangEnabledLang() {
		List<String> ids = enabledLangs;
		List<EnabledLang> langs = new ArrayList<>(ids.size());
		for (int i = 0; i < ids.size(); i++) {
			langs.add(new EnabledLang(ids.get(i), i == 0));
		}
		return langs;
	}
}
