/*
 * Stand-in for the host platform's TextProp: a text field, possibly a password.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {

	private boolean password;

	public TextProp(String name, String alias) {
		super(name, alias, String.class);
	}

	public boolean isPassword() {
		return password;
	}

	/**
	 * Host side: marks the field as a password field.
	 */
	public void setPassword(boolean password) {
		this.password = password;
	}
}
