/*
 * Single-choice attribute that keeps separate option lists for male and female users and picks one
 * from the user's sexId. Stored values use the same format as the plain single choice: a plain
 * key, or a JSON object with "value" and "other". The two convert methods turn that value into a
 * display label or into request parameters.
 */
package ru.zendavex.data.profile;

import java.net.URLEncoder;

import org.json.JSONObject;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Атрибут с одиночным выбором, в зависимости от пола<br/>
 * Можно указать значение в поле другое
 */
public class ProfileAttrOptionSingleGender extends ProfileAttrAbstract {

	private final static String TAG = "ProfileAttrOptionSingleGender";

	private ProfileAttrOptionFields[] mFieldsMAttr;
	private ProfileAttrOptionFields[] mFieldsWAttr;
	private int mOther = 0;

	public ProfileAttrOptionSingleGender(String aBlockName, String aName, String aNameTags, String aTitle, String aImage) {
		super(aBlockName, aName, aNameTags, aTitle, aImage);
	}

	@Override
	public EProfileType getType() {
		return EProfileType.OPTION_SINGLE_GENDER;
	}

	public void putFieldsM(ProfileAttrOptionFields[] aFieldsM){
		mFieldsMAttr = aFieldsM;
	}

	public void putFieldsW(ProfileAttrOptionFields[] aFieldsW) {
		mFieldsWAttr = aFieldsW;
	}

	public void setOther(int aOther){
		mOther = aOther;
	}

	public boolean isOther(){
		return mOther == 1;
	}

	public ProfileAttrOptionFields[] getFieldsM(){
		return mFieldsMAttr;
	}

	public ProfileAttrOptionFields[] getFieldsW() {
		return mFieldsWAttr;
	}

	@Override
	public String convertValueToString(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
		ProfileAttrOptionFields[] myFieldsAttr;
		// sexId 1 selects the male list. Every other value, including 0, selects the female list,
		// so both lists must be set before display.
		if (1 == aUser.sexId)
			myFieldsAttr = mFieldsMAttr;
		else
			myFieldsAttr = mFieldsWAttr;

		String display = "";
		String val = aSingleBlockAttr.getValue() == null ? "" : aSingleBlockAttr.getValue();
		if (mOther != 0) {
			try {
				JSONObject jObject = new JSONObject(aSingleBlockAttr.getValue());
                val = jObject.get("value").toString();
				display = jObject.get("other").toString();
			} catch (Exception err) {
				// If parsing fails, val stays the raw text and display stays empty, so the raw key
				// is looked up instead.
				err.printStackTrace();
			}
		}
    	for (ProfileAttrOptionFields myFA : myFieldsAttr) {
			if (val.equals(myFA.key)) {
				// Returns the option label, followed by ", " and the free text when there is any.
				return display != null && display.length() > 0 ? myFA.value + ", " + display : myFA.value;
			}
		}
		return display;
	}

	@Override
	public String convertValueToUrl(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
    	String val = aSingleBlockAttr != null ? aSingleBlockAttr.getValue() : "";
    	
		if (mOther == 1 && (val.length() > 0)) {
			StringBuilder sb = new StringBuilder(256);
			try {
				JSONObject jObject = new JSONObject(val);
				String value = jObject.get("value").toString();
				sb.append(value == null || value.length() == 0 ? "0" : value);
				String other = jObject.optString("other", "");
				// Unlike the plain single choice, the "o=" parameter is always added; name "eye"
				// with value "3" and no other text gives "3&eyeo=".
				sb.append("&").append(name).append("o=").append(other != null && other.length() != 0 ? URLEncoder.encode(other) : "");
				return sb.toString();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		// Used when the free-text variant is off, the value is empty or JSON parsing failed; an
		// empty value becomes "0".
		return val.length() == 0 ? "0" : URLEncoder.encode(val);
	}

}
