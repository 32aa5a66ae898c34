/*
 * Stores one photo of an album in the photo table and derives sized image addresses by rewriting
 * the stored URL with LPApplication.replaceFromEnd.
 */
package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;

import ru.zendavex.app.LPApplication;

@Table(name = "photo", id = "_id")
public class Photo extends Model implements Serializable {

	@Column(name = "mUrl")
	public String mUrl;
	
	@Column(name = "state")
	public int state;

	@Column(name = "intim")
	public int intim;

	/**
	 * Deleting the owning Album removes its photos through the CASCADE foreign key.
	 */
	@Column(name = "album", index = true, onDelete = Column.ForeignKeyAction.CASCADE)
	public Album album;
	
	@Column(name = "id")
	public int id;

	@Column(name = "name")
	public String name;
	
	public static final int PHOTO_STATE_NORMAL_AND_VISIBLE = 0;
	public static final int PHOTO_STATE_UNDER_MODERATION = 1;
	public static final int PHOTO_STATE_HIDDEN = 2;
	
	/**
	 * This field has no column, so it is not saved and starts false on every loaded instance.
	 */
	public boolean outDated = false;

	/**
	 * Returns an empty string, never null, when mUrl is null or empty.
	 */
	public String getImage100x100() {
		String ret = "";
		if (mUrl != null && mUrl.length() > 0) {
			ret = LPApplication.replaceFromEnd(mUrl, "@", "m_"); // получаем адрес фоточки 100х100
		}
		return ret;
	}
	
	/**
	 * Follows the same rule as getImage100x100, with b_ as the replacement text.
	 */
	public String getImage640x480() {
		String ret = "";
		if (mUrl != null && mUrl.length() > 0) {
			ret = LPApplication.replaceFromEnd(mUrl, "@", "b_"); // получаем адрес фоточки 640х480
		}
		return ret;
	}
	
	public void setUrl(String url) {
		mUrl = url;
	}
	
	public Photo getPhoto() {
		return this;
	}
}
