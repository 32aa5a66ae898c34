/*
 * A date field that reuses the text field's conversions unchanged and differs only by reporting
 * EProfileType.DATE.
 */
package ru.zendavex.data.profile;

/**
 * Поле анкеты с датой; the value is kept and sent as text, as the server sends it
 */
public class ProfileAttrDate extends ProfileAttrString {

	public ProfileAttrDate(String aBlockName, String aName, String aDescription, String aIcon, String aFormat) {
		super(aBlockName, aName, aDescription, aIcon, aFormat);
	}

	@Override
	public EProfileType getType() {
		return EProfileType.DATE;
	}
}
