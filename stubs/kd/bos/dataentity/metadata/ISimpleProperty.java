/*
 * Stand-in for the host platform's ISimpleProperty: a property holding one value.
 */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
