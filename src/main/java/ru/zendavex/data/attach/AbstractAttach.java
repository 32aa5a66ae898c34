/*
 * Base for message attachments that maps between a type name such as "gift" or "image" and an
 * integer type code. Subclasses pass the name to the String constructor, which stores the matching
 * code in attachType. detectAttachType does the same lookup without an instance, and getAttachType
 * maps the code back to its name. All three lookups list the same five pairs, so a new type must
 * be added to each of them.
 */
package ru.zendavex.data.attach;

public abstract class AbstractAttach {
    public static final int ATTACH_TYPE_GIFT = 1;
    protected static final String ATTACH_TYPE_GIFT_NAME = "gift";

    public static final int ATTACH_TYPE_IMAGE = 2;
    protected static final String ATTACH_TYPE_IMAGE_NAME = "image";

    public static final int ATTACH_TYPE_STICKER = 3;
    protected static final String ATTACH_TYPE_STICKER_NAME = "stick";

    public static final int ATTACH_TYPE_GC_INVITE = 4;
    protected static final String ATTACH_TYPE_GC_INVITE_NAME = "gcinvite";

    public static final int ATTACH_TYPE_STREAM_GIFT = 5;
    protected static final String ATTACH_TYPE_STREAM_GIFT_NAME = "anim";

    /**
     * Тип аттача
     */
    public int attachType;


    AbstractAttach() {
    }

    /**
     * A name that matches none of the five, or a null name, leaves attachType at its default of 0,
     * which is not any type constant.
     */
    AbstractAttach(String aAttachType) {
        if (ATTACH_TYPE_GIFT_NAME.equals(aAttachType))
            attachType = ATTACH_TYPE_GIFT;
        else if (ATTACH_TYPE_IMAGE_NAME.equals(aAttachType))
            attachType = ATTACH_TYPE_IMAGE;
        else if (ATTACH_TYPE_STICKER_NAME.equals(aAttachType))
            attachType = ATTACH_TYPE_STICKER;
        else if (ATTACH_TYPE_GC_INVITE_NAME.equals(aAttachType))
            attachType = ATTACH_TYPE_GC_INVITE;
        else if (ATTACH_TYPE_STREAM_GIFT_NAME.equals(aAttachType))
            attachType = ATTACH_TYPE_STREAM_GIFT;
    }

    /**
     * Returns -1, not 0, for an unknown or null name; for example, "video" gives -1.
     */
    public static int detectAttachType(String aAttachType) {
        if (ATTACH_TYPE_GIFT_NAME.equals(aAttachType))
            return ATTACH_TYPE_GIFT;
        else if (ATTACH_TYPE_IMAGE_NAME.equals(aAttachType))
            return ATTACH_TYPE_IMAGE;
        else if (ATTACH_TYPE_STICKER_NAME.equals(aAttachType))
            return ATTACH_TYPE_STICKER;
        else if (ATTACH_TYPE_GC_INVITE_NAME.equals(aAttachType))
            return ATTACH_TYPE_GC_INVITE;
        else if (ATTACH_TYPE_STREAM_GIFT_NAME.equals(aAttachType))
            return ATTACH_TYPE_STREAM_GIFT;

        return -1;
    }

    /**
     * Returns null when attachType holds 0, -1 or any other code that is not listed.
     */
    public String getAttachType() {
        if (attachType == ATTACH_TYPE_GIFT)
            return ATTACH_TYPE_GIFT_NAME;
        else if (attachType == ATTACH_TYPE_IMAGE)
            return ATTACH_TYPE_IMAGE_NAME;
        else if (attachType == ATTACH_TYPE_STICKER)
            return ATTACH_TYPE_STICKER_NAME;
        else if (attachType == ATTACH_TYPE_GC_INVITE)
            return ATTACH_TYPE_GC_INVITE_NAME;
        else if (attachType == ATTACH_TYPE_STREAM_GIFT)
            return ATTACH_TYPE_STREAM_GIFT_NAME;

        return null;
    }

    /**
     * The shown implementations return an empty string rather than null when there is no media to
     * show.
     */
    public abstract String getMediaURL();

}
