/*
 * Callback that takes the id of the sticker chosen for sending.
 */
package ru.zendavex.data.sticker;

/**
 * Receives the sticker the user picked to send.
 */
public interface IStickerSend {
    void onStickerSend(int stickerID);
}
