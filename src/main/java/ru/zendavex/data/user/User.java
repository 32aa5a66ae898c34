/*
 * Holds the signed-in user's account state as a row of the user table and refreshes it from the
 * server's user JSON. updateUserData copies flags, counters, settings, balance and card
 * subscription data into the columns, marks the listed sticker sets as owned in the database, and
 * merges the events array. It then passes the same JSON to the parent class. Events are kept as
 * one JSON string, changed only under LPApplication.eventLock by addEvents and removeTopEvent.
 * Changes reach the database when saveUser calls save() before the parent's own saving.
 */
package ru.zendavex.data.user;

import android.util.Log;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.query.Select;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.AccountService;
import ru.zendavex.data.LPResponse;
import ru.zendavex.data.sticker.StickerSet;

@Table(id = "_id", name = "user")
public class User extends AbstractUser {

	@Column(name = "keepOnlineInHours")
	public int keepOnlineInHours;

	@Column(name = "pushReceiveStartTime")
	public int pushReceiveStartTime;

	@Column(name = "pushReceiveEndTime")
	public int pushReceiveEndTime;

	@Column(name = "pushNotifyFlags")
	public int pushNotifyFlags;

	@Column(name = "emailNotifyFlags")
	public int emailNotifyFlags;

	@Column(name = "emailSubscribeFlags")
	public int emailSubscribeFlags;
	
	@Column(name = "pushSoundFlags")
	public int pushSoundFlags;

	@Column(name = "cardMasked")
	public String cardMasked;

	@Column(name = "balance")
	public long balance;

	// for auto-unsubscribe:
	
	//если не пусто значит есть подписка на платную услугу
	//и можно ли отменить такую подписку
	@Column(name = "unsubscribeCardMask")
	public String unsubscribeCardMask = "";
	
	/**
	 * Filled from card_subscr.date_create by updateUserData, which falls back to 0 when that key
	 * is absent.
	 */
	@Column(name = "unsubscribeStartDate")
	public long unsubscribeStartDate = 0; // время первоначальной подписки
	
	@Column(name = "unsubscribePeriod")
	public String unsubscribePeriod = "";
	
	@Column(name = "unsubscribeServiceType")
	public String unsubscribeServiceType = "";

	@Column(name = "newMessagesCount")
	public int newMessagesCount;

	@Column(name = "newGeoMessagesCount")
	public int newGeoMessagesCount;
	
	@Column(name = "lookTotalCount")
	public int lookTotalCount;
	
	@Column(name = "lookPerTodayCount")
	public int lookPerTodayCount;
	
	@Column(name = "lookPerWeekCount")
	public int lookPerWeekCount;
	
	@Column(name = "lookPerMonthCount")
	public int lookPerMonthCount;
	
	@Column(name = "newLikesCount")
    public int newLikesCount;

	@Column(name = "iLikeCount")
	public int iLikeCount;
	
	@Column(name = "likedMeCount")
    public int likedMeCount;

	@Column(name = "matchesLikesCount")
	public int matchesLikesCount;

	@Column(name = "newMatchesLikesCount")
	public int newMatchesLikesCount;
	
	/**
	 * Held in seconds: getPremiumExpireDate multiplies it by 1000 before building a date.
	 */
	@Column(name = "eliteExpireTime")
	public long eliteExpireTime;

	@Column(name = "isInvisible")
	public boolean isInvisible = false;

	@Column(name = "isLiveUser")
	public boolean isLiveUser;

	@Column(name = "hasPhoneNumber")
	public boolean hasPhoneNumber;
	
	@Column(name = "mainBlockIsChanged")
	public boolean mainBlockIsChanged = false;
	
	@Column(name = "settingsBlockIsChanged")
	public boolean settingsBlockIsChanged = false;

	@Column(name = "isTrialSubscribeEnabled")
	public boolean isTrialSubscribeEnabled = true;
	
	@Column(name = "isAdEnabled")
	public boolean isAdEnabled = true;
	
	/**
	 * Filled from counts.pstn_site; like positionInCity, it keeps its last value when the counts
	 * block is missing.
	 */
	@Column(name = "positionOnSite")
	public long positionOnSite;
	
	@Column(name = "position_in_city")
	public long positionInCity;

