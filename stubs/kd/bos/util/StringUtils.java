/*
 * Stand-in for the host platform's StringUtils (util flavour): the same checks as the dataentity
 * flavour.
 */
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
