/*
 * Stand-in for the host platform's PermissionService: encrypts and decrypts privacy data with a
 * scheme; ServiceFactory hands out PermissionServiceImpl. Replies to the single-value calls are
 * JSON with "success", "data" and (on failure) "description".
 */
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;

public interface PermissionService {

	JSONObject encryptData(long schemeId, String bizData);

	JSONObject decryptData(long schemeId, String bizData);

	SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData);
}