	/**
	 * Starts at AccountService.PAYMENT_SYSTEM_ALL. updateUserData does not set it, so it changes
	 * only through a loaded row or other code.
	 */
	@Column(name = "splitAvailablePaymentSystems")
	public int splitAvailablePaymentSystems = AccountService.PAYMENT_SYSTEM_ALL; // что разрешено в приложении
	
	/**
	 * Stored as 100 minus the server's rank, so a server rank of 30 becomes 70 and a missing rank
	 * becomes 100.
	 */
	@Column(name = "rank")
	public long rank;

	@Column(name = "campaign")
	public long campaign;
	
	@Column(name = "design_avatar")
    public long design_avatar;
	
	@Column(name = "events")
	public String events; // храним в поле как string, всегда сохраняем как string а вытаскиваем как jsonarray
	
	@Column(name = "freeKarmaState")
    public int freeKarmaState;

	@Column(name = "avaOnModeration")
	public boolean avaOnModeration = false;

	/**
	 * Defaults to true, and updateUserData also treats a missing likesblocked key as blocked.
	 */
	@Column(name = "likesIsBlocked")
	public boolean likesIsBlocked = true;

	public User() {
	}

	public User(String login) {
		this.login = login;
	}

	/**
	 * After the parent loads its data, replaces ownedStickerSetList with every StickerSet row
	 * whose isOwned is true.
	 */
	@Override
	public void initORMData() {
		super.initORMData();
		ownedStickerSetList = new Select().from(StickerSet.class).where("isOwned = ?", true).execute();
	}
	
	/**
	 * Writes this row with the ORM's save() first and then runs the parent's saving, both while
	 * holding the object's lock.
	 */
	@Override
	public synchronized void saveUser() {
		save();
		super.saveUser();
	}
	
	/**
	 * Starts empty and is filled only by initORMData. updateUserData marks sets as owned in the
	 * database but does not add them to this list.
	 */
	public List<StickerSet> ownedStickerSetList  = new ArrayList<StickerSet>();
	
