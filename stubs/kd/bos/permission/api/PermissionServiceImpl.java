/*
 * Stand-in for the host platform's encryption service: AES-GCM with a 128-bit key taken from the
 * SHA-256 of the scheme id's text; the ciphertext is Base64 of the random 12-byte IV followed by
 * the encrypted bytes and tag. A failure (text that is not this service's Base64, a wrong scheme,
 * a tampered value) answers success=false with a description. A null value stays null.
 */
package kd.bos.permission.api;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.privacy.utils.PrivacyDataConvertUtils;

public class PermissionServiceImpl implements PermissionService {

	private static final int IV_LENGTH = 12;

	private static final int TAG_BITS = 128;

	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public JSONObject encryptData(long schemeId, String bizData) {
		if (bizData == null) {
			return success(null);
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = cipher(Cipher.ENCRYPT_MODE, schemeId, iv);
			byte[] sealed = cipher.doFinal(bizData.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return success(Base64.getEncoder().encodeToString(out));
		} catch (GeneralSecurityException e) {
			return failure("encrypt failed: " + e);
		}
	}

	@Override
	public JSONObject decryptData(long schemeId, String bizData) {
		if (bizData == null) {
			return success(null);
		}
		try {
			return success(decrypt(schemeId, bizData));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return failure("decrypt failed: " + e);
		}
	}

	/**
	 * Decrypts every model with the scheme of its encrypt marker (the map key when the model has
	 * none) and sets its value, converted to the model's field type; stops at the first failure.
	 */
	@Override
	public SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData) {
		for (Map.Entry<String, List<PrivacyDataModel>> entry : bizData.entrySet()) {
			for (PrivacyDataModel model : entry.getValue()) {
				String scheme = model.getEncrypt() != null ? model.getEncrypt() : entry.getKey();
				JSONObject reply;
				try {
					reply = decryptData(Long.parseLong(scheme), model.getEncryptValue());
				} catch (NumberFormatException e) {
					reply = failure("no scheme for " + model.getTableName() + "." + model.getFieldName());
				}
				if (!Boolean.TRUE.equals(reply.getBoolean("success"))) {
					return new SchemeDataProcessingResult(false, reply.getString("description"));
				}
				model.setValue(PrivacyDataConvertUtils.convert(reply.getString("data"), model.getFieldType()));
			}
		}
		return new SchemeDataProcessingResult(true, null);
	}

	private static String decrypt(long schemeId, String bizData) throws GeneralSecurityException {
		byte[] in = Base64.getDecoder().decode(bizData);
		// Text that does not encode back to itself was altered, even where the decoder let it pass.
		if (in.length <= IV_LENGTH || !Base64.getEncoder().encodeToString(in).equals(bizData)) {
			throw new IllegalArgumentException("not a ciphertext of this service");
		}
		Cipher cipher = cipher(Cipher.DECRYPT_MODE, schemeId, Arrays.copyOf(in, IV_LENGTH));
		byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode, long schemeId, byte[] iv) throws GeneralSecurityException {
		byte[] digest = MessageDigest.getInstance("SHA-256")
				.digest(String.valueOf(schemeId).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest, 16), "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}

	private static JSONObject success(String data) {
		JSONObject reply = new JSONObject();
		reply.put("success", Boolean.TRUE);
		reply.put("data", data);
		return reply;
	}

	private static JSONObject failure(String description) {
		JSONObject reply = new JSONObject();
		reply.put("success", Boolean.FALSE);
		reply.put("description", description);
		return reply;
	}
}
