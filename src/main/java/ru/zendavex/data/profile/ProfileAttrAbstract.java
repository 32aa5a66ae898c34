/*
 * Base of the questionnaire field descriptions, holding the metadata every field kind shares. Each
 * subclass reports its EProfileType and turns the user's stored attribute into display text and
 * into a request parameter. Callers look up the UserBlockAttr by name and pass it in with the
 * user; the attribute may be null.
 */
package ru.zendavex.data.profile;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Описание поля анкеты: имя, блок, подпись и формат вывода.<br/>
 * The value itself lives in the user's UserBlockAttr of the same name; subclasses turn it into
 * text for the screen and into a request parameter.
 */
public abstract class ProfileAttrAbstract {

	/** name of the block the field belongs to */
	public String parentBlockName;
	/** key of the field, the same as UserBlockAttr.name */
	public String name;
	/** caption shown to the user */
	public String description;
	public String icon;
	/** String.format pattern for the shown value; null or empty means the value as is */
	public String format;
	/** the last field of its block on the questionnaire screen */
	public boolean isLastInGroup = false;

	public ProfileAttrAbstract(String aBlockName, String aName, String aDescription, String aIcon, String aFormat) {
		parentBlockName = aBlockName;
		name = aName;
		description = aDescription;
		icon = aIcon;
		format = aFormat;
	}

	public void setIsLastInGroup(boolean aIsLast) {
		isLastInGroup = aIsLast;
	}

	/**
	 * ProfileAttrDate extends the string field yet returns DATE here, so field kinds should be
	 * told apart by this value and not by the Java class.
	 */
	public abstract EProfileType getType();

	/**
	 * Value for the screen; the attribute may be null when the user has none.
	 */
	public abstract String convertValueToString(AbstractUser aUser, UserBlockAttr aSingleBlockAttr);

	/**
	 * Value as a request parameter; the attribute may be null when the user has none.
	 */
	public abstract String convertValueToUrl(AbstractUser aUser, UserBlockAttr aSingleBlockAttr);
}
