/*
 * Checks the IDCARD rule by its id through getDesenValueByRule, and the RuntimeException an
 * unknown rule id raises.
 */
package kd.bos.privacy.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.privacy.IPrivacyCenterService;
import kd.bos.dataentity.privacy.PrivacyCenterUtils;

class DesensitizeRuleTest {

	@Test
	void idCardRuleMasksFromSeventhPositionAndUnknownRuleFails() {
		IPrivacyCenterService service = PrivacyCenterUtils.getService();
		// IDCARD keeps the first six characters and masks the other 12 of the 18.
		assertEquals("110101************", service.getDesenValueByRule("IDCARD", "110101199003071234"));
		RuntimeException e = assertThrows(RuntimeException.class, () -> service.getDesenValueByRule("NOSUCHRULE", "x"));
		assertEquals("未找到相应脱敏策略。", e.getMessage());
	}
}
