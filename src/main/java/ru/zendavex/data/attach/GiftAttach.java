/*
 * Gift attachment that looks up its Gift in LPApplication.giftMap by id, builds media URLs from
 * that gift and can carry an optional comment.
 */
package ru.zendavex.data.attach;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.gift.Gift;

/**
 * Обертка над подарками
 */
public class GiftAttach extends AbstractAttach {
    private Gift gift;
    private String imageURL;
    private String giftComment;

    public GiftAttach(int giftId) {
        super(AbstractAttach.ATTACH_TYPE_GIFT_NAME);

        // The gift stays null when the id is not in the map, and getMediaURL then yields "".
        gift = LPApplication.giftMap.get(giftId);

    }

    public GiftAttach(int aGiftId, String aGiftComment) {
        this(aGiftId);

        giftComment = aGiftComment;

    }

    public String getMediaURL() {
        // Defaults to the largest image size.
        return getMediaURL(Gift.GIFT_IMAGE_SIZE_HUGE);
    }

    public String getMediaURL(int size) {
        if (gift != null)
            return gift.getGiftImageURL(size);
        else
            return "";
    }

    public Gift getGift() {
        return gift;
    }

    public String getGiftComment() {
        return giftComment;
    }
}
