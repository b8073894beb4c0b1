/*
 * Stand-in for the host platform's IPrivacyGlobalControl: gives the privacy global-control record
 * (null when there is none) and its eye switch.
 */
package kd.bos.dataentity.privacy;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPrivacyGlobalControl {

	DynamicObject getGlobalControl();

	boolean isEyeSwitch();
}
