/*
 * Stand-in for the host platform's ScriptDeprecated: marks a type as deprecated for scripts.
 */
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface ScriptDeprecated {
}
