/*
 * Single-choice profile attribute that turns a stored value into a label for display and into
 * request parameters. The stored value is an option key. When mOther is set, it is instead a JSON
 * object whose "value" holds the key and whose "other" holds free text.
 */
package ru.zendavex.data.profile;

import java.net.URLEncoder;

import org.json.JSONObject;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Атрибут с одиночным выбором<br/>
 * Можно указать значение в поле другое
 */
public class ProfileAttrOptionSingle extends ProfileAttrAbstract {

	private final static String TAG = "ProfileAttrOptionSingle";

	private ProfileAttrOptionFields[] mFieldsAttr;
	/**
	 * Flag for the free-text variant. The display path tests it for any nonzero value, while the
	 * URL path tests it for exactly 1.
	 */
	private int mOther = 0;

	public ProfileAttrOptionSingle(String aBlockName, String aName, String aNameTags, String aTitle, String aImage) {
		super(aBlockName, aName, aNameTags, aTitle, aImage);
	}

	@Override
	public EProfileType getType() {
		return EProfileType.OPTION_SINGLE;
	}

	public void putElements(ProfileAttrOptionFields[] aFields){
		mFieldsAttr = aFields;
	}

	public ProfileAttrOptionFields[] getElements(){
		return mFieldsAttr;
	}

	public int getOther(){
		return mOther;
	}

	public boolean isOther(){
		return mOther == 1;
	}

	public void setOther(int aOther){
		mOther = aOther;
	}

	@Override
	public String convertValueToString(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
		String display = "";
		String val = aSingleBlockAttr.getValue() == null ? "" : aSingleBlockAttr.getValue();
		if (mOther != 0) {
			try {
				JSONObject jObject = new JSONObject(aSingleBlockAttr.getValue());
				val = jObject.get("value").toString();
				display = jObject.get("other").toString();
			} catch (Exception err) {
				// If parsing fails, val keeps the raw text and display stays empty.
				err.printStackTrace();
			}
		}
		
    	for (ProfileAttrOptionFields myFA : mFieldsAttr) {
			if (val.equals(myFA.key)) {
				// For example, {"value":"3","other":"dark"} with an option whose key is "3" and
				// label is "Red" gives "Red, dark".
				return display != null && display.length() > 0 ? myFA.value + ", " + display : myFA.value;
			}
		}
		// When no key matches, only the free text is returned, or "" when there is none.
		return display;
	}

	@Override
	public String convertValueToUrl(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
    	String val = aSingleBlockAttr != null ? aSingleBlockAttr.getValue() : "";
    	
    	String value = null;
		if (mOther == 1 && (val.length() > 0)) {
			StringBuilder sb = new StringBuilder(256);
			try {
				String other = "";
				if (val.length() > 0) {
					JSONObject jObject = new JSONObject(val);
					value = jObject.get("value").toString();
					other = jObject.optString("other", "");
				}
				// With attribute name "eye", value "3" and other "dark", the result is
				// "3&eyeo=dark"; an empty other adds no parameter.
				sb.append(value == null || value.length() == 0 ? "0" : value);
				if (other != null && other.length() > 0)
					sb.append("&").append(name).append("o=").append(URLEncoder.encode(other));
				return sb.toString();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		// Reached when the free-text variant is off or parsing failed; the whole raw value is
		// URL-encoded, and an empty value becomes "0".
		return val != null && val.length() != 0 ? URLEncoder.encode(val) : "0";
	}

}
