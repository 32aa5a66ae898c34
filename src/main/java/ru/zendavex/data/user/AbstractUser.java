/*
 * Holds a user profile that is filled from a server JSON reply, cached in SQLite through
 * ActiveAndroid and read by display helpers. updateUserData copies the scalar fields, merges
 * profile blocks against the ProfileManager template, and then passes the photo list to
 * initMainAlbum; initAllAlbums and initCurrentAlbum update albums from other replies. The merges
 * mark existing blocks, attributes and albums outDated and clear the flag on each one the reply
 * still contains. saveUser later deletes whatever is still marked and saves the rest, so a reply
 * must be merged before saveUser for removals to take effect. initORMData goes the other way,
 * rebuilding albums and blocks from the rows linked to this user.
 */
package ru.zendavex.data.user;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.query.Delete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.profile.ProfileAttrAbstract;
import ru.zendavex.data.profile.ProfileBlock;
import ru.zendavex.data.profile.ProfileManager;
import ru.zendavex.utill.DateParser;

public abstract class AbstractUser extends Model implements Serializable
{
	/**
	 * Values meant for sexId, which starts at -1 until a reply sets it.
	 */
	public static final int	SEX_MAN				= 1;
	public static final int	SEX_WOMAN			= 2;

	private static final String TAG = "AbstractUser";

