/*
 * Named group of profile attributes, kept in insertion order and keyed by attribute name. A block
 * can also carry a description, an icon and a chapter header.
 */
package ru.zendavex.data.profile;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileBlock {
	 
    public final String name;

    private final Map<String, ProfileAttrAbstract> mAttrs = new LinkedHashMap<String, ProfileAttrAbstract>();
    private String mDescription;

    public String icon;
    public String chapter;
 
    public ProfileBlock(String aName) {
        name = aName;
    }

    public void putElement(ProfileAttrAbstract aAttr){
    	// A second attribute with the same name replaces the first but keeps the first one's
    	// position; null is ignored.
    	if (aAttr != null)
    		mAttrs.put(aAttr.name, aAttr);
    }

    public void clear() {
    	mAttrs.clear();
    }
 
    public Map<String, ProfileAttrAbstract> getElements(){
    	// Returns the live map, so changes made by callers affect the block.
    	return mAttrs;
    }

    public void setDescription(String aDescription){
        mDescription = aDescription;
    }

    public void setIcon(String aIcon) {
        icon = aIcon;
    }

    public void setChapterHeader(String aChapter) {
        chapter = aChapter;
    }

    public String getDescription(){
    	return mDescription;
    }

    public boolean hasChapterHeader() {
        // Returns false for null or empty text.
        return chapter != null && chapter.length() > 0;
    }

    public String getChapterHeader() {
        return chapter;
    }

    public String toString() {
        return name;
    }
}
