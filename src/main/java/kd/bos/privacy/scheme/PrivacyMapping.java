/*
 * Reads the encrypt scheme currently configured for a table field.
 */
package kd.bos.privacy.scheme;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.privacy.model.IPrivacyConst;
import kd.bos.privacy.model.PrivacyEncryptModel;

/**
 * Only these six columns are copied into the model; the first matching row decides and any further
 * rows the query returns are ignored.
 */
public class PrivacyMapping {

	/**
	 * 查询表字段当前的加密方案，没有方案时返回null
	 */
	public static PrivacyEncryptModel queryPrivacyEncrypt(String tableName, String fieldName) {
		// Runs IPrivacyConst.SQL.QUERY_ENCRYPT on the sys route with the table and the field as
		// its two parameters; try-with-resources closes the data set on both returns.
		try (DataSet rs = DB.queryDataSet("PrivacyMapping.queryPrivacyEncrypt", DBRoute.of("sys"),
				IPrivacyConst.SQL.QUERY_ENCRYPT, new Object[] { tableName, fieldName })) {
			if (!rs.hasNext()) {
				return null;
			}
			Row row = rs.next();
			PrivacyEncryptModel model = new PrivacyEncryptModel();
			model.setTableName(row.getString("fencrypt_table_name"));
			model.setFieldName(row.getString("fencrypt_field_name"));
			model.setFieldIdent(row.getString("fencrypt_field_ident"));
			model.setEncryptAlgorithm(row.getString("fencrypt_algorithm"));
			model.setVersion(row.getInteger("fversion"));
			model.setEntityNumber(row.getString("fencrypt_entity_number"));
			return model;
		}
	}
}
