/*
 * Holds an album as an ActiveAndroid row tied to a User or OtherUser, plus its photos in memory.
 * init and initPhotos merge a server JSON object into the album and mark photos missing from the
 * response as outdated. saveAlbum then writes the album, deletes the outdated photo rows and saves
 * the photos that have no row yet. photos and outDated have no column, so initORMData reloads the
 * photos from the database.
 */
package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.query.Delete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;

@Table(name = "album", id = "_id")
public class Album extends Model implements Serializable {

    @Column(name = "id")
    public int id;

    @Column(name = "cover_id")
    public int cover_id;

    @Column(name = "cover")
    public String cover;

    @Column(name = "name")
    public String name;

    @Column(name = "isSystem")
    public boolean isSystem;

    @Column(name = "isMain")
    public boolean isMain;

    @Column(name = "intim")
    public int intim;

    @Column(name = "locked")
    public int locked;

    @Column(name = "otherUser", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
    public OtherUser otherUser;

    @Column(name = "passCRC")
    public String passCRC;

    @Column(name = "type")
    public int type;

    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
    public User user;

    public List<Photo> photos = new ArrayList<Photo>();

    public boolean outDated = false;

    /**
     * Only the value 1 counts as locked; any other number reads as unlocked.
     */
    public boolean isLocked() {
        return locked == 1;
    }

    public Album() { }

    public Album(boolean isSystem, int id) {
        this.isMain = false;
        this.isSystem = isSystem;
        this.id = id;
    }

    public Album(boolean isMain) {
        this.isMain = isMain;
        // A main album gets a fixed default name, and init keeps it when the JSON has no name key.
        this.name = "Только Я";
    }

    public void initORMData(){
        List<Photo> photoList = getMany(Photo.class, "album");
        // A null or empty query result leaves the current list in place instead of clearing it.
        if (photoList != null && photoList.size() > 0){
            this.photos = photoList;
        }
    }

    public void init(JSONObject jsonObject){
        id = jsonObject.optInt("id", 0);
        name = jsonObject.optString("name", name);
        intim = jsonObject.optInt("intim");
        locked = jsonObject.optInt("locked", 0);
        cover = jsonObject.optString("cover", "");
        // A missing cover_id becomes -1, the same value deletePhotoById sets when it removes the
        // cover photo.
        cover_id = jsonObject.optInt("cover_id", -1);
        JSONArray jFoto = jsonObject.optJSONArray("foto");
        // The photo array comes from foto, or from photos when foto is absent; with neither,
        // initPhotos returns early and the current photos stay unchanged.
        if (jFoto == null)
            jFoto = jsonObject.optJSONArray("photos");
        initPhotos(jFoto);
    }

    public void initPhotos(JSONArray jFoto){
        if (jFoto == null)
            return;
        // Every held photo starts out outdated, and only those matched by id below are cleared.
        // E.g. held ids 1 and 2 with JSON ids 2 and 3 leave 1 outdated, update 2 and add a new 3.
        for (Photo photo : photos){
            photo.outDated = true;
        }
        int length = jFoto.length();
        for (int i = 0; i < length; i++){
            JSONObject jPhoto = jFoto.optJSONObject(i);
            if (jPhoto == null)
                continue;
            int currentId = jPhoto.optInt("id", 0);
            Photo photo = new Photo();
            boolean saved = false;
            for (Photo iPhoto : photos){
                if (iPhoto.id == currentId){
                    photo = iPhoto;
                    saved = true;
                    break;
                }
            }
            if (!saved)
                photos.add(photo);
            photo.id = jPhoto.optInt("id");
            photo.intim = jPhoto.optInt("intim");
            photo.name = jPhoto.optString("name", "Фотография №" + i);
            photo.state = jPhoto.optInt("state", 0);
            photo.outDated = false;
            photo.setUrl(jPhoto.optString("url"));
        }
    }

    public void saveAlbum(){
        // The album is saved first, so the photos saved below point to a row that exists.
        save();
        // Outdated photos are gathered into a separate list first, because removing from photos
        // while iterating over it would throw ConcurrentModificationException.
        ArrayList<Photo> obstructivePhotos = new ArrayList<>();
        for (Photo photo : photos){
            if (photo.outDated)
                obstructivePhotos.add(photo);
        }
        for (Photo photo : obstructivePhotos) {
            new Delete().from(Photo.class).where("_id = ?", photo.getId()).execute();
            photos.remove(photo);
        }
        for (Photo currentPhoto : photos){
            // Only photos without a row id are saved; photos already stored and updated by
            // initPhotos are not written again here.
            if (currentPhoto.getId() == null) {
                currentPhoto.album = this;
                currentPhoto.save();
            }
        }
    }

    public Photo getPhotoById(int photoId) {
        for (Photo currentPhoto : photos) {
            if (currentPhoto.id == photoId) {
                return currentPhoto;
            }
        }
        return null;
    }

    public void deletePhotoById(int photoId) {
        int iPhotoToRemove = -1;
        for (int i = 0; i < photos.size(); i++) {
            if (photos.get(i).id == photoId) {
                iPhotoToRemove = i;
                break;
            }
        }
        if (iPhotoToRemove > -1) {
            photos.remove(iPhotoToRemove);
            // The main album's cover is left as it is; other albums clear cover_id and cover when
            // the deleted photo was their cover.
            if (!isMain) {
                if (photoId == cover_id) {
                    cover_id = -1;
                    cover = "";
                }
            }
        }
    }
}
