/*
 * Stand-in for the host platform's EnabledLang: an enabled language, with its locale id and
 * whether it is the default one.
 */
package kd.bos.inte.api;

public class EnabledLang {

	public boolean isDefault;

	private final String number;

	public EnabledLang(String number, boolean isDefault) {
		this.number = number;
		this.isDefault = isDefault;
	}

	public String getNumber() {
		return number;
	}
}
