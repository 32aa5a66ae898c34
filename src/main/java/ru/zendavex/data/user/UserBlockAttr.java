/*
 * Maps one named attribute of a profile block to a database row tied to its UserBlock. The raw
 * value is kept as given and read back through getValue.
 */
package ru.zendavex.data.user;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;

/**
 * One attribute of a profile block: its name and the value as the server keeps it (an option
 * key, a bit mask, {"value","other"} JSON or plain text). "" means not set.
 */
@Table(id = "_id", name = "user_block_attr")
public class UserBlockAttr extends Model implements Serializable {

	/**
	 * The rows of a block's attributes go when the block row is deleted (cascade), and the column
	 * is indexed for lookups by block.
	 */
	@Column(name = "userBlock", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
	public UserBlock userBlock;

	@Column(name = "name")
	public String name;

	/**
	 * This may hold null; callers outside the package read it through getValue, which turns null
	 * into "".
	 */
	@Column(name = "mValue")
	String mValue;

	/**
	 * Not persisted; marks an attribute the last server reply did not confirm.
	 */
	public boolean outDated = false;

	public UserBlockAttr() {
		super();
	}

	public UserBlockAttr(String name, String value) {
		this.name = name;
		this.mValue = value;
	}

	/**
	 * Never null: an attribute without a value gives "".
	 */
	public String getValue() {
		return mValue != null ? mValue : "";
	}

	public void setValue(String value) {
		this.mValue = value;
	}
}
