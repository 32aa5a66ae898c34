/*
 * Models one chat message as an ActiveAndroid row in table chat_message and fills it from server
 * JSON. initMessage reads full message objects and rewrites the date and time pair into a seconds
 * value. initLongPolMessage reads the shorter long-poll form. Both pass attachment arrays through
 * getAttach, which keeps the raw JSON in attachData and builds attachList from it. After a row is
 * loaded from the database, initORM must be called to rebuild attachList from that text, and
 * getRelativeTime formats the stored seconds for display.
 */
package ru.zendavex.data;

import android.content.Context;
import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.attach.AbstractAttach;
import ru.zendavex.data.attach.GeoChatInviteAttach;
import ru.zendavex.data.attach.GiftAttach;
import ru.zendavex.data.attach.ImageAttach;
import ru.zendavex.data.attach.StickerAttach;
import ru.zendavex.data.user.OtherUser;

@Table(id = "_id", name = "chat_message")
public class ChatMessage extends Model
{
	public static final int MESSAGE_READ_STATUS_READED = 0;
	public static final int MESSAGE_READ_STATUS_NOT_READED = 1;
	
	// Типы сообщений (поле type)
	public static final int MESSAGE_TYPE_IN = 0;
	public static final int MESSAGE_TYPE_OUT = 1;
	public static final int MESSAGE_TYPE_IN_WITH_RESTRICTION = 2;
	public static final int MESSAGE_TYPE_OUT_WITH_RESTRICTION = 3;
	
