/*
 * Stand-in for the host platform's ILocaleString: multilingual text, a map of locale id to text.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {
}
