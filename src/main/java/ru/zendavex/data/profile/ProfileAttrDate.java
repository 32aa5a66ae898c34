package ru.zendavex.data.profile;

import java.net.URLEncoder;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Поле анкеты с датой; the value is kept as the server sends it
 */
public class ProfileAttrDate extends ProfileAttrAbstract {

	public ProfileAttrDate(String aBlockName, String aName, String aDescription, String aIcon, String aFormat) {
		super(aBlockName, aName, aDescription, aIcon, aFormat);
	}

	@Override
	public EProfileType getType() {
		return EProfileType.DATE;
	}

	@Override
	public String convertValueToString(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
		return aSingleBlockAttr != null ? aSingleBlockAttr.getValue() : "";
	}

	@Override
	public String convertValueToUrl(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
		return URLEncoder.encode(convertValueToString(aUser, aSingleBlockAttr));
	}
}
