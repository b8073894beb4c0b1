/*
 * Stand-in for the host platform's PrivacyDataConstant: the error codes of privacy exceptions;
 * the message of each is the text passed with it.
 */
package kd.bos.db.privacy;

import kd.bos.exception.ErrorCode;

public class PrivacyDataConstant {

	public static final ErrorCode ERRORCODE = new ErrorCode("privacy.error", "%s");

	public static final ErrorCode WARNCODE = new ErrorCode("privacy.warn", "%s");
}
