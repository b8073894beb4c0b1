/*
 * Stand-in for the host platform's IPrivacyDataStoreService: what the host ORM calls to keep the
 * encrypted copies of entity data when it saves and deletes entities.
 */
package kd.bos.db.privacy;

import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.MappingModel;

public interface IPrivacyDataStoreService {

	void savePrivacyData(DBRoute dbRoute, Object table, List<Object> shardingIds, Map<String, Object> initValues);

	void savePrivacyData(DBRoute dbRoute, Object table, String shardingTableName, String shardingFieldName,
			List<Object> shardingIds, Map<String, Object> initValues);

	void deletePrivacyData(DBRoute dbRoute, Object type, Object[] rootOids);

	void insertMapping(String entityNumber, String tableName, String fieldName, String dataClassify,
			String dbRouterStr, String isLocale, String pkName, String orderBy, Integer fieldType) throws Exception;

	void deleteMapping(String dbRouter, Map<String, MappingModel> delModels, String isLocale, String pkName)
			throws Exception;

	void updatePrivacyMapping(String dbRouter, String oldClassify, MappingModel mm, String isLocale, String pkName,
			String orderBy, Integer fieldType) throws Exception;

	Map<String, MappingModel> queryAllMappingModel(String tableName);
}
