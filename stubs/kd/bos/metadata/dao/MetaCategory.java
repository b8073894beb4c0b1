/*
 * Stand-in for the host platform's MetaCategory: which kind of metadata is read.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
	Form, Entity
}
