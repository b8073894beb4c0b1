/*
 * Stand-in for the host platform's MappingModel: a privacy field mapping, which the module only
 * passes through; it has no members the module uses.
 */
package kd.bos.db.privacy.model;

public class MappingModel {
}
