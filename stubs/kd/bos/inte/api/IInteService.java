/*
 * Stand-in for the host platform's IInteService: the internationalization service, which gives
 * the enabled languages; ServiceFactory hands out InteServiceImpl.
 */
package kd.bos.inte.api;

import java.util.List;

public interface IInteService {

	List<EnabledLang> getMultiLangEnabledLang();
}
