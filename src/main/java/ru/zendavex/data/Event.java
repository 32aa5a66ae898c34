/*
 * Persists one server event for a user as an ActiveAndroid table row, with the payload kept as a
 * string in attach. The cascading foreign key removes the row when its user row is deleted.
 */
package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import ru.zendavex.data.user.User;

/**
 * Событие сервера для пользователя (подарок, приглашение, баннер ...).<br/>
 * The events the app works with are kept as JSON in User.events; this row is their table form.
 * The banner lists below are parallel and in ascending width: BASE_BANNER_WIDTH_LIST[i] is the
 * width of BASE_BANNER_SIZE_LIST[i] ({width, height}), and BASE_BANNER_WILDCARD_LIST[i] replaces
 * the last "@" of a banner URL to ask the server for that size.
 */
@Table(name = "event", id = "_id")
public class Event extends Model {

    public static final int[][] BASE_BANNER_SIZE_LIST = {
            {320, 480},
            {360, 640},
            {480, 800},
            {768, 1024},
            {800, 1280}
    };

    /**
     * Must stay in step with BASE_BANNER_SIZE_LIST and BASE_BANNER_WILDCARD_LIST. For example,
     * index 2 gives width 480, size {480, 800} and wildcard "480x800", so a new size has to go
     * into all three lists at the same index.
     */
    public static final int[] BASE_BANNER_WIDTH_LIST = {320, 360, 480, 768, 800};

    public static final String[] BASE_BANNER_WILDCARD_LIST = {"320x480", "360x640", "480x800", "768x1024", "800x1280"};

    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
    public User user;

    @Column(name = "type")
    public String type;

    @Column(name = "time")
    public long time;

    @Column(name = "attach")
    public String attach;

    /**
     * Server id of the event, not the row id.
     */
    @Column(name = "id")
    public int id;

    /**
     * ActiveAndroid needs this no-argument constructor to build objects from the rows it loads.
     */
    public Event() {
        super();
    }
}
