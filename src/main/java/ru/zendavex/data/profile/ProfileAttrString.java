/*
 * Free-text questionnaire field that shows the stored value as it is and URL-encodes it for
 * requests.
 */
package ru.zendavex.data.profile;

import java.net.URLEncoder;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Текстовое поле анкеты
 */
public class ProfileAttrString extends ProfileAttrAbstract {

	public ProfileAttrString(String aBlockName, String aName, String aDescription, String aIcon, String aFormat) {
		super(aBlockName, aName, aDescription, aIcon, aFormat);
	}

	@Override
	public EProfileType getType() {
		return EProfileType.STRING;
	}

	@Override
	public String convertValueToString(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
		return aSingleBlockAttr != null ? aSingleBlockAttr.getValue() : "";
	}

	@Override
	public String convertValueToUrl(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
		// The one-argument URLEncoder.encode uses the platform default charset and turns spaces
		// into "+". A missing attribute encodes to "".
		return URLEncoder.encode(convertValueToString(aUser, aSingleBlockAttr));
	}
}