	@Override
	public synchronized LPResponse updateUserData(JSONObject jsUser) {
		Log.v("TEST", "jsUser:"+jsUser);
		synchronized (this) {

			// A missing live or phone key counts as 1, so the user is treated as live and as
			// having a phone unless the server sends 0. invisible, elite_trial and ad_enabled
			// default to off.
			isLiveUser = jsUser.optInt("live", 1) != 0;
			hasPhoneNumber = jsUser.optInt("phone", 1) !=0;
            isInvisible = jsUser.optInt("invisible",0) != 0;
            
            isTrialSubscribeEnabled = jsUser.optInt("elite_trial",0) != 0;
            isAdEnabled = jsUser.optInt("ad_enabled",0) != 0;
          
            eliteExpireTime = jsUser.optInt("elite_t",0);
            rank = (100 - jsUser.optInt("rank", 0));
            campaign = jsUser.optInt("campaign", 0);
            design_avatar = jsUser.optInt("design_avatar",0);
            // free_karma falls back to -1 when absent, while the neighbouring keys fall back to 0.
            freeKarmaState = jsUser.optInt("free_karma", -1);
            avaOnModeration = jsUser.optInt("avaurl_moder", 0) != 0;
            likesIsBlocked = jsUser.optInt("likesblocked", 1) != 0;

            JSONObject jsCounters = jsUser.optJSONObject("counts");
            // Counters and settings are overwritten only when their block is present. If counts or
            // settings is missing, the previous values stay as they were.
            if (jsCounters != null) {
				newMessagesCount = jsCounters.optInt("newmess", 0);
				newGeoMessagesCount = jsCounters.optInt("chatmess", 0);

				lookTotalCount = jsCounters.optInt("look_new", 0);
				lookPerTodayCount = jsCounters.optInt("look_day", 0);
				lookPerWeekCount = jsCounters.optInt("look_week", 0);
				lookPerMonthCount = jsCounters.optInt("look_month", 0);

				newLikesCount = jsCounters.optInt("like_new", 0);
				iLikeCount = jsCounters.optInt("like_self", 0);
				likedMeCount = jsCounters.optInt("like_me", 0);
				matchesLikesCount = jsCounters.optInt("mutual", 0);
				newMatchesLikesCount = jsCounters.optInt("mutual_new", 0);
				
				positionOnSite = jsCounters.optInt("pstn_site", 0);
                positionInCity = jsCounters.optInt("pstn_city", 0);
            }

            JSONObject jsUserSettings = jsUser.optJSONObject("settings");
            if (jsUserSettings != null) {
                keepOnlineInHours = jsUserSettings.optInt("keeponline", 0);
				pushReceiveStartTime = jsUserSettings.optInt("pushbegin", 0);
				pushReceiveEndTime = jsUserSettings.optInt("pushend", 0);
				pushNotifyFlags = jsUserSettings.optInt("pushnotify", 0);
				pushSoundFlags = jsUserSettings.optInt("pushsound", 0);
				emailNotifyFlags = jsUserSettings.optInt("emailnotify", 0);
				emailSubscribeFlags = jsUserSettings.optInt("emailscribe", 0);

                Log.v("TEST", "keepOnlineInHours:"+keepOnlineInHours + " pushReceiveStartTime:"+pushReceiveStartTime+" pushReceiveEndTime:"+pushReceiveEndTime+" pushNotifyFlags:"+pushNotifyFlags+" pushSoundFlags:"+pushSoundFlags+" emailNotifyFlags:"+emailNotifyFlags);

			}

			JSONObject jsBlocks = jsUser.optJSONObject("blocks");
			if (jsBlocks != null) {

				JSONObject jsBlockPayments = jsBlocks.optJSONObject("balance");
				if (jsBlockPayments != null) {
					// balance comes from blocks.balance.balance and keeps its old value if either
					// level is missing.
					balance = jsBlockPayments.optInt("balance", 0);
				}
			}
			
			
			// Unlike the subscription fields below, cardMasked is always overwritten, with an
			// empty string when card_mask is absent.
			cardMasked = jsUser.optString("card_mask","");
			
			// от какой платной услуги и когда происходила подписка
			JSONObject jsCardSubscr = jsUser.optJSONObject("card_subscr");
			// When card_subscr is missing, the four unsubscribe fields keep their earlier values.
			if (jsCardSubscr != null) {
				unsubscribeCardMask = jsCardSubscr.optString("card_mask", "");
				unsubscribePeriod = jsCardSubscr.optString("period", "");
				unsubscribeServiceType = jsCardSubscr.optString("srv", "");
				unsubscribeStartDate = jsCardSubscr.optLong("date_create", 0);
			}
			
			// массив идентификаторов наборов стикеров которые доступны пользователю
			JSONArray jsMysticks = jsUser.optJSONArray("mysticks");
			
			if (jsMysticks != null) {
				
				for (int i = 0; i < jsMysticks.length(); i++) {
					
					// optInt returns 0 for an element that is not a number, so such an entry is
					// looked up as set id 0.
					int stickerId = jsMysticks.optInt(i);
					
					// Each id costs one database query. An existing row is reused, so its other
					// stored data is kept.
					StickerSet dbStickerSet = new Select().from(StickerSet.class).where("stickerSetId = ?",stickerId).executeSingle();
					
					if (dbStickerSet == null) {
						// нового набора нет в базе: создаём и ставим его после уже купленных
						dbStickerSet = new StickerSet(stickerId, "new", false, 80);
						
						// The new set's position is the number of sets already owned, counted
						// before this one is marked. With 3 owned sets it gets 3 and sorts after
						// them.
						dbStickerSet.sortPosition = new Select().from(StickerSet.class).where("isOwned = ?", true).count();
						Log.v("TEST", "sortposition:"+dbStickerSet.sortPosition);
						
					}
					
					
					
					// Every listed set, old or new, is marked owned and saved at once. Sets
					// missing from mysticks are not unmarked.
					dbStickerSet.isOwned = true;
					dbStickerSet.save();
				}
				
				
			}
            
            // A missing events array passes null, which addEvents returns without changing the
            // stored events.
            addEvents(jsUser.optJSONArray("events"));
            
        }
		return super.updateUserData(jsUser);
	}

	@Override
	public String toString() {
		return "login: " + login;
	}

