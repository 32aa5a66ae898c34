/*
 * Represents a named block of user data in the user_block table, linked to a User and an OtherUser
 * whose deletion cascades to it. Its attributes sit in a separate table and are cached in a map
 * keyed by attribute name, filled by initORMData or put. The map and the enable, changed and
 * outdated flags have no column, so they are not saved with the row.
 */
package ru.zendavex.data.user;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Table(id="_id", name = "user_block")
public class UserBlock extends Model implements Serializable {
	
	@Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
	public User user;

	@Column(name = "otherUser", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
	public OtherUser otherUser;

	@Column(name = "name")
	public String name;
	/**
	 * Keeps insertion order, so getListAttr lists attributes in the order they were added. A
	 * second attribute with the same name replaces the first.
	 */
	private Map<String, UserBlockAttr> attrs = new LinkedHashMap<>();

    private boolean mEnable = true;

    private boolean isChanged = false;

    public boolean outDated = false;

    public UserBlock() {
        super();
    }

    /**
     * Finds the attribute rows whose userBlock column refers to this block and adds them by name,
     * replacing any cached entry with the same name.
     */
    public void initORMData() {
        List<UserBlockAttr> tempAttr = this.getMany(UserBlockAttr.class, "userBlock");

        if (tempAttr != null && tempAttr.size() > 0) {
            for (UserBlockAttr attr : tempAttr) {
                attrs.put(attr.name, attr);
            }
        }
    }

	public UserBlock(String name) {
		this.name = name;
	}

	public void put(UserBlockAttr attr) {
		attrs.put(attr.name, attr);
	}

	public List<UserBlockAttr> getListAttr() {
		return new ArrayList<>(attrs.values());
	}

    public boolean isEnable() {
        return this.mEnable;
    }

    public void setEnable(boolean enable) {
        this.mEnable = enable;
    }

    public UserBlockAttr getAttribut(String name) {
        return attrs.get(name);
    }

	/**
	 * Returns the live map, so changes made through it change this block, whereas getListAttr
	 * returns a new list.
	 */
	public Map<String, UserBlockAttr> getAttributesMap() {
		return attrs;
	}

	@Override
	public String toString() {
		return this.name;
	}

    public boolean isChanged() {
        return isChanged;
    }

    public void setChanged(boolean isChanged) {
        this.isChanged = isChanged;
    }
}
