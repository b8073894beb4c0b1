/*
 * Stand-in for the host platform's ILocaleProperty: marks a multilingual property.
 */
package kd.bos.dataentity.metadata;

public interface ILocaleProperty extends IDataEntityProperty {
}
