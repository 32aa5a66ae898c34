/*
 * Integer questionnaire field that shows the stored text trimmed and sends it as a request value,
 * falling back to "0" when it is absent.
 */
package ru.zendavex.data.profile;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Числовое поле анкеты в пределах min..max
 */
public class ProfileAttrInt extends ProfileAttrAbstract {

	/**
	 * The bounds are only stored here; the conversions below neither clamp nor check the value
	 * against them.
	 */
	public int min;
	public int max;

	public ProfileAttrInt(String aBlockName, String aName, String aDescription, String aIcon, String aFormat, int aMin, int aMax) {
		super(aBlockName, aName, aDescription, aIcon, aFormat);
		min = aMin;
		max = aMax;
	}

	@Override
	public EProfileType getType() {
		return EProfileType.INT;
	}

	/**
	 * The number as stored; "" when there is none.
	 */
	@Override
	public String convertValueToString(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
		return aSingleBlockAttr != null ? aSingleBlockAttr.getValue().trim() : "";
	}

	/**
	 * An empty value is sent as "0".
	 */
	@Override
	public String convertValueToUrl(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
		String val = convertValueToString(aUser, aSingleBlockAttr);
		// A stored " 25 " gives "25", while a blank value or a missing attribute gives "0".
		return val.length() > 0 ? val : "0";
	}
}
