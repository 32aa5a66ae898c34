/*
 * Multiple-choice attribute whose stored value is an integer bitmask, where an option with key n
 * stands for bit n-1. When mOther is set, the stored value is JSON whose "value" holds the mask
 * and whose "other" holds free text. convertValueToString lists the labels of the set bits.
 * convertValueToUrl emits one "=on" parameter for each set bit.
 */
package ru.zendavex.data.profile;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.data.user.AbstractUser;
import ru.zendavex.data.user.UserBlockAttr;

/**
 * Множественный выбор
 */
public class ProfileAttrOptionsMulti extends ProfileAttrAbstract {

	private static final String TAG = "ProfileAttrOptionsMulti";


	private ProfileAttrOptionFields[] mFieldsAttr;
	private int mOther = 0;

	public ProfileAttrOptionsMulti(String aBlockName, String aName, String aNameTags, String aTitle, String aImage) {
		super(aBlockName, aName, aNameTags, aTitle, aImage);
	}

	public void putElements(ProfileAttrOptionFields[] aFields){
		mFieldsAttr = aFields;
	}

	public ProfileAttrOptionFields[] getFieldsAttr() {
		return mFieldsAttr;
	}

	public void setOther(int aOther){
		mOther = aOther;
	}

	public int getOther(){
		return mOther;
	}

	public boolean isOther(){
		return mOther == 1;
	}

	public EProfileType getType(){
		return EProfileType.OPTION_MULTI;
	}

	@Override
	public String convertValueToString(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
    	Integer nValue = 0;
		String other = "";
		try {
			StringBuilder display = new StringBuilder();

			if (mOther != 0) {
				try {
					JSONObject jObject = new JSONObject(aSingleBlockAttr.getValue());
					// optInt gives 0 when "value" is missing, so only the free text is shown.
					nValue = jObject.optInt("value");
					other = jObject.optString("other", "").trim();
				} catch (JSONException ex ) {
					// Raw text that is not JSON is read as a plain decimal mask, and a null or
					// empty value means 0.
					nValue = aSingleBlockAttr.getValue() != null && aSingleBlockAttr.getValue().length() > 0 ?
							Integer.parseInt(aSingleBlockAttr.getValue()) :
							0;
				}
			} else {
				nValue = aSingleBlockAttr.getValue() != null && aSingleBlockAttr.getValue().length() > 0 ?
						Integer.parseInt(aSingleBlockAttr.getValue()) :
						0;
			}

			boolean isFirst = true;
			for (ProfileAttrOptionFields myFA : mFieldsAttr) {
				// ключ варианта - номер бита в маске значения, начиная с 1
				int nTemp = (1 << Integer.parseInt(myFA.key)-1) & nValue;

				// For example, mask 5 (binary 101) matches keys "1" and "3", so options labelled
				// A, B and C display as "A, C".
				if (nTemp != 0) {
					if (!isFirst)
						display.append(", ");
					display.append(myFA.value);
					isFirst = false;
				}

			}

			// The free text goes last, after a comma when any label was printed.
			if (other != null && other.length() > 0) {
				if (!isFirst)
					display.append(", ");
				display.append(other);
			}

			return display.toString();
		} catch (Exception err) {
			// A non-numeric value or key ends up here, and then only the free text is returned.
			Log.e(TAG, "", err);
			return other;
		}
	}

	@Override
	public String convertValueToUrl(AbstractUser aUser, UserBlockAttr aSingleBlockAttr) {
    	Integer nValue = 0;
		try {
			String other = null;
			if (mOther != 0) {
				try {
					JSONObject jObject = new JSONObject(aSingleBlockAttr.getValue());
					// getInt throws when "value" is missing. The fallback then parses the JSON
					// text as an integer, which fails and sends control to the outer catch, so the
					// method returns "".
					nValue = jObject.getInt("value");
					other = jObject.optString("other", "").trim();
				} catch (JSONException err) {
                    err.printStackTrace();
                    nValue = aSingleBlockAttr != null && aSingleBlockAttr.getValue().length() > 0 ? Integer.parseInt(aSingleBlockAttr.getValue()) : 0;
				}
			} else
                nValue = aSingleBlockAttr != null && aSingleBlockAttr.getValue().length() > 0 ? Integer.parseInt(aSingleBlockAttr.getValue()) : 0;

			StringBuilder display = new StringBuilder(128);
			// The leading "on" is present even when no bit is set.
			display.append("on");
			for(ProfileAttrOptionFields mFA: mFieldsAttr) {
				int key = Integer.parseInt(mFA.key);
				int temp = (1 << key-1) & nValue;

				if (temp != 0) {
					// With name "hob" and mask 5, the result is "on&hob1=on&hob3=on".
					display.append("&").append(name).append(key).append("=on");
				}
			}
			// Only a flag of exactly 1 adds the free-text parameter, and it is added even when the
			// text is empty.
			if (mOther == 1)
				display.append("&").append(name).append("o=").append(other != null && other.length() != 0 ? URLEncoder.encode(other) : "");

			return display.toString();
		} catch (Exception err) {
			err.printStackTrace();
			return "";
		}
	}

}