	// добавляет к сохранённым событиям те, чьих id ещё нет
	public JSONArray addEvents(JSONArray jsNewEvents) {
		
		// Holds LPApplication.eventLock for the whole merge, so addEvents and removeTopEvent never
		// interleave on events. Returns the merged array, or returns jsNewEvents when it is null,
		// when nothing was stored yet, or when parsing fails.
		synchronized (LPApplication.eventLock) {

			try {
				Log.v("TEST", "addEvents:"+jsNewEvents+ " events:"+events);

				if (jsNewEvents == null) {
					return jsNewEvents;
				}


				// With nothing stored, the whole new array is kept as it is, with no check of ids.
				if (events == null || events.isEmpty()) {
					events = jsNewEvents.toString();
					Log.v("TEST", "addEvents events :"+events);
					return jsNewEvents;
				
				
				}

				// Two copies of the stored array are made. New events are appended to the second,
				// while ids are checked against the first, so each id is compared only with events
				// stored before this call.
				JSONArray jsCurrentEvents = new JSONArray(events);
				JSONArray jsUpdatedEvents = new JSONArray(events);

				Log.v("TEST", "-------------------------------addEvents:currentEvents:" + jsCurrentEvents+ " -------------------------------");

				for (int i = 0; i < jsNewEvents.length(); i++) {

					JSONObject jsEvent = jsNewEvents.getJSONObject(i);

					// optInt gives 0 for an event that has no id.
					int eventId = jsEvent.optInt("id");

					boolean isNewEvent = true;

					for (int j = 0; j < jsCurrentEvents.length(); j++) {

						if (eventId == jsCurrentEvents.getJSONObject(j).optInt("id")) {
							isNewEvent = false;
							break;
						}

						// An id of 0 or below is rejected, but this test sits inside the loop over
						// stored events, so it applies only when at least one event is stored.
						// Example: stored [{id:1}] and new [{id:1},{id:2},{id:0}] give
						// [{id:1},{id:2}].
						if (eventId <= 0) {
							isNewEvent = false;
							break;
						}

					}
					
					if (isNewEvent) {
						jsUpdatedEvents.put(jsEvent);
					}

					
					
					Log.v("TEST", "event:" + jsEvent.toString());					
				}

				Log.v("TEST", "addEvents:updatedEvents:" + jsUpdatedEvents);
				
				events = jsUpdatedEvents.toString();				
				return jsUpdatedEvents;

			} catch (Exception e) {
				// Any parse error, such as a stored string that is not a JSON array or a new item
				// that is not an object, leaves events unchanged and returns jsNewEvents.
				e.printStackTrace();
			}
			
			return jsNewEvents;
			
		}
	}	
	
	//убираем самое первое событие
	public void removeTopEvent() {	
		// Drops the element at index 0 by copying the rest into a new array. An empty array stays
		// empty, and a null events is left null.
		synchronized (LPApplication.eventLock) {

			try {
				if (events != null) {
					JSONArray jsCurrentEvents = new JSONArray(events);
					JSONArray jsUpdatedEvents = new JSONArray();
					
					if (jsCurrentEvents.length() >= 1) {
					
						for (int j = 1; j < jsCurrentEvents.length(); j++) {
							jsUpdatedEvents.put(jsCurrentEvents.get(j));
						}
					
					}
					
					events = jsUpdatedEvents.toString();
				}
				
			} catch (Exception e) {
				// If the stored string cannot be parsed, events is cleared to an empty string.
				events = "";
			}
		}		
	}
	
	
	
	public String getPremiumExpireDate() {
		
		// A date is built only when isStar is set and an expiry is stored. Otherwise, and on any
		// formatting error, the result is an empty string.
		if (isStar && eliteExpireTime > 0) {

			try {
				Calendar cDate = Calendar.getInstance(LPApplication.currentLocale);
				// eliteExpireTime is in seconds, and multiplying by 1000 gives the milliseconds
				// Calendar expects.
				cDate.setTimeInMillis(eliteExpireTime * 1000L);

				// Uses the short date style in LPApplication.currentLocale, the same locale the
				// calendar was built with.
				return DateFormat.getDateInstance(DateFormat.SHORT, LPApplication.currentLocale).format(cDate.getTime());
				
			} catch (Exception e) {
				return "";
			}
			
		}

		return "";
	}
	
	public boolean hasGeoPos() {
		// Both coordinates must be strictly positive; a zero or negative map_x or map_y means no
		// position.
		return ((map_x > 0) && (map_y > 0));
	}

	
	/**
	 * Returns true whatever isLiveUser holds.
	 */
	public boolean chatWithoutLiveIsAllow() {
		return true;
	}

}
