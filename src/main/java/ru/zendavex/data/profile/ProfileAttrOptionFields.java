/*
 * Pairs a stored option key with its label; toString returns the label, so lists that show objects
 * display the text.
 */
package ru.zendavex.data.profile;

/**
 * Вариант значения поля анкеты: key is the stored value (for the multiple choice the 1-based
 * bit number), value the text shown.
 */
public class ProfileAttrOptionFields {
	public String key;
	public String value;

	public ProfileAttrOptionFields(String aKey, String aValue) {
		key = aKey;
		value = aValue;
	}

	@Override
	public String toString() {
		return value;
	}
}
