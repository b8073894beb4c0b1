/*
 * Stand-in for the host platform's ResManager: returns the given text (there are no translated
 * resources), formatted with the arguments when any are passed.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String defaultText, String key, String project, Object... args) {
		if (args == null || args.length == 0) {
			return defaultText;
		}
		return String.format(defaultText, args);
	}
}
