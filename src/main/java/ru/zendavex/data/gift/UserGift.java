/*
 * Describes one gift a user received and builds its image URL through the Gift it refers to,
 * falling back to an empty result when the gift is unknown.
 */
package ru.zendavex.data.gift;

import ru.zendavex.data.user.OtherUser;

/**
 * Подарок, полученный пользователем: the gift, who sent it, when, with what text
 */
public class UserGift {
    /** null when the gift is not in the constants' gift list */
    public Gift gift;
    /** null when the server gave no sender */
    public OtherUser userGiftFrom;
    /** seconds since the epoch */
    public long giftDate;
    public String giftComment;
    /** only the receiver may see the sender and the text */
    public boolean isPrivate;

    public UserGift(Gift aGift, OtherUser aFrom, long aDate, String aText, boolean aIsPrivate) {
        gift = aGift;
        userGiftFrom = aFrom;
        giftDate = aDate;
        // A null text becomes "", so callers can show or measure the comment without a null check.
        giftComment = aText != null ? aText : "";
        isPrivate = aIsPrivate;
    }

    /**
     * "" when the gift is unknown.
     *
     * @param size one of Gift.GIFT_IMAGE_SIZE_*
     */
    public String getGiftImageURL(int size) {
        return gift != null ? gift.getGiftImageURL(size) : "";
    }
}