	@Column(name = "nick")
	public String nick;
	@Column(name = "avatarURL")
	public String avatarURL = null;
	@Column(name = "avatarPhotoIndex")
	public int avatarPhotoId = 0;
	@Column(name = "name")
	public String name = null;
	@Column(name = "age")
	public int age = -1;
	@Column(name = "zodiac")
	public int zodiac;
	public String locationName = "";
	@Column(name = "currentAppClientId")
	public int currentAppClientId;
	@Column(name = "countryId")
	public int countryId = 0;
	@Column(name = "regionId")
	public int regionId = 0;
	@Column(name = "cityId")
	public int cityId = 0;
	@Column(name = "countryName")
	public String countryName = "";
	@Column(name = "regionName")
	public String regionName = "";
	@Column(name = "cityName")
	public String cityName = "";
	@Column(name = "sexId")
	public int sexId = -1;
	/**
	 * login and uid are both unique with REPLACE, so saving a user whose login or uid matches an
	 * existing row replaces that row instead of failing.
	 */
	@Column(name = "login", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
	public String login;
	@Column(name = "uid", onUniqueConflict = Column.ConflictAction.REPLACE, unique = true)
	public long uid;
	@Column(name = "isStar")
	public boolean isStar = false;
	@Column(name = "lastvisit")
	public long lastvisit = 0;
	@Column(name = "intim")
	public int intim = 0;
	@Column(name = "orientId")
	public int orientId = -1;
	@Column(name = "distance")
	public long distance = 0;
	@Column(name = "hasGifts")
	public boolean hasGifts;
	@Column(name = "map_x")
	public int map_x;
	@Column(name = "map_y")
	public int map_y;
	@Column(name = "karma")
	public int karma;
	@Column(name = "likes")
	public int likes = -1;
	@Column(name = "birth")
	public String birth = "";
	@Column(name = "status")
	public String status = "";
	/**
	 * Keyed by block name, and a LinkedHashMap keeps insertion order, which is the order getBlocks
	 * returns. The map is not a column: updateUserData or initORMData fills it, saveUser writes
	 * it, and each of them locks on the map while changing it.
	 */
	protected Map<String, UserBlock> profileBlocks = new LinkedHashMap<String, UserBlock>();
	public Album mainAlbum = new Album(true);
	public List<Album> albums = new ArrayList<Album>();
	public boolean isORMInitializated = false;
	@Column(name = "geoChatAvatarURL")
	public String geoChatAvatarURL = null;
    public String streamChannelId = null;

	public String galleryPhoto = "";
	public String galleryNotice = "";

	public int diamondCount = 0;
	public int subscribersCount = 0;
	public int likesCount = 0;

	public boolean streamFavorite = false;

	/**
	 * A null status yields an empty Spanned rather than null, so callers can display the result
	 * directly.
	 */
	public Spanned getStatus()
	{
		if(status != null)
		{
			return Html.fromHtml(status.trim());
		}

		return Html.fromHtml("");
	}

	/**
	 * value must not be null, because trim() would throw NullPointerException.
	 */
	public void setStatus(String value)
	{
		status = value.trim();
	}

	/**
	 * Returns a copy of the blocks in insertion order; changing the list does not change the user.
	 */
	public ArrayList<UserBlock> getBlocks()
	{
		return new ArrayList<UserBlock>(profileBlocks.values());
	}

	/**
	 * Returns the live map rather than a copy, so callers see and make changes directly without
	 * taking its lock.
	 */
	public Map<String, UserBlock> getBlocksMap()
	{
		return profileBlocks;
	}

	/**
	 * Produces the medium-size URL. If the URL contains @, replaceFromEnd is called with @ and m_;
	 * otherwise it is called with b_ and m_. A null or empty URL gives null.
	 */
	public String getAvatar()
	{
		String avatar = avatarURL;
		if(avatarURL != null && avatarURL.length() > 0)
		{
			if(avatarURL.contains("@"))
				avatar = LPApplication.replaceFromEnd(avatarURL, "@", "m_");
			else
				avatar = LPApplication.replaceFromEnd(avatarURL, "b_", "m_");
		}
		else
			avatar = null;

		return avatar;
	}

	/**
	 * Like getAvatar, but a URL containing @ is rewritten with b_, and a URL without @ is returned
	 * unchanged. A null or empty URL gives null.
	 */
	public String getBigAvatar()
	{
		String avatar = avatarURL;
		if(avatarURL != null && avatarURL.length() > 0)
		{
			if(avatarURL.contains("@"))
				avatar = LPApplication.replaceFromEnd(avatarURL, "@", "b_");
		}
		else
			avatar = null;

		return avatar;
	}

	/**
	 * A nonzero errno returns the server's error text, or a fixed fallback message when that text
	 * is empty, and leaves the user unchanged; otherwise the fields are overwritten and a default
	 * LPResponse is returned.
	 */
	public LPResponse updateUserData(JSONObject jo)
	{
		synchronized (this)
		{
			int errno = jo.optInt("errno");
			if(errno != 0)
			{
				String error = jo.optString("error");
				if(error == null || error.length() == 0)
					error = "Не удалось загрузить данные пользователя. Повторите попытку позже.";
				return new LPResponse(errno, error, jo.toString());
			}

			// This thread already holds the lock on this from the outer block, and the lock is
			// re-entrant, so this block does not wait.
			synchronized (this)
			{
				// login must be set before setUID runs, because uid is derived from it.
				login = jo.optString("login", "");
				uid = setUID();
				avatarURL = jo.optString("foto");
				name = jo.optString("name");
				likes = jo.optInt("own_like");
				sexId = jo.optInt("sex");
				age = jo.optInt("age");
				zodiac = jo.optInt("zodiac");
				currentAppClientId = jo.optInt("client");

				countryId = jo.optInt("country");
				regionId = jo.optInt("region");
				cityId = jo.optInt("city");

				countryName = jo.optString("country_n", "");
				regionName = jo.optString("region_n", "");
				cityName = jo.optString("city_n", "");

				intim = jo.optInt("intim");
				isStar = jo.optInt("elite") != 0;
				birth = jo.optString("birth");
				// orientId defaults to 1 when the key is absent, while most other numeric fields
				// here default to 0.
				orientId = jo.optInt("orient", 1);
				status = jo.optString("status", "");
				hasGifts = jo.optInt("gifts", 0) != 0;
				map_x = jo.optInt("map_x", 0);
				map_y = jo.optInt("map_y", 0);
				karma = jo.optInt("karma", 0);
				nick = jo.optString("nick");
				geoChatAvatarURL = jo.optString("avaurl");
				streamChannelId = jo.optString("translation");
				subscribersCount = jo.optInt("subscribers", 0);

				galleryPhoto = jo.optString("gal_foto", "");
				galleryNotice = jo.optString("gal_notice", "");
			}

			// Only block names in the ProfileManager template are merged. A block in the reply
			// that has no template entry is ignored, and a cached block missing from the template
			// stays outDated, so saveUser deletes it.
			Map<String, ProfileBlock> templateBlocks = ProfileManager.getBlocks();
			JSONObject blocks = jo.optJSONObject("blocks");
			synchronized (profileBlocks)
			{
				// When the reply has no blocks object, nothing is marked, and the cached blocks
				// survive unchanged.
				if(blocks != null)
				{
					for(UserBlock ub : profileBlocks.values())
					{
						ub.outDated = true;
					}

					for(ProfileBlock pb : templateBlocks.values())
					{
						JSONObject block = blocks.optJSONObject(pb.name);

						UserBlock ub = null;
						if(profileBlocks.containsKey(pb.name))
						{
							ub = profileBlocks.get(pb.name);
						}
						else
						{
							ub = new UserBlock(pb.name);
						}
						ub.outDated = false;

						for(UserBlockAttr uba : ub.getAttributesMap().values())
						{
							uba.outDated = true;
						}

						for(ProfileAttrAbstract paa : templateBlocks.get(pb.name).getElements().values())
						{
							// An attribute missing from the reply still gets an empty value and
							// clears its outDated mark. Only a null from optString skips the
							// attribute, which leaves it marked for deletion.
							String value = "";

							if(block != null && block.has(paa.name))
							{
								value = block.optString(paa.name, null);
							}

							if(value == null)
								continue;

							// The disabled attribute also switches the block: "0" enables it and
							// any other value disables it. The attribute itself is still stored
							// below.
							if("disabled".equals(paa.name))
							{
								ub.setEnable(value.equals("0"));
							}

							UserBlockAttr uba = null;
							if(ub.getAttributesMap().containsKey(paa.name))
							{
								uba = ub.getAttributesMap().get(paa.name);
								uba.setValue(value);
							}
							else
							{
								uba = new UserBlockAttr(paa.name, value);
							}
							uba.outDated = false;
							ub.put(uba);
						}

						// For a block that was already in the map this re-puts the same key, which
						// keeps its place in the LinkedHashMap; new blocks are appended.
						profileBlocks.put(pb.name, ub);
					}
				}
			}

			initMainAlbum(jo);
		}

		return new LPResponse();
	}

	/**
	 * CRC32 of the login bytes copied into a zero-padded 17-byte buffer, so the uid lies in
	 * 0..2^32-1. At most as many bytes as the login has chars are copied, capped at 17.
	 */
	private long setUID()
	{
		byte[] a = new byte[17];
		System.arraycopy(login.getBytes(), 0, a, 0, Math.min(login.length(), a.length));

		long uidTemp = 0;
		CRC32 crc = new CRC32();

		crc.update(a);
		uidTemp = crc.getValue();

		return uidTemp;
	}

	//инициализировать данные закешированные в базе данных
	public synchronized void initORMData()
	{
		// The elapsed time is logged at the end under the tag TEST.
		long t = System.currentTimeMillis();

		albums.clear();
		// Rows for a User are linked through its user reference and all others through otherUser,
		// matching the fields that saveUser sets.
		String itemType = this instanceof User ? "user" : "otherUser";

		List<Album> list = getMany(Album.class, itemType);
		if(list != null && list.size() > 0)
		{
			for(Album album : list)
			{
				album.initORMData();
				// If several stored albums are marked main, the last one read becomes mainAlbum.
				if(album.isMain)
				{
					synchronized (mainAlbum)
					{
						mainAlbum = album;
					}
				}
				else
				{
					synchronized (albums)
					{
						albums.add(album);
					}
				}
			}
		}

		synchronized (profileBlocks)
		{
			// The blocks are cleared and reloaded from the database, so any in-memory changes not
			// yet saved are lost.
			profileBlocks.clear();
			String type = this instanceof User ? "user" : "otherUser";
			List<UserBlock> blocks = getMany(UserBlock.class, type);
			if(blocks != null && blocks.size() > 0)
			{
				for(UserBlock b : blocks)
				{
					profileBlocks.put(b.name, b);
					b.initORMData();
				}
			}
		}

		long tt = System.currentTimeMillis();
		Log.v("TEST", "user:" + login + " time:" + (tt - t));
	}

	//сохранить данные в базу данных
	public synchronized void saveUser()
	{
		// The main album is always saved first and is never removed here, whatever its outDated
		// flag.
		synchronized (mainAlbum)
		{
			if(this instanceof User)
				mainAlbum.user = (User)this;
			else
				mainAlbum.otherUser = (OtherUser)this;

			mainAlbum.saveAlbum();
		}

		synchronized (albums)
		{
			// Outdated albums are collected into a separate list before removal, because removing
			// from albums while iterating it would throw ConcurrentModificationException.
			ArrayList<Album> al = new ArrayList<Album>();
			for(Album a : albums)
			{
				if(a.outDated)
				{
					al.add(a);
				}
			}

			for(Album a : al)
			{
				new Delete().from(Album.class).where("_id = ?", a.getId()).execute();
				albums.remove(a);
			}

			for(Album a : albums)
			{
				if(this instanceof User)
					a.user = (User)this;
				else
					a.otherUser = (OtherUser)this;

				a.saveAlbum();
			}
		}

		synchronized (profileBlocks)
		{
			ArrayList<UserBlock> ubl = new ArrayList<UserBlock>();
			for(UserBlock ub : profileBlocks.values())
			{
				if(ub.outDated)
				{
					ubl.add(ub);
				}
			}

			for(UserBlock ub : ubl)
			{
				new Delete().from(UserBlock.class).where("_id = ?", ub.getId()).execute();
				profileBlocks.remove(ub.name);
			}

			for(UserBlock ub : profileBlocks.values())
			{
				// Only a block without a row id is saved here, which links a new block to this
				// user; an existing block row is not rewritten, but its attributes are still
				// processed below.
				if(ub.getId() == null)
				{
					if(this instanceof User)
						ub.user = (User)this;
					else
						ub.otherUser = (OtherUser)this;

					ub.save();
				}

				ArrayList<UserBlockAttr> list = new ArrayList<UserBlockAttr>();
				for(UserBlockAttr uba : ub.getAttributesMap().values())
				{
					if(uba.outDated)
					{
						list.add(uba);
					}
				}

				for(UserBlockAttr uba : list)
				{
					// Deleting by id removes the row; the entry is then dropped from the map,
					// which was not being iterated at this point.
					new Delete().from(UserBlockAttr.class).where("_id = ?", uba.getId()).execute();
					ub.getAttributesMap().remove(uba.name);
				}

				for(UserBlockAttr uba : ub.getListAttr())
				{
					// Attributes with an empty value are not saved, so they have no row until they
					// get a value; getValue() must not be null here.
					if(uba.getValue().length() > 0)
					{
						uba.userBlock = ub;
						uba.save();
					}
				}
			}
		}
	}

	/**
	 * Matches reply albums to cached ones by id: a match is updated in place, and an unmatched
	 * album is added as a new Album(false). Cached albums absent from the reply stay outDated for
	 * saveUser to delete. Without an albums array nothing is marked or changed.
	 */
	public void initAllAlbums(JSONObject jo)
	{
		JSONArray jalbums = jo.optJSONArray("albums");
		if(jalbums == null)
		{
			return;
		}

		for(Album a : albums)
		{
			a.outDated = true;
		}

		int num = jalbums.length();
		for(int i = 0; i < num; ++i)
		{
			JSONObject userAlbum = jalbums.optJSONObject(i);

			int albumID = userAlbum.optInt("id", 0);
			boolean f = false;
			Album album = new Album(false);
			for(Album a : albums)
			{
				if(a.id == albumID)
				{
					f = true;
					album = a;
					break;
				}
			}
			album.init(userAlbum);
			album.outDated = false;
			if(!f)
			{
				albums.add(album);
			}
		}
	}

	/**
	 * Takes the photo array from foto, or else from photos. ava_idx picks the avatar entry: with
	 * ava_idx 2 and five photos, the third element's id becomes avatarPhotoId. An index beyond the
	 * array leaves avatarPhotoId unchanged. The whole reply is then passed to mainAlbum.init.
	 */
	public void initMainAlbum(JSONObject jo)
	{
		JSONArray jfoto = jo.optJSONArray("foto");
		if(jfoto == null)
		{
			jfoto = jo.optJSONArray("photos");
		}
		if(jfoto == null)
		{
			return;
		}

		int ava_idx = jo.optInt("ava_idx", 0);
		if(jfoto.length() > ava_idx)
		{
			JSONObject ava = jfoto.optJSONObject(ava_idx);
			if(ava != null)
			{
				avatarPhotoId = ava.optInt("id");
			}
		}

		mainAlbum.init(jo);

		// avatarURL is replaced only when the main album contains a photo with the avatar id.
		if(mainAlbum.photos.size() > 0)
		{
			Photo p = mainAlbum.getPhotoById(avatarPhotoId);
			if(p != null)
			{
				avatarURL = p.mUrl;
			}
		}
	}

	/**
	 * A missing or empty albums array returns error -1 and leaves album untouched. Only the first
	 * entry is checked: if it has foto, album is initialized from it. Otherwise album's photos are
	 * marked outDated and a locked-album response is returned.
	 */
	public LPResponse initCurrentAlbum(Album album, JSONObject jo)
	{
		JSONArray jalbums = jo.optJSONArray("albums");
		if(jalbums == null)
		{
			return new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_cant_load_album), jo.toString());
		}

