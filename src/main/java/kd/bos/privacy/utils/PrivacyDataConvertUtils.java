/*
 * Turns a field value into the text that is encrypted, and that text back into a value of the
 * field's java.sql.Types type: text stays text, BIGINT gives Long, INTEGER Integer, DECIMAL
 * BigDecimal, DATE and TIMESTAMP a Date (kept as epoch milliseconds).
 */
package kd.bos.privacy.utils;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

public class PrivacyDataConvertUtils {

	public static String convert(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}

	public static Object convert(String text, Integer fieldType) {
		if (text == null || fieldType == null) {
			return text;
		}
		switch (fieldType) {
			case Types.BIGINT:
				return Long.valueOf(text);
			case Types.INTEGER:
				return Integer.valueOf(text);
			case Types.DECIMAL:
			case Types.NUMERIC:
				return new BigDecimal(text);
			case Types.DATE:
			case Types.TIMESTAMP:
				return new Date(Long.parseLong(text));
			default:
				return text;
		}
	}
}
