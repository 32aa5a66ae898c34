/*
 * Combines a persisted ActiveAndroid row with in-memory stickers. The columns record the set's
 * local state, while stickerSetMap is not a column and is refilled through addSticker. The static
 * base URLs are shared with Sticker and StickerAttach and must be set before any URL is built.
 * Because stickerSetId is unique with REPLACE on conflict, saving a set whose id already has a row
 * replaces that row.
 */
package ru.zendavex.data.sticker;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import ru.zendavex.app.LPApplication;

/**
 * Набор стикеров. The row keeps what the user changes locally (owned, shown on the panel,
 * position); the stickers come from the constants ("sticks") on every start.
 */
@Table(name = "sticker_set", id = "_id")
public class StickerSet extends Model implements Serializable {

    /** base URLs from the constants; "@" stands for the id */
    public static String img_sticker_url_base;
    public static String img_stickerset_url_base;
    public static String img_stickerset_panel_icon_url_base;

    @Column(name = "sortPosition")
    public int sortPosition;

    /**
     * Defaults to true for sets created in code, while rows loaded from the table take the stored
     * value.
     */
    @Column(name = "isVisibleOnPanel")
    public boolean isVisibleOnPanel = true;

    @Column(name = "isOwned")
    public boolean isOwned;

    @Column(name = "isNew")
    public boolean isNew;

    @Column(name = "stickerSetName")
    public String stickerSetName;

    @Column(name = "cost")
    public int cost;

    @Column(name = "stickerSetId", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int stickerSetId;

    /**
     * Stickers of the set by sticker id, in id order.
     */
    public Map<Integer, Sticker> stickerSetMap = new TreeMap<Integer, Sticker>();

    /**
     * ActiveAndroid needs this constructor to build objects from loaded rows, and stickerSetMap
     * then starts empty.
     */
    public StickerSet() {
        super();
    }

    /**
     * Leaves isOwned false, sortPosition 0 and isVisibleOnPanel true until the caller sets them.
     */
    public StickerSet(int stickerSetId, String stickerSetName, boolean isNew, int cost) {
        this.stickerSetId = stickerSetId;
        this.stickerSetName = stickerSetName;
        this.isNew = isNew;
        this.cost = cost;
    }

    public void addSticker(Sticker sticker) {
        stickerSetMap.put(sticker.stickerId, sticker);
    }

    public String getStickerSetImageURL() {
        return LPApplication.replaceFromEnd(img_stickerset_url_base, "@", String.valueOf(stickerSetId));
    }

    public String getStickerSetPanelIconURL() {
        return LPApplication.replaceFromEnd(img_stickerset_panel_icon_url_base, "@", String.valueOf(stickerSetId));
    }

    /**
     * Whole-number scale of sticker sizes for this screen: the display density rounded, at
     * least 1 (2 on an xhdpi screen).
     */
    public static int getDensity() {
        float density = LPApplication.displayMetrics != null ? LPApplication.displayMetrics.density : 1f;
        // Density 1.5 rounds to 2, 0.75 rounds to 1, and missing displayMetrics gives 1. Math.max
        // stops densities below 0.5 from rounding to 0, which would shrink stickers to nothing.
        return Math.max(1, Math.round(density));
    }
}
