/*
 * Stand-in for the host platform's Instance: one id for this running JVM.
 */
package kd.bos.instance;

import java.util.UUID;

public class Instance {

	private static final String INSTANCE_ID = UUID.randomUUID().toString();

	public static String getInstanceId() {
		return INSTANCE_ID;
	}
}
