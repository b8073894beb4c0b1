/*
 * The start: plays the host's part for one tenant. It sets a request context, switches the
 * privacy center on, writes an encrypt scheme and a desensitize scheme for the id-card field of a
 * small customer entity, then runs an encode task and prints the privacy table, the business
 * table, the task and the scheme, and finally one masked id-card value.
 */
package example;

import java.sql.Types;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.privacy.model.IPrivacyConst;
import kd.bos.privacy.task.EncodeTask;
import kd.bos.privacy.task.TaskExecute;

public class PrivacyExample {

	private static final String TENANT = "example";
	private static final String ACCOUNT = "example-account";
	private static final DBRoute SYS = DBRoute.of("sys");

	public static void main(String[] args) throws Exception {
		Logger.getLogger("").setLevel(Level.WARNING);
		RequestContextCreator.createBatch(TENANT, ACCOUNT, "1001");
		System.setProperty(TENANT + "_privacydesencenter.enable", "true");
		System.setProperty(TENANT + "_privacyencrycenter.enable", "true");

		// The customer entity: table t_ex_customer, primary key fid, id-card field fidcard.
		MainEntityType customer = new MainEntityType("ex_customer", "t_ex_customer");
		customer.setPrimaryKey(new DynamicProperty("id", "fid", Long.class));
		TextProp idCard = new TextProp("idcard", "fidcard");
		customer.addProperty(idCard);
		EntityMetadataCache.putDataEntityType(customer);
		MetadataDao.register("ex_customer", new EntityMetadata("sys", new BillEntity("t_ex_customer", Types.BIGINT)));

		DB.execute(SYS, "create table t_ex_customer (fid bigint not null primary key, fname varchar(50), fidcard varchar(50))");
		String[][] customers = { { "1", "Li Lei", "110101199003071234" }, { "2", "Han Meimei", "440305198812120021" },
				{ "3", "Wang Fang", "320102197501015678" } };
		for (String[] c : customers) {
			DB.execute(SYS, "insert into t_ex_customer (fid, fname, fidcard) values (?, ?, ?)",
					new Object[] { Long.valueOf(c[0]), c[1], c[2] });
		}

		// Encrypt with scheme 1001; the task puts the scheme in force.
		DB.execute(SYS, "insert into t_privacy_scheme_encrypt (fencrypt_entity_number, fencrypt_table_name, fencrypt_field_name,"
				+ " fencrypt_field_ident, fencrypt_field_type, fencrypt_algorithm, fversion, fencrypt_status) values (?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { "ex_customer", "t_ex_customer", "fidcard", "idcard", "12", "1001", 1, "0" });
		// Mask the id card with the IDCARD rule.
		DB.execute(SYS, "insert into t_privacy_scheme_desen (fid, fdense_entity_number, fdense_field_ident, fdense_field_type,"
				+ " fdesensitize_rule, fdesensitize_type, fdesensitiz_status) values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { 1L, "ex_customer", "idcard", "12", "IDCARD", "SYSTEM", "1" });
		DB.execute(SYS, "insert into t_privacy_scheme_config (fid, fgroupid) values (?, ?)", new Object[] { 1L, 0L });

		// 1. Encode the id-card column into t_ex_customer_py.
		EncodeTask task = new EncodeTask();
		task.setTaskId(1L);
		task.setTaskType(IPrivacyConst.GLOBAL.TASKTYPE.ENCODE);
		task.setTaskStatus(IPrivacyConst.GLOBAL.TASKSTATUS.NOSTART);
		task.setTenantId(TENANT);
		task.setAccountId(ACCOUNT);
		task.setEntityNumber("ex_customer");
		task.setFieldIdent("idcard");
		task.setTableName("t_ex_customer");
		task.setPyTableName("t_ex_customer_py");
		task.setFieldName("fidcard");
		task.setFieldType(Types.VARCHAR);
		task.setPkName("fid");
		task.setPkType(Types.BIGINT);
		task.setDbRouter("sys");
		task.setIsLocale("FALSE");
		task.setSchemeId(1001L);
		task.save();
		Thread worker = new Thread(new TaskExecute(task), "privacy-encode");
		worker.start();
		worker.join();

		print("privacy table", "select fbizid, ffield, fencrypt, fdata from t_ex_customer_py order by fbizid");
		print("business table", "select fid, fname, fidcard from t_ex_customer order by fid");
		print("task", "select fid, ftask_status, ferrorlogs from t_privacy_task where fid = 1");
		print("scheme", "select fencrypt_field_name, fencrypt_status from t_privacy_scheme_encrypt where fencrypt_table_name = 't_ex_customer'");

		// 2. The masked id card as a list shows it.
		DynamicObject record = new DynamicObject(customer);
		record.set("id", 1L);
		Object masked = PrivacyCenterUtils.getService().getDesensitizeValue(idCard, "zh_CN", "LIST", record, customers[0][2]);
		System.out.println("masked id card: " + masked);
	}

	private static void print(String title, String sql) {
		System.out.println("== " + title);
		try (DataSet rows = DB.queryDataSet("PrivacyExample", SYS, sql)) {
			while (rows.hasNext()) {
				Row row = rows.next();
				StringBuilder line = new StringBuilder();
				for (String column : sql.substring(7, sql.indexOf(" from ")).split(", ")) {
					line.append(column).append('=').append(row.get(column)).append("  ");
				}
				System.out.println(line.toString().trim());
			}
		}
	}
}
