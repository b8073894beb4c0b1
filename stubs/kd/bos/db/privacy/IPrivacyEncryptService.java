/*
 * Stand-in for the host platform's IPrivacyEncryptService: which fields are encrypted or
 * desensitized, encrypting and decrypting privacy values, and the service's caches.
 */
package kd.bos.db.privacy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.privacy.model.PrivacyDataModel;

public interface IPrivacyEncryptService {

	boolean isEncryptField(String tableName, String fieldName);

	boolean isDesensitizeField(String entityNumber, String fieldIdent);

	boolean isDesensitizeField(String entityNumber, String fieldIdent, String localeId);

	boolean isDesensitizeField(String entityNumber, String fieldIdent, String localeId, Object dynamicObject);

	Set<String> getEncryptFields(String tableName);

	Object getDesensitizeValue(String entityNum, String fieldIdent, String localeId, Object dynamicObject, Object value);

	void encode(List<PrivacyDataModel> modelList) throws Exception;

	void encode(PrivacyDataModel model) throws Exception;

	void encodeWhenMigrate(List<PrivacyDataModel> modelList) throws Exception;

	void decode(List<PrivacyDataModel> list) throws Exception;

	void decode(PrivacyDataModel model) throws Exception;

	void decode(Map<String, List<PrivacyDataModel>> modelList) throws Exception;

	void decode(List<PrivacyDataModel> modelList, String encrypt, Integer version) throws Exception;

	void buildFuzzyHash(PrivacyDataModel model);

	void clearCache();

	void clearCache(String cacheKey);

	void clearEncryptCache();

	void clearDesensitizeCache();
}