	/**
	 * mid, muid, type and otherUser form one unique group, so saving a row whose four values match
	 * an existing row replaces that row instead of adding a second one.
	 */
	@Column(name = "mid", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public long mid = -1;
	
	@Column(name = "muid", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public long muid = -1;
	
	@Column(name = "timestamp")
	public long timestamp = -1;
	
	@Column(name = "sent")
	public boolean sent;
	
	@Column(name = "type", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public int type = -1; // 0 - входящее, 1 - исходящее, 2 - входящее ограниченное, 3 - исходящее ограниченное
	
	@Column(name = "isRead")
	public int isRead = MESSAGE_READ_STATUS_NOT_READED; // 0 - readed, 1 - not readed

	/**
	 * Holds seconds only after initMessage converts it; long-poll messages and failed parses keep
	 * the raw server string here.
	 */
	@Column(name = "time")
	public String time = ""; // хранится в секундах
	
	@Column(name = "date")
	public String date = ""; // 12.12.12
	
	@Column(name = "message")
	public String message = "";
	
	/**
	 * Reused by every getRelativeTime call, which sets it twice per call, so it carries no state
	 * from one call to the next.
	 */
	private Calendar calendar = Calendar.getInstance();
	
	/**
	 * Not a column, so it is empty after a row is loaded until initORM rebuilds it from
	 * attachData.
	 */
	public CopyOnWriteArrayList<AbstractAttach> attachList = new CopyOnWriteArrayList<>();
	
	/**
	 * Indexed foreign key to the conversation partner; deleting that OtherUser row deletes its
	 * messages by cascade.
	 */
	@Column(name = "otherUser", index = true, onDelete = Column.ForeignKeyAction.CASCADE, uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public OtherUser otherUser;
	
	@Column(name = "attachData")
	public String attachData; // for installing to attachList from DB after reboot
	
	@Column(name = "showRestrictions")
	public boolean showRestrictions = false;
	
	/**
	 * Not a column and reset to null by initMessage, so it never survives a reload.
	 */
	public String restrictionsText = null;
	
	@Column(name = "adSupported")
	public boolean adSupported = false;
	
	@Column(name = "sendInProgress")
	public boolean sendInProgress;
	
	@Column(name = "lastSendingTryTime")
	public long lastSendingTryTime;

	/**
	 * Resolved once per instance from app resources and used as the day labels in getRelativeTime.
	 */
	private String today = LPApplication.getInstance().getString(R.string.str_today);
	private String yesterday = LPApplication.getInstance().getString(R.string.str_yesterday);
	
	public LPResponse initMessage(JSONObject messageInJsonObject) throws JSONException
	{
		muid = messageInJsonObject.optLong("muid", -1);
		mid = messageInJsonObject.optLong("mid", -1);
		timestamp = messageInJsonObject.optLong("time", -1);
		// A missing type defaults to 0, an incoming message.
		type = messageInJsonObject.optInt("type", 0);

		isRead = messageInJsonObject.optInt("status", MESSAGE_READ_STATUS_NOT_READED);
		time = messageInJsonObject.optString("time");
		date = messageInJsonObject.optString("date");
		message = Html.fromHtml(messageInJsonObject.optString("msg")).toString();
		
		restrictionsText = null;
		
		// Приведем время к часовой зоне телефона.
		if (date.length() > 1)
		{
			// Dates under 2 chars skip conversion; longer ones must be dd.MM.yy with the two-digit
			// year at positions 6 and 7, so 08.03.25 plus 10:09 becomes 08.03.2025-10:09.
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy-HH:mm");
			try {
				// 08.03.25 + 10:09 -> 08.03.2025-10:09
				String fullDate = date.substring(0, 6) + (2000 + Integer.parseInt(date.substring(6, 8))) + "-" + time;
				
				// The parsed device-local time is shifted by the zone offset in force at that
				// instant, e.g. 10 800 000 ms at UTC+3, so the stored seconds read 10:09 when
				// shown in UTC.
				final Calendar cCalendar = Calendar.getInstance();
				cCalendar.setTime(sdf.parse(fullDate));
				
				TimeZone tz = cCalendar.getTimeZone();
				int offset = tz.getOffset(cCalendar.getTimeInMillis());
				long now = cCalendar.getTimeInMillis() + offset;
				long nowInSeconds = now / 1000;
				time = String.valueOf(nowInSeconds);
			}
			catch (ParseException e) {
				// On a parse failure time keeps the raw string from the JSON.
				e.printStackTrace();
			}
		}
		
		getAttach(messageInJsonObject);
		
		return new LPResponse();
	}

	public LPResponse initLongPolMessage(JSONObject messageInJsonObject, boolean notify) throws JSONException
	{
		muid = messageInJsonObject.optLong("muid", -1);
		// Long-poll messages are always stored as incoming, mid is left untouched and no zone
		// conversion runs.
		type = 0;
		// notify true marks the message read (0); false leaves it unread (1).
		isRead = notify ? MESSAGE_READ_STATUS_READED : MESSAGE_READ_STATUS_NOT_READED;
		time = messageInJsonObject.optString("time");
		date = messageInJsonObject.optString("date");
		message = Html.fromHtml(messageInJsonObject.optString("msg")).toString();
		timestamp = messageInJsonObject.optLong("time", -1);
		
		getAttach(messageInJsonObject);

		return new LPResponse();
	}

	/**
	 * Only a non-empty attach array replaces attachData and attachList; otherwise both keep their
	 * previous contents.
	 */
	private void getAttach(JSONObject messageInJsonObject)
	{
		JSONArray attachArray = messageInJsonObject.optJSONArray("attach");
		if (attachArray != null && attachArray.length() > 0)
		{
			attachData = attachArray.toString();
			initAttach(attachArray);
		}
	}

	public void initORM()
	{
		// Malformed attachData is logged and leaves attachList as it was.
		if (attachData != null && attachData.length() > 0)
		{
			try
			{
				JSONArray callArray = new JSONArray(attachData);
				initAttach(callArray);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void initAttach(JSONArray attachArray)
	{
		// Clearing first means calling this again with the same array rebuilds the list instead of
		// appending duplicates.
		attachList.clear();
		
		if (attachArray != null && attachArray.length() > 0)
		{
			int giftId;
			String imageUrl;
			String text;
			int photoId;
			int stickerId;
			
			for (int i = 0; i < attachArray.length(); i++)
			{
				JSONObject attachObj = attachArray.optJSONObject(i);

				if (attachObj != null)
				{
					// Entries that yield no attach are dropped: a gift with id below 0, an image
					// with an empty url, a sticker without id, or a type that matches none of the
					// four codes.
					AbstractAttach attach = null;
					
					String typeString = attachObj.optString("type");
					
					// 1 - gift
					if (AbstractAttach.detectAttachType(typeString) == 1)
					{
						giftId = attachObj.optInt("id_gift", -1);
					    text = attachObj.optString("text");
					    if (giftId >= 0)
					    {
					    	attach = new GiftAttach(giftId, text);
					    }
					}
					// 2 - image
					else if (AbstractAttach.detectAttachType(typeString) == 2)
					{
						imageUrl = attachObj.optString("url", "");
						
						if (imageUrl.length() > 0)
						{
							// A photoId that is present but 0 or negative drops the image; an
							// absent photoId uses the url-only constructor.
							if (attachObj.has("photoId"))
							{
								photoId = attachObj.optInt("photoId", 0);
								if (photoId > 0)
								{
									attach = new ImageAttach(imageUrl, photoId);
								}
							}
							else
							{
								attach = new ImageAttach(imageUrl);
							}
						}
					}
					// 3 - sticker
					else if (AbstractAttach.detectAttachType(typeString) == 3)
					{
						if (attachObj.has("id"))
						{
							stickerId = attachObj.optInt("id", 0);
							
							attach = new StickerAttach(stickerId);
						}
					}
					// 4 - geo chat invite
					else if (AbstractAttach.detectAttachType(typeString) == 4)
					{
						// Geo chat invites are always added; missing fields become 0 or an empty
						// string.
						long geoChatId = attachObj.optLong("id", 0);
						long chatIdTo = attachObj.optLong("chat_id_to", 0);
						String avaurl = attachObj.optString("avaurl", "");
						String title = attachObj.optString("title", "");
						String csum = attachObj.optString("csum", "");
						
						attach = new GeoChatInviteAttach(geoChatId, chatIdTo, avaurl, title, csum);
					}
					
					if (attach != null)
					{
						attachList.add(attach);
					}
				}
			}
		}
	}

	public String getRelativeTime(Context cxt)
	{
		// time must hold seconds as a decimal string; difference is the message instant in
		// milliseconds.
		final long difference = Long.valueOf(time) * 1000L;
		calendar.setTimeInMillis(difference);
		final int dayOfYearDiff = calendar.get(Calendar.DAY_OF_YEAR);
		final int yearDiff = calendar.get(Calendar.YEAR);
		
		final int hourDiff = calendar.get(Calendar.HOUR_OF_DAY);
		final int minuteDiff = calendar.get(Calendar.MINUTE);

		final int monthDiff = calendar.get(Calendar.MONTH) + 1;
		final int dayDiff = calendar.get(Calendar.DAY_OF_MONTH);

		final long now = System.currentTimeMillis();
		calendar.setTimeInMillis(now);
		final int dayOfYearCurr = calendar.get(Calendar.DAY_OF_YEAR);
		final int yearCurr = calendar.get(Calendar.YEAR);

		// if this is today
		if (yearCurr == yearDiff && dayOfYearCurr == dayOfYearDiff)
		{
			// Same day and year in the device zone gives for example today, 09:05.
			return String.format("%s, %02d:%02d", today, hourDiff, minuteDiff);
		}
		// if this is yesterday
		else if ((now - difference) < (1000L*60*60*24))
		{
			// Reached when the message is on another day but under 24 hours back, e.g. now 01:00
			// and the message at 23:30 the day before, 1.5 hours earlier.
			return String.format("%s, %02d:%02d", yesterday, hourDiff, minuteDiff);
		}
		else if (yearCurr == yearDiff)
		{
			// Older messages from the current year show day.month, e.g. 05.03, 14:07; earlier
			// years add the full year.
			return String.format("%02d.%02d, %02d:%02d", dayDiff, monthDiff, hourDiff, minuteDiff);
		}
		else
		{
			return String.format("%02d.%02d.%d, %02d:%02d", dayDiff, monthDiff, yearDiff, hourDiff, minuteDiff);
		}
	}
}
