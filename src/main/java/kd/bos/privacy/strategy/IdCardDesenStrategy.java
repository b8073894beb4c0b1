/*
 * Masks identity-card strings: a non-empty String of exactly 15 or 18 characters goes to the
 * inherited replace with start 6, end at its own length and '*', while null, empty, non-String or
 * other-length values all yield getDefaultValue().
 */
package kd.bos.privacy.strategy;

import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.util.StringUtils;

public class IdCardDesenStrategy extends AbstractDesensitizeStrategy {
    @Override
    protected String desensitizeInternal(PrivacyEncryptModel encryptModel, Object value) {
        if(value instanceof String && StringUtils.isNotEmpty((String)value)) {
            String val = (String) value;
            String ret;
            // Both accepted lengths take the same call; a 16-character value, for example, falls
            // through to the default.
            if(val.length()==15){
                ret = replace(val, 6, val.length(), '*');
            }else if(val.length()==18){
                ret = replace(val, 6, val.length(), '*');
            }else {
                ret = getDefaultValue();
            }
            return ret;
        }
        return getDefaultValue();
    }

    @Override
    public String getStrategyName() {
        return "IDCARD";
    }

    /**
     * 脱敏默认码值
     * @return 脱敏的默认码值
     */
    @Override
    protected String getDefaultValue() {
        return super.getDefaultValue();
    }
}
