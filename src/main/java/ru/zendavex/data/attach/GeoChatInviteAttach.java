/*
 * Holds a geo-chat invitation carried in a private message. The constructor stores the server's
 * fields under the geo-chat invite attach type, and the getters hand them back unchanged.
 * getMediaURL yields the inviter's avatar URL, so code that shows attach media can treat this
 * attach like the image and sticker ones.
 */
package ru.zendavex.data.attach;

/**
 * Приглашение в гео-чат, присланное в личном сообщении
 */
public class GeoChatInviteAttach extends AbstractAttach {
    private long geoChatUserId;
    private long invitToGeoChatId;
    private String avatarURL;
    private String chatTitle;
    private String cs;

    /**
     * @param aId       id of the inviting user in geo chats ("id"), picks the generated avatar
     * @param aChatIdTo the geo chat invited to ("chat_id_to")
     * @param aAvaurl   avatar of the inviting user in geo chats, may be empty
     * @param aTitle    title of the geo chat
     * @param aCsum     check sum the server wants back when the invite is accepted
     */
    public GeoChatInviteAttach(long aId, long aChatIdTo, String aAvaurl, String aTitle, String aCsum) {
        super(ATTACH_TYPE_GC_INVITE_NAME);

        geoChatUserId = aId;
        invitToGeoChatId = aChatIdTo;
        avatarURL = aAvaurl;
        chatTitle = aTitle;
        // No argument is checked or copied, so a null title, avatar or check sum stays null.
        cs = aCsum;
    }

    /**
     * Avatar URL of the inviting user ("@" stands for the size prefix).
     */
    @Override
    public String getMediaURL() {
        return avatarURL;
    }

    public long getGeoChatUserId() {
        return geoChatUserId;
    }

    public long getInvitToGeoChatId() {
        return invitToGeoChatId;
    }

    public String getChatTitle() {
        return chatTitle;
    }

    public String getCs() {
        return cs;
    }
}
