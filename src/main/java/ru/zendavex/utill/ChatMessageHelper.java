/*
 * Both helpers rely on HashMap.put returning the previous value, so one call both stores the
 * message and reports whether its muid is new.
 */
package ru.zendavex.utill;

import java.util.HashMap;

import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChatMessage;

/**
 * Puts messages into the adapters' maps keyed by muid. A message whose muid is already there
 * replaces the held one (its read mark, sent state or text may have changed); only a new muid
 * counts as a change of the map, since the sorted key index and the message counters depend on
 * the keys alone. Callers hold the map's lock.
 */
public class ChatMessageHelper {

	private ChatMessageHelper() {
		// static only
	}

	/**
	 * @return true when the message's muid was not in the map yet
	 */
	public static boolean putChatMessageToMap(HashMap<Long, ChatMessage> aMap, ChatMessage aMessage) {
		// A muid mapped to a null value also makes put return null, so that case counts as new
		// too.
		return aMap.put(aMessage.muid, aMessage) == null;
	}

	/**
	 * @return true when the message's muid was not in the map yet
	 */
	public static boolean putGeoChatMessageToMap(HashMap<Long, GeoChatMessage> aMap, GeoChatMessage aMessage) {
		return aMap.put(aMessage.muid, aMessage) == null;
	}
}