		if(jalbums.length() == 0)
		{
			return new LPResponse(-1, LPApplication.getInstance().getString(R.string.err_cant_load_album), jo.toString());
		}

		JSONObject someAlbum = jalbums.optJSONObject(0);
		if(someAlbum.has("foto"))
		{
			album.init(someAlbum);
			return new LPResponse();
		}

		for(Photo p : album.photos)
		{
			p.outDated = true;
		}

		return new LPResponse(LPResponse.CUSTOM_ERR_ALBUM_IS_LOCKED, LPApplication.getInstance().getString(R.string.err_wrong_album_password), jo.toString());
	}

	/**
	 * Computes the age from birth rather than the stored age field: the difference in years, minus
	 * one if today's day of the year comes before the birthday's. For a birthday on day 200 of
	 * 1990 and today on day 150 of 2020, that gives 30 - 1 = 29.
	 */
	public String getAge()
	{
		Calendar birthday = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		birthday.setTime(DateParser.stringToDate(birth, DateParser.SDF_BIRTHDAY));
		int years = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
		if(today.get(Calendar.DAY_OF_YEAR) < birthday.get(Calendar.DAY_OF_YEAR))
		{
			years--;
		}

		return new Integer(years).toString();
	}

	/**
	 * zodiac is 1-based, so zodiac 1 reads index 0 of LPApplication.zodiac. A value of 0, which is
	 * the result when a reply omits the key, gives index -1 and throws.
	 */
	public int getZodiacResId()
	{
		String zodiacName = LPApplication.zodiac[zodiac - 1];
		return LPApplication.zodiacMap.get(zodiacName).intValue();
	}

	public String getZodiacName()
	{
		return LPApplication.zodiac[zodiac - 1];
	}

	/**
	 * Picks the most specific non-empty name in the order city, region, country, and returns an
	 * empty string when none is set.
	 */
	public String getLocationName(Context context)
	{
		if(cityName != null && !cityName.isEmpty())
		{
			locationName = cityName;
		}
		else if(regionName != null && !regionName.isEmpty())
		{
			locationName = regionName;
		}
		else
		{
			if(countryName != null && !countryName.isEmpty())
			{
				locationName = countryName;
			}
			else
				locationName = "";
		}
		return locationName;
	}

	public boolean isFromRussia()
	{
		return countryId == 3159;
	}

	/**
	 * A user attribute that is missing is replaced by one with the value "0" before conversion.
	 * Any exception, such as an unknown blockName leaving pb null, is printed and swallowed. A
	 * null or empty result falls back to the not-set string resource.
	 */
	public String getAttStringValue(String blockName, String key)
	{
		String value = "";
		try
		{
			ProfileBlock pb = ProfileManager.getBlocks().get(blockName);
			ProfileAttrAbstract att = pb.getElements().get(key);
			int indx = 0;
			UserBlock ub = getBlocksMap().get(blockName);
			if(ub != null && att != null)
			{
				UserBlockAttr uba = ub.getAttribut(key);
				if(uba == null)
				{
					uba = new UserBlockAttr(key, String.valueOf(indx));
				}
				value = att.convertValueToString(this, uba);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		if(value == null || value.isEmpty())
		{
			value = LPApplication.getInstance().getString(R.string.str_not_set_value);
		}
		return value;
	}
}
