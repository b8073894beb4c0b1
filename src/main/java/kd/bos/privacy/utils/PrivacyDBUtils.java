/*
 * Writes PrivacyDataModel rows into the privacy table of a business table: insert, update (by
 * business id, field and locale, inserting when no row is there) and delete of a business id's
 * rows (only its locale's rows for multi-language models).
 */
package kd.bos.privacy.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.privacy.service.PrivacyTableBuilderService;

public class PrivacyDBUtils {

	/**
	 * %s is filled with the privacy table name; the fourteen values follow the order of the array
	 * built in insert.
	 */
	private static final String INSERT_SQL = "INSERT INTO %s (fpkid, fbizid, flocaleid, fdata, fhash, ffield, fcreatorid, fmodifierid, fmodifytime, fcreatetime, fversion, fencrypt, fshardingid, ffieldtype) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	public static void insert(DBRoute dbRoute, String tableName, List<PrivacyDataModel> models, boolean multiLang) {
		if (models == null || models.isEmpty()) {
			return;
		}
		// The privacy table name is derived from the business table by PrivacyTableBuilderService,
		// so callers pass the business table, not the privacy one.
		String pyTableName = PrivacyTableBuilderService.buildPrivacyTableName(tableName);
		List<Object[]> params = new ArrayList<>(models.size());
		for (PrivacyDataModel model : models) {
			// A fresh Date per model stamps both fmodifytime and fcreatetime, and fcreatorid and
			// fmodifierid are written as 0; each row also gets a new string id for fpkid.
			Date now = new Date();
			params.add(new Object[] { DB.genStringId(pyTableName), model.getBizId(), model.getLocaleId(),
					model.getEncryptValue(), model.getHash(), model.getFieldName(), 0L, 0L, now, now,
					model.getVersion(), model.getEncrypt(), model.getShardingId(), model.getFieldType() });
		}
		// All rows go to the database in one batch statement.
		DB.executeBatch(dbRoute, String.format(INSERT_SQL, pyTableName), params);
	}

	public static void update(DBRoute dbRoute, String tableName, List<PrivacyDataModel> models, boolean multiLang) {
		if (models == null || models.isEmpty()) {
			return;
		}
		String pyTableName = PrivacyTableBuilderService.buildPrivacyTableName(tableName);
		List<PrivacyDataModel> missing = new ArrayList<>();
		for (PrivacyDataModel model : models) {
			SqlBuilder sql = new SqlBuilder().append("UPDATE " + pyTableName
					+ " SET fdata = ?, fhash = ?, fversion = ?, fencrypt = ?, fshardingid = ?, ffieldtype = ?, fmodifytime = ?",
					model.getEncryptValue(), model.getHash(), model.getVersion(), model.getEncrypt(),
					model.getShardingId(), model.getFieldType(), new Date());
			sql.append(" WHERE fbizid = ? AND ffield = ?", model.getBizId(), model.getFieldName());
			// update matches on locale whatever multiLang is, so a model with a null locale only
			// finds rows whose flocaleid is null.
			appendLocale(sql, model.getLocaleId());
			// Zero rows updated means there is no privacy row yet for this business id, field and
			// locale; such models are collected and inserted together afterwards.
			if (DB.update(dbRoute, sql) == 0) {
				missing.add(model);
			}
		}
		insert(dbRoute, tableName, missing, multiLang);
	}

	public static void delete(DBRoute dbRoute, String tableName, List<PrivacyDataModel> models, boolean multiLang) {
		if (models == null || models.isEmpty()) {
			return;
		}
		String pyTableName = PrivacyTableBuilderService.buildPrivacyTableName(tableName);
		for (PrivacyDataModel model : models) {
			// Each model issues its own DELETE, so two models with the same business id and
			// multiLang false delete the same rows twice, the second finding none.
			SqlBuilder sql = new SqlBuilder().append("DELETE FROM " + pyTableName + " WHERE fbizid = ?", model.getBizId());
			if (multiLang) {
				appendLocale(sql, model.getLocaleId());
			}
			DB.update(dbRoute, sql);
		}
	}

	/**
	 * Wraps each id as a :fbizid parameter of the given SQL type, in the order of oids; a null
	 * array throws NullPointerException on oids.length.
	 */
	public static List<SqlParameter> getPKs(Object[] oids, int dbType) {
		List<SqlParameter> pks = new ArrayList<>(oids.length);
		for (Object oid : oids) {
			pks.add(new SqlParameter(":fbizid", dbType, oid));
		}
		return pks;
	}

	private static void appendLocale(SqlBuilder sql, String localeId) {
		// A null locale needs IS NULL, because flocaleid = ? with a null parameter matches no row
		// in SQL.
		if (localeId == null) {
			sql.append(" AND flocaleid IS NULL");
		} else {
			sql.append(" AND flocaleid = ?", localeId);
		}
	}
}
