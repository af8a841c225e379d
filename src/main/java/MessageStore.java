/*
 * Persists channel entries, their messages, and cached settings and pages in three MIDP record
 * stores, and mirrors them in static in-memory structures for the list screens. loadAll fills
 * messageQueues per type from the channel store and checks them against tallies of the message
 * store; setActiveType then loads one type's channel records into recordIndex, keyed by entry id.
 * Calls that take a mesgID apply only when it equals (sequenceNumber + 1) % 1024, and they persist
 * the advanced number in channel record 1. The channel and cache stores are opened and closed
 * within each call, while the message store is kept open between calls. storeLock guards the
 * channel and message data, and cacheLock guards the cache data and settings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Instances hold no state of their own. enumerateRecords receives fresh instances as filter and
 * comparator, and they read the static searchFilter and compareMode that listRecordIdsForType sets
 * just before; everything else in the class is static.
 */
public class MessageStore implements RecordComparator, RecordFilter {
	// Objects used for synchronizing methods that access the stores and
	// their variables
	public static Object storeLock = new Object();

	/**
	 * cacheLock guards cacheStore, settings and cacheIndex. storeLock guards the channel and
	 * message stores, the queues, recordIndex and the sequence number. Methods that need both
	 * locks take them one after the other, not nested.
	 */
	public static Object cacheLock = new Object();

	// Names of the three record stores
	public static String channelStoreName = "wirkle_channels";

	public static String messageStoreName = "wirkle_messages";

	public static String cacheStoreName = "wirkle_cache";

	/**
	 * Filled by initState from kind 1 cache records: 0 login, 1 password, 2 phone, 3 Boolean image
	 * switch, 4 Short numOfMessage, 5 Short numOfElements, 6 device id, 7 the "num" value as a
	 * String.
	 */
	public static Object[] settings;

	/**
	 * One Vector per entry type 0 to 4. Each element is a long[3] of {channel record number, entry
	 * id, unread count set by addEntry or the server}. Position 0 holds the head element {-1, -4,
	 * 0} inserted by insertPlaceholderEntries.
	 */
	public static Vector[] messageQueues;

	/**
	 * Type whose channel records are currently in recordIndex; -1 means none has been loaded yet.
	 */
	public static byte activeType = -1;

	/**
	 * Element count kept in the entryId field of message store record 1. loadEntries reads it, and
	 * storeMessages rewrites it only when the given value differs.
	 */
	public static int lastNumOfElements = 0;

	/**
	 * Maps a Long entry id to the Message of each channel record of activeType, with entryId set
	 * to the channel record number (-1 for the head element). It is rebuilt on every type change.
	 */
	private static Hashtable recordIndex;

	/**
	 * Maps a cache key to the Integer cache record number for records of kinds 2, 3 and 4.
	 */
	private static Hashtable cacheIndex;

	/**
	 * Maps a String entry id to its Long latest time for buildRequestXml; null means it must be
	 * rebuilt from the channel store.
	 */
	private static Hashtable timestampIndex;

	/**
	 * Last applied sequence number, in the range 0 to 1023, persisted as the time field of channel
	 * record 1. After 1023, the next expected id is 0.
	 */
	private static long sequenceNumber;

	/**
	 * Copied from the kind field of channel record 1 on load; writeHeaderRecords writes 3 there.
	 */
	private static int storeVersion;

	/**
	 * Per-type unread totals, kept by adding and subtracting deltas rather than by recounting.
	 * Channel-record counts of entries -1 and -2 are kept out of these totals.
	 */
	private static short[] unreadCounts;

	/**
	 * Per type, the last queue position already sorted by title; sortEntries starts one past it.
	 */
	private static int[] sortedCounts;

	/**
	 * Null whenever closed. openStores refuses to open a store whose field is non-null, so every
	 * open must be paired with a close that clears the field.
	 */
	private static RecordStore messageStore;

	private static RecordStore channelStore;

	private static RecordStore cacheStore;

	/**
	 * Parallel to imageCacheKeys: the Image at index i belongs to the key at index i. Entries are
	 * ordered most recently used first, with at most 11 entries.
	 */
	private static Vector imageCacheNames;

	private static Vector imageCacheKeys;

	/**
	 * Slots 0 to 28, loaded lazily from "/<index>.png" by getIcon and replaced with scaled copies
	 * or strip frames by buildIcons.
	 */
	private static Image[] icons = new Image[29];

	/**
	 * Set to 0 when a letter search starts. resetSearch sets it to -1, which makes
	 * binarySearchByLetter stop and return -1.
	 */
	public static int searchState = 0;

	/**
	 * Channel record number that matches() accepts, compared with the owner field of each message
	 * record.
	 */
	private static int searchFilter;

	/**
	 * Mode 0 orders by the id field and mode 1 by the time field; any other value makes compare
	 * report all records as equal.
	 */
	private static byte compareMode = -1;

	static int defaultLimit = 50;

	/**
	 * Deletes and recreates all three stores with their fixed first records and default settings,
	 * then reloads the in-memory state. A deviceId of -1 makes writeDefaultSettings pick a random
	 * one.
	 */
	public static void rebuildStores(long deviceId) throws Exception {
		synchronized (MessageStore.storeLock) {
			try {
				MessageStore.recreateStores();
				// Record 1 has to be written first because loadEntries reads the sequence number
				// and element count from record 1, and the enumerations skip it.
				MessageStore.writeHeaderRecords(MessageStore.channelStore);
				MessageStore.writeInitialRecord(MessageStore.messageStore);
				MessageStore.loadAll();
			} finally {
				// Only the channel store is closed, so the message store stays open for the
				// methods that use messageStore directly.
				MessageStore.closeStores(true, false);
			}
		}

		synchronized (MessageStore.cacheLock) {
			// Recreate the Cache Database.
			try {
				MessageStore.recreateCacheStore();
				MessageStore.writeDefaultSettings(MessageStore.cacheStore,
						deviceId);
				// initState runs after writeDefaultSettings so that settings and cacheIndex
				// reflect the records just written.
				MessageStore.initState();
			} finally {
				MessageStore.closeCacheStore();
			}
		}
	}

	/***************************************************************************
	 * Check if the login and password are set currently
	 * 
	 * @return true if the either of login or password are not set,false
	 *         otherwise
	 * @throws Exception
	 */
	public static boolean isAccountUnset() throws Exception {
		boolean closeStore = true;

		synchronized (MessageStore.cacheLock) {
			try {
				// openCacheStore passes false to openRecordStore, so a cache store that does not
				// exist raises RecordStoreNotFoundException instead of being created.
				MessageStore.openCacheStore();
				MessageStore.initState();
				return MessageStore.settings[0] == null
						|| MessageStore.settings[1] == null;
			} catch (RecordStoreNotFoundException e) {
				// The cache store does not exist, so there is nothing to close
				closeStore = false;
				return true;
			} finally {
				if (closeStore) {
					MessageStore.closeCacheStore();
				}
			}
		}
	}

	/**
	 * Opens the channel and message stores and loads the channel entries. The
	 * message store is left open.
	 */
	public static void reloadAll() throws Exception {
		synchronized (MessageStore.storeLock) {
			try {
				MessageStore.openStores(true, true);
				MessageStore.loadAll();
			} finally {
				MessageStore.closeStores(true, false);
			}
		}
	}

	/**
	 * Closes the message store that reloadAll and rebuildStores leave open. If it is already
	 * closed, this is only logged.
	 */
	public static void closeMessageStore() throws RecordStoreException {
		synchronized (MessageStore.storeLock) {
			MessageStore.closeStores(false, true);
		}
	}

	/**
	 * settings is only filled by initState, so this reflects the last load rather than the store
	 * itself.
	 */
	public static boolean hasCredentials() {
		synchronized (MessageStore.cacheLock) {
			// Check if authentication credentials have been stored.
			return MessageStore.settings[1] != null
					&& MessageStore.settings[0] != null;
		}
	}

	/**
	 * settings[7] holds the "num" value written by initAccount and cleared by resetNum;
	 * getProgressPercent divides by it.
	 */
	public static boolean hasNumValue() {
		synchronized (MessageStore.cacheLock) {
			return MessageStore.settings[7] != null;
		}
	}

	/**
	 * When mesgID is next in sequence, this clears the "num" setting, advances the sequence, and
	 * overwrites cache record 1, where initAccount stored "num", with a blank kind -1 record.
	 */
	public static void resetNum(long mesgID) throws Exception {
		synchronized (MessageStore.storeLock) {
			// This early check keeps an out-of-sequence mesgID from clearing the setting;
			// advanceSequence repeats the same test before it writes.
			if ((MessageStore.sequenceNumber + 1) % 1024 != mesgID) {
				return;
			}
			MessageStore.settings[7] = null;
			MessageStore.advanceSequence(mesgID);
		}

		synchronized (MessageStore.cacheLock) {
			try {
				MessageStore.openCacheStore();
				byte[] rec = MessageStore.encodeRecord((byte) -1, -1, "", "",
						null);
				MessageStore.cacheStore.setRecord(1, rec, 0, rec.length);
			} finally {
				MessageStore.closeCacheStore();
			}
		}
	}

	/**
	 * Returns the sequence number as a percentage of "num". For example, sequenceNumber 30 with
	 * num "120" gives 3000 / 120 = 25. Returns -1 when num is unset; a num of "0" makes the
	 * division throw ArithmeticException.
	 */
	public static byte getProgressPercent() {
		synchronized (MessageStore.cacheLock) {
			if (MessageStore.settings[7] != null) {
				short s = Short.parseShort((String) MessageStore.settings[7]);
				return (byte) (MessageStore.sequenceNumber * 100 / s);
			} else {
				return -1;
			}
		}
	}

	/**
	 * Appends a batch to the message store. Element 0 is a summary whose type and id name the
	 * owning channel entry, and it is not stored itself. Elements from 1 on are stored with
	 * entryId set to that channel's record number, and the channel record's counts and latest time
	 * are raised to match. num, when given and different, replaces the element count in message
	 * store record 1.
	 */
	public static void storeMessages(Vector newEntries, String num)
			throws Exception {
		synchronized (MessageStore.storeLock) {
			Message chanState = new Message((byte) 0);
			Message header = new Message((byte) 1);
			// newEntries must not be empty. If the entry is not queued, recordNum is -1 and
			// getRecord below throws.
			Message firstElem = (Message) newEntries.elementAt(0);
			// Find the corresponding channel record number.
			int recordNum = MessageStore.findRecordNumber(firstElem.type,
					firstElem.id);

			int unreadCount = 0, mesgCount = 0;
			long time = 0;

			MessageStore.openStores(true, false);
			try {
				chanState.load(MessageStore.channelStore.getRecord(recordNum));

				// This may insert a pending-messages page at index 1, which the loop below then
				// stores. chanState.time is still the channel's previous latest time at this
				// point.
				MessageStore.appendSeparator(newEntries, chanState.time);

				if (num != null
						&& Integer.parseInt(num) != MessageStore.lastNumOfElements) {
					// Store the new element count in the first record of the
					// message store
					header.load(MessageStore.messageStore.getRecord(1));
					header.entryId = Integer.parseInt(num);
					byte rec[] = header.toBytes();
					MessageStore.messageStore.setRecord(1, rec, 0, rec.length);
					MessageStore.lastNumOfElements = Integer.parseInt(num);
				}

				// Insert the subsequent new messages
				int i = 1;
				int n = newEntries.size();
				// Messages with flags 1 count as unread. The newest time in the batch is tracked
				// for the channel record.
				for (; i < n; i++) {
					Message msg = ((Message) newEntries.elementAt(i));
					if (time < msg.time) {
						time = msg.time;
					}
					if (msg.flags == 1) {
						unreadCount++;
					}
					mesgCount++;
					msg.entryId = recordNum;
					byte[] rec = msg.toBytes();
					MessageStore.messageStore.addRecord(rec, 0, rec.length);
				}

				if (chanState.time < time) {
					chanState.time = time;
				}

				chanState.unreadCount += unreadCount;
				chanState.count += mesgCount;

				byte[] rec = chanState.toBytes();
				MessageStore.channelStore.setRecord(recordNum, rec, 0,
						rec.length);
			} finally {
				// The message store is closed and reopened so it is open for later direct use,
				// then the channel store is closed. This runs even when a write fails.
				MessageStore.closeStores(false, true);
				MessageStore.openStores(false, true);
				MessageStore.closeStores(true, false);
			}
			// recordIndex holds only entries of activeType, so the cached copy is patched only in
			// that case. For other types, the next setActiveType reads the updated record.
			if (chanState.type == MessageStore.activeType) {
				Message channel = (Message) MessageStore.recordIndex
						.get(new Long(chanState.id));
				channel.unreadCount += unreadCount;
				channel.count += mesgCount;
				channel.time = chanState.time;
				MessageStore.recordIndex.put(new Long(chanState.id), channel);
			}
			// Sets the queued server count of this entry to 0 and subtracts its old value from the
			// type total.
			MessageStore.setEntryCount(chanState.type, chanState.id, 0);

			// Unread counts of the Outbox (-1) and Sent Items (-2) are kept out of the type total
			// here, as they are in loadEntries.
			if (chanState.id != -2 && chanState.id != -1) {
				MessageStore.unreadCounts[chanState.type] += unreadCount;
			}

		} // end of storeLock critical section
	}

	/**
	 * Adds a channel record for a new entry and appends the entry to its type queue. unreadCount
	 * is a decimal string added to the type total; null counts as 0. Header record 1 is rewritten
	 * with the advanced sequence number in the same open and close cycle.
	 */
	public static void addEntry(short mesgID, long entryid, String title,
			String status, byte kind, byte type, String unreadCount)
			throws Exception {
		long rec = mesgID;
		Message chan = new Message((byte) 0);
		Message msg = new Message((byte) 0);
		// With sequenceNumber 1023, the only accepted mesgID is 0; any other value returns without
		// a change.
		synchronized (MessageStore.storeLock) {
			// Ignore the message, if it is not the next in sequence
			if ((MessageStore.sequenceNumber + 1) % 1024 != rec) {
				return;
			}
			int recNumber;
			try {
				MessageStore.openStores(true, false);
				msg.id = entryid;
				msg.type = type;
				msg.flags = kind;
				msg.title = title;
				msg.status = status;
				byte[] recMess = msg.toBytes();
				// add the entry record
				recNumber = MessageStore.channelStore.addRecord(recMess, 0,
						recMess.length);
				MessageStore.sequenceNumber = (MessageStore.sequenceNumber + 1) % 1024;

				chan.load(MessageStore.channelStore.getRecord(1));
				chan.time = MessageStore.sequenceNumber;
				byte[] recChan = chan.toBytes();
				MessageStore.channelStore.setRecord(1, recChan, 0,
						recChan.length);
			} finally {
				MessageStore.closeStores(true, false);
			}
			// The new element goes to the end of the queue, after the sorted part, and sortEntries
			// picks it up at the next sort of this type.
			Vector v = MessageStore.messageQueues[type];
			long[] entry = new long[3];
			entry[0] = recNumber;
			entry[1] = entryid;
			if (unreadCount == null) {
				entry[2] = 0;
			} else {
				long count = Long.parseLong(unreadCount);
				entry[2] = count;
				MessageStore.unreadCounts[type] += count;
			}

			v.addElement(entry);

			// set the object in the recordIndex
			if (MessageStore.activeType == type) {
				// entryId is set to the new channel record number, matching what setActiveType
				// stores for loaded entries.
				msg.entryId = recNumber;
				MessageStore.recordIndex.put(new Long(msg.id), msg);
			}

		} // end of storeLock
	}

	/**
	 * Treats recNum as a position in queue 4, looks up that entry in recordIndex, and returns its
	 * flags. Returns -1 for a negative position or when the entry is not loaded. A position past
	 * the end of the queue makes elementAt throw.
	 */
	public static byte getRecordType(int recNum) {
		if (recNum < 0) {
			return -1;
		}

		long entryid = MessageStore.getRecordId((byte) 4, recNum);

		synchronized (MessageStore.storeLock) {
			Message msg = (Message) MessageStore.recordIndex
					.get(new Long(entryid));
			if (msg != null) {
				return msg.flags;
			}
			return -1;
		}
	}

	/**
	 * Removes a channel entry: its message records, its channel record and its queue element. The
	 * type total drops by the entry's stored unread count (only when the type is active and the
	 * entry is not Outbox or Sent Items) plus its queued server count.
	 */
	public static void deleteEntry(short mesgID, long entryid, byte type)
			throws Exception {
		synchronized (MessageStore.storeLock) {
			int unreadCount = 0;
			Message chan = new Message((byte) 0);
			long rec = mesgID;
			// The record number is looked up first, so both an out-of-sequence id and an unknown
			// entry return before anything changes.
			int recNum = findRecordNumber(type, entryid);

			if ((MessageStore.sequenceNumber + 1) % 1024 != rec
					|| recNum == -1) {
				return;
			}
			// Needs the message store open; deleteRecordsForEntry closes and reopens it
			// afterwards.
			MessageStore.deleteRecordsForEntry(recNum);

			if (type == MessageStore.activeType) {
				Message channel = (Message) MessageStore.recordIndex
						.get(new Long(entryid));
				if (entryid != -1 && entryid != -2) {
					unreadCount = channel.unreadCount;
				}
				channel.unreadCount = 0;
				channel.count = 0;
				MessageStore.recordIndex.put(new Long(entryid), channel);
			}

			try {
				MessageStore.openStores(true, false);
				MessageStore.channelStore.deleteRecord(recNum);
				MessageStore.sequenceNumber = (MessageStore.sequenceNumber + 1) % 1024;

				chan.load(MessageStore.channelStore.getRecord(1));
				chan.time = MessageStore.sequenceNumber;
				byte[] recMessage = chan.toBytes();
				MessageStore.channelStore.setRecord(1, recMessage, 0,
						recMessage.length);
			} finally {
				MessageStore.closeStores(true, false);
			}
			if (MessageStore.activeType == type) {
				MessageStore.recordIndex.remove(new Long(entryid));
			}

			// Only the first element with this record number is removed. RMS record ids are unique
			// within a store, so a second match cannot come from the same channel store.
			Vector v = MessageStore.messageQueues[type];
			for (int i = 0; i < v.size(); i++) {
				long[] entry = (long[]) v.elementAt(i);
				if (entry[0] == recNum) {
					unreadCount += entry[2];
					v.removeElementAt(i);
					break;
				}
			}

			MessageStore.unreadCounts[type] -= unreadCount;
		}
	}

	/**
	 * Deletes all messages of the active-type entry whose channel record is recNum, zeroes its
	 * stored and cached counts, writes the channel record back, and zeroes the queued server count
	 * at position. recNum and position must name the same entry of activeType.
	 */
	public static void resetEntryCounts(int recNum, int position)
			throws Exception {
		synchronized (MessageStore.storeLock) {
			MessageStore.deleteRecordsForEntry(recNum);
			long entryid = MessageStore.findEntryId(MessageStore.activeType,
					recNum);
			Message entry = (Message) MessageStore.recordIndex
					.get(new Long(entryid));
			// Outbox and Sent Items counts are not part of the type total, so nothing is
			// subtracted for them.
			if (entryid != -1 && entryid != -2) {
				MessageStore.unreadCounts[MessageStore.activeType] -= entry.unreadCount;
			}
			entry.unreadCount = 0;
			entry.count = 0;
			MessageStore.recordIndex.put(new Long(entryid), entry);
			// entry.entryId is the channel record number set by setActiveType, so this overwrites
			// the entry's own record.
			MessageStore.saveRecord(entry.entryId, entry);
			MessageStore.setEntryCountAt(MessageStore.activeType, position, 0);
		}
	}

	/**
	 * Deletes one message record and leaves channel counts as they are. The message store must
	 * already be open, and it is closed and reopened even if the delete fails.
	 */
	public static void deleteMessageRecord(int recordId) throws Exception {
		synchronized (MessageStore.storeLock) {
			try {
				MessageStore.messageStore.deleteRecord(recordId);
			} finally {
				// Reopen the message store so that it is in a clean state
				MessageStore.closeStores(false, true);
				MessageStore.openStores(false, true);
			}
		}
	}

	/**
	 * Updates the visible, member-visible, moderator, blocked and sync bits of an existing entry.
	 * A null argument leaves its bit unchanged.
	 */
	public static void updateEntry(short mesgID, long entryid, String visible,
			String memberVisible, String moderator, String blocked,
			String sync, byte type) throws Exception {
		long rec = mesgID;

		synchronized (MessageStore.storeLock) {
			// Ignore the message, if it is not the next in sequence
			if ((MessageStore.sequenceNumber + 1) % 1024 != rec) {
				return;
			}
			try {
				MessageStore.openStores(true, false);

				int recNumber = MessageStore.findRecordNumber(type, entryid);

				if (recNumber != -1) {
					Message msg = new Message((byte) 0);
					msg.load(MessageStore.channelStore.getRecord(recNumber));

					msg = MessageStore.applyFlags(msg, visible, memberVisible,
							moderator, blocked, sync);
					byte[] recMess = msg.toBytes();
					MessageStore.channelStore.setRecord(recNumber, recMess, 0,
							recMess.length);

					// Update the recordIndex if this entry happens to be the
					// active type.
					if (MessageStore.activeType == type) {
						msg.entryId = recNumber;
						MessageStore.recordIndex.put(new Long(entryid), msg);
					}
				}

				// The sequence advances and is persisted even when the entry is not found in the
				// queue.
				MessageStore.sequenceNumber = (MessageStore.sequenceNumber + 1) % 1024;

				Message chan = new Message((byte) 0);
				chan.load(MessageStore.channelStore.getRecord(1));
				chan.time = MessageStore.sequenceNumber;
				byte[] recMessage = chan.toBytes();
				MessageStore.channelStore.setRecord(1, recMessage, 0,
						recMessage.length);
			} finally {
				MessageStore.closeStores(true, false);
			}
		}
	}

	/**
	 * Each non-null argument first clears its bit, then sets it only for exactly "true": visible
	 * 1, memberVisible 2, blocked 4, moderator 8, sync 16. For example, flags 5 with visible
	 * "false" and sync "true" becomes 5 & ~1 = 4, then 4 | 16 = 20. The same object is changed and
	 * returned.
	 */
	private static Message applyFlags(Message msg, String visible,
			String memberVisible, String moderator, String blocked,
			String sync) {
		if (visible != null) {
			msg.flags &= ~1;
			if (visible.equals("true")) {
				msg.flags |= 1;
			}
		}

		if (memberVisible != null) {
			msg.flags &= ~2;
			if (memberVisible.equals("true")) {
				msg.flags |= 2;
			}
		}

		if (blocked != null) {
			msg.flags &= ~4;
			if (blocked.equals("true")) {
				msg.flags |= 4;
			}
		}

		if (moderator != null) {
			msg.flags &= ~8;
			if (moderator.equals("true")) {
				msg.flags |= 8;
			}
		}

		if (sync != null) {
			msg.flags &= ~16;
			if (sync.equals("true")) {
				msg.flags |= 16;
			}
		}

		return msg;
	}

	/**
	 * Writes login and password to the cache store as kind 1 "userid" and "passwd" records and
	 * into settings. When neither was set, two records are added. Otherwise, existing records with
	 * those keys are rewritten in place, and a key without a record is not added. A null login or
	 * password makes writeUTF throw.
	 */
	public static void saveCredentials(String login, String password)
			throws Exception {
		synchronized (MessageStore.cacheLock) {
			try {
				MessageStore.openCacheStore();
				byte[] recMess;

				// Update or add login and password in the cache record store.
				if (MessageStore.settings[0] == null
						&& MessageStore.settings[1] == null) {
					// No Entry exists for login and password. So add it.
					recMess = MessageStore.encodeRecord((byte) 1, -1,
							"userid", login, null);
					MessageStore.cacheStore.addRecord(recMess, 0,
							recMess.length);
					recMess = MessageStore.encodeRecord((byte) 1, -1,
							"passwd", password, null);
					MessageStore.cacheStore.addRecord(recMess, 0,
							recMess.length);
				} else {
					String key = null;

					boolean loginDone = false;
					boolean passDone = false;
					RecordEnumeration e = MessageStore.cacheStore
							.enumerateRecords(null, null, false);
					// The scan stops as soon as both keys are rewritten, or at the end of the
					// store.
					while (!passDone || !loginDone) {
						if (!e.hasNextElement()) {
							break;
						}
						int recNum = e.nextRecordId();
						Vector record = MessageStore
								.decodeCacheFields(MessageStore.cacheStore
										.getRecord(recNum));
						if (((Byte) record.elementAt(0)).byteValue() == 1) {
							key = (String) record.elementAt(2);

							if (key.equals("userid")) {
								recMess = MessageStore.encodeRecord((byte) 1,
										-1, "userid", login, null);
								MessageStore.cacheStore.setRecord(recNum,
										recMess, 0, recMess.length);
								loginDone = true;
							} else if (key.equals("passwd")) {
								recMess = MessageStore.encodeRecord((byte) 1,
										-1, "passwd", password, null);
								MessageStore.cacheStore.setRecord(recNum,
										recMess, 0, recMess.length);
								passDone = true;
							}
						}
					}
					e.destroy();
				}

				if (MessageStore.settings == null) {
					throw new Exception(
							"function could not initialize properly");
				}

				MessageStore.settings[0] = login;
				MessageStore.settings[1] = password;
			} finally {
				// Close the cache db;
				MessageStore.closeCacheStore();
			}
		}
	}

	/**
	 * When mesgID is next in sequence, advances the sequence under storeLock, then writes the
	 * credentials and "num" under cacheLock.
	 */
	public static void initAccount(long mesgID, String login,
			String password, String numOfElements) throws Exception {
		synchronized (MessageStore.storeLock) {
			if ((MessageStore.sequenceNumber + 1) % 1024 != mesgID) {
				return;
			}
			MessageStore.advanceSequence(mesgID);
		}

		synchronized (MessageStore.cacheLock) {
			try {
				MessageStore.openCacheStore();

				byte[] recMess = MessageStore.encodeRecord((byte) 1, -1,
						"userid", login, null);
				// userid and passwd are added rather than replaced. If records with those keys
				// already exist, loadSettingsFromCache keeps whichever one it reads last.
				MessageStore.cacheStore.addRecord(recMess, 0, recMess.length);
				recMess = MessageStore.encodeRecord((byte) 1, -1, "passwd",
						password, null);
				MessageStore.cacheStore.addRecord(recMess, 0, recMess.length);

				recMess = MessageStore.encodeRecord((byte) 1, -1, "num",
						numOfElements, null);
				// Cache record 1 is the blank record created by writeDefaultSettings; it now holds
				// "num" until resetNum blanks it again.
				MessageStore.cacheStore.setRecord(1, recMess, 0, recMess.length);

				if (MessageStore.settings == null) {
					throw new Exception(
							"function could not initialize properly");
				}

				MessageStore.settings[0] = login;
				MessageStore.settings[1] = password;
				MessageStore.settings[7] = numOfElements;

			} finally {
				MessageStore.closeCacheStore();
			}
		}
	}

	/**
	 * Makes the given type the active one and loads its entries into the
	 * recordIndex.
	 */
	public static void setActiveType(byte type) throws Exception {
		synchronized (MessageStore.storeLock) {
			if (type == MessageStore.activeType) {
				return;
			}
			MessageStore.activeType = type;
			Vector v = MessageStore.messageQueues[type];
			// A new Hashtable replaces the old one, so entries of the previous type leave
			// recordIndex.
			MessageStore.recordIndex = new Hashtable();
			try {
				MessageStore.openStores(true, false);
				int position = 0;
				int size = v.size();
				while (position < size) {
					int recNumber = MessageStore.getEntryRecordNumber(type,
							position);
					Message msg;
					// The head element has record number -1 and no channel record; it is built in
					// memory and keyed by id -4.
					if (recNumber == -1) {
						msg = MessageStore.createPlaceholderRecord(type,
								position);
					} else {
						msg = new Message((byte) 0);
						msg.load(MessageStore.channelStore.getRecord(recNumber));
					}
					msg.entryId = recNumber;
					MessageStore.recordIndex.put(new Long(msg.id), msg);
					position++;
				}
			} finally {
				MessageStore.closeStores(true, false);
			}
			// Sorting reads every entry's title from recordIndex, so it has to run after the
			// loading loop.
			MessageStore.sortEntries(type);
		}
	}

	public static long getSequenceNumber() {
		long sequence;
		synchronized (MessageStore.storeLock) {
			sequence = MessageStore.sequenceNumber;
		}
		return sequence;
	}

	/**
	 * Lists the message record ids of the given channel record, newest first.
	 */
	private static Vector listRecordIdsForType(int entryRecNumber)
			throws Exception {
		// The entry's messages come out of the enumeration oldest first under compareMode 1;
		// inserting each one at index 0 reverses that into newest first.
		Vector v = new Vector();
		// searchFilter and compareMode are static and read by the filter and comparator instances
		// during the enumeration. The only caller holds storeLock while they are set.
		MessageStore.searchFilter = entryRecNumber;
		// Sort by time stamp
		MessageStore.compareMode = 1;
		RecordFilter filter = new MessageStore();
		RecordComparator comparator = new MessageStore();
		RecordEnumeration allRecords = MessageStore.messageStore
				.enumerateRecords(filter, comparator, false);
		while (allRecords.hasNextElement()) {
			int num = allRecords.nextRecordId();
			// Record 1 is skipped explicitly because its owner field holds the element count,
			// which can equal the channel record number.
			if (num == 1) {
				continue;
			}
			v.insertElementAt(new Integer(num), 0);
		}
		allRecords.destroy();
		MessageStore.searchFilter = -1;

		return v;
	}

	/**
	 * Reads the message at the given position of the list and opens it in the
	 * content screen.
	 */
	private static void applyMessageParams(Vector v, int seqnum,
			int entryPosition, String linkName, String page,
			byte type) throws IOException, Exception {

		Message msg;
		MirageResponseParser mainPage;

		ThreadManager.getInstance().clearImageQueue();

		// A null v does nothing; a seqnum outside v makes elementAt throw.
		if (v != null && v.elementAt(seqnum) != null) {
			int recNumber = ((Integer) v.elementAt(seqnum)).intValue();

			// An unreadable record is replaced by an error page whose entryId is the current
			// record number, so the check below passes and the error page is shown.
			try {
				msg = MessageStore.readMessageRecord(recNumber);
			} catch (IOException e) {
				Viewer.instance.logException("DBC:setMessParam", e);
				msg = MessageStore.createErrorRecord(MessageStore
						.getEntryRecordNumber(type, entryPosition));
			}

			if (MessageStore.getEntryRecordNumber(type, entryPosition) != msg.entryId) {
				// The entry has changed in the meantime; cancel
				ContentScreen.instance().cancelMessage();
				return;
			}

			// Any Throwable while parsing falls back to the error page; a failure while parsing
			// that page propagates.
			try {
				mainPage = new MirageResponseParser();
				mainPage.skipMarkup = false;
				mainPage.parse(Message.encodeText(msg.title));
			} catch (Throwable t) {
				msg = MessageStore.createErrorRecord(MessageStore
						.getEntryRecordNumber(type, entryPosition));
				mainPage = new MirageResponseParser();
				mainPage.parse(Message.encodeText(msg.title));
			}

			// Messages of the outbox show their delivery status
			if (MessageStore.findEntryId(type, msg.entryId) == -1
					&& MessageStore.activeType == 1
					&& mainPage.pageText != null) {
				// findEntryId returns -1 both for the Outbox entry and for a record number not in
				// the queue, so either case gets the status line while type 1 is active.
				mainPage.pageText.insert(0, new StringBuffer()
						.append("</BR><B><font color=\"#87197D\">Status:")
						.append(msg.status).append("</font></B>").toString());
			}

			ContentScreen.instance().open(mainPage, v, seqnum, linkName, page);

			// Only messages with flags 1 clear the entry's unread count when opened.
			if (msg.flags == 1) {
				MessageStore.decrementEntryCount(entryPosition, type);
			}
		}
	}

	/**
	 * Clears the unread count of the entry at the given position since its
	 * message has just been viewed.
	 */
	private static void decrementEntryCount(int entryNum, byte type) {
		// For example, an entry showing 4 unread drops to 0 and lowers the active type total by 4,
		// unless it is Outbox or Sent Items. Nothing happens when the entry is not in recordIndex.
		long entryid = MessageStore.getEntryId(type, entryNum);
		Message msg = (Message) MessageStore.recordIndex
				.get(new Long(entryid));
		if (msg == null) {
			return;
		}
		int count = msg.unreadCount;
		msg.unreadCount = 0;
		MessageStore.recordIndex.put(new Long(msg.id), msg);
		if (entryid != -2 && entryid != -1) {
			MessageStore.unreadCounts[MessageStore.activeType] -= count;
		}
	}

	/**
	 * Delete all message records associated with a channel record.
	 */
	private static void deleteRecordsForEntry(int recNumber) throws Exception {
		// Messages carry only their owning channel record number, so every message record is read
		// and compared. The message store must be open on entry.
		try {
			RecordEnumeration e = MessageStore.messageStore.enumerateRecords(
					null, null, false);
			Message msg = new Message((byte) 1);

			while (e.hasNextElement()) {
				int num = e.nextRecordId();

				if (num == 1) { // Skip the 'index' record
					continue;
				}

				msg.load(MessageStore.messageStore.getRecord(num));

				if (msg.entryId == recNumber) {
					MessageStore.messageStore.deleteRecord(num);
				}
			}
			e.destroy();
		} finally {
			MessageStore.closeStores(false, true);
			MessageStore.openStores(false, true);
		}
	}

	/**
	 * Converts "true" or "false" into a Boolean. Throws NumberFormatException
	 * with an error message if the given string is neither "true" nor "false"
	 * 
	 * @param string
	 * @return result
	 * @throws NumberFormatException
	 */
	private static Boolean parseBoolean(String string) throws NumberFormatException {
		if (string.equals("true")) {
			return new Boolean(true);
		} else if (string.equals("false")) {
			return new Boolean(false);
		} else {
			throw new NumberFormatException("Parsing error for boolean");
		}
	}

	/**
	 * Walks every cache record. Kind 1 records fill settings slots by key, and unknown keys are
	 * ignored. Kinds 2, 3 and 4 map their key to the record number in cacheIndex. The blank kind
	 * -1 record falls through, and a later record with the same key overwrites an earlier one. A
	 * malformed imageOnOffSwitch, numOfMessage or numOfElements value throws and aborts the load.
	 */
	private static void loadSettingsFromCache() throws IOException, Exception {
		Vector record;
		RecordEnumeration allRecords;
		int recNum;

		allRecords = MessageStore.cacheStore
				.enumerateRecords(null, null, false);
		while (allRecords.hasNextElement()) {
			recNum = allRecords.nextRecordId();
			record = MessageStore.decodeCacheFields(MessageStore.cacheStore
					.getRecord(recNum));
			byte kind;
			kind = ((Byte) record.elementAt(0)).byteValue();
			String key;

			// Load the member variables according to the kind.
			if (kind == 1) {
				key = (String) record.elementAt(2);

				if (key.equals("userid")) {
					String login = (String) record.elementAt(3);
					MessageStore.settings[0] = login;
				} else if (key.equals("passwd")) {
					String password = (String) record.elementAt(3);
					MessageStore.settings[1] = password;
				} else if (key.equals("phone")) {
					String phone = (String) record.elementAt(3);
					MessageStore.settings[2] = phone;
				} else if (key.equals("imageOnOffSwitch")) {
					String imageOnOff = (String) record.elementAt(3);
					MessageStore.settings[3] = MessageStore
							.parseBoolean(imageOnOff);
				} else if (key.equals("numOfMessage")) {
					String numOfMessages = (String) record.elementAt(3);
					MessageStore.settings[4] = new Short(Short
							.parseShort(numOfMessages));
				} else if (key.equals("numOfElements")) {
					String numOfElements = (String) record.elementAt(3);
					MessageStore.settings[5] = new Short(Short
							.parseShort(numOfElements));
				} else if (key.equals("deviceid")) {
					String deviceId = (String) record.elementAt(3);
					MessageStore.settings[6] = deviceId;
				} else if (key.equals("num")) {
					String num = (String) record.elementAt(3);
					MessageStore.settings[7] = num;
				}
			} else {
				key = (String) record.elementAt(2);
				// Hash the record number with the specified key.
				if (kind == 3) {
					MessageStore.cacheIndex.put(key, new Integer(recNum));
				} else if (kind == 2) {
					MessageStore.cacheIndex.put(key, new Integer(recNum));
				} else if (kind == 4) {
					MessageStore.cacheIndex.put(key, new Integer(recNum));
				}
			}
		}

		allRecords.destroy();
	}

	/**
	 * Order matters: the queues must exist before loadEntries fills them, and the head element
	 * goes to position 0 only after all entries are appended. Both the channel and message stores
	 * must be open.
	 */
	private static void loadAll() throws Exception {
		MessageStore.initVectors();
		MessageStore.loadEntries();
		MessageStore.insertPlaceholderEntries();
	}

	/**
	 * settings and cacheIndex are replaced before reading, so values no longer in the store do not
	 * survive. The cache store must be open.
	 */
	private static void initState() throws Exception {
		MessageStore.settings = new Object[10];
		MessageStore.cacheIndex = new Hashtable();
		MessageStore.loadSettingsFromCache();
	}

	// Vectors and arrays ready for use
	private static void initVectors() {
		// Totals and sort marks restart at zero, so loadEntries rebuilds the totals from the
		// channel records.
		MessageStore.messageQueues = new Vector[5];

		MessageStore.unreadCounts = new short[5];
		MessageStore.sortedCounts = new int[5];

		int i = 0;

		for (; i < 5; i++) {
			MessageStore.messageQueues[i] = new Vector(10, 3);
		}
	}

	/**
	 * Writes the header record and the Outbox and Sent Items entries to the
	 * channel store.
	 */
	private static void writeHeaderRecords(RecordStore store)
			throws IOException, Exception {
		byte[] rec;

		Message msg = new Message((byte) 0);
		msg.id = -1;
		msg.time = 0;
		msg.title = "lastSyncTrans";
		msg.kind = 3;
		rec = msg.toBytes();
		int lastTransRec = store.addRecord(rec, 0, rec.length);
		// loadEntries reads the sequence number and store version from channel record 1, so the
		// header is moved there if the store handed out another id.
		if (lastTransRec != 1) {
			// The header must be the first record of the store.
			store.deleteRecord(lastTransRec);
			store.setRecord(1, rec, 0, rec.length);
		}

		msg = new Message((byte) 0);
		// Outbox and Sent Items are type 1 entries with the fixed ids -1 and -2, which the rest of
		// the class tests for.
		msg.type = 1;
		msg.id = -1;
		msg.title = "Outbox";
		rec = msg.toBytes();
		store.addRecord(rec, 0, rec.length);

		msg = new Message((byte) 0);
		msg.type = 1;
		msg.id = -2;
		msg.title = "Sent Items";
		rec = msg.toBytes();
		store.addRecord(rec, 0, rec.length);
	}

	/**
	 * Message store record 1 holds the post id counter in time, starting at 0 and advanced by
	 * buildPostRequest, and the element count in entryId, read by loadEntries.
	 */
	private static void writeInitialRecord(RecordStore store)
			throws IOException, Exception {
		byte[] rec;
		long postId = 0;

		Message msg = new Message((byte) 1);
		msg.id = -1;
		msg.title = "postid";
		msg.time = postId;
		msg.entryId = 0;
		rec = msg.toBytes();
		int initRec = store.addRecord(rec, 0, rec.length);
		if (initRec != 1) {
			store.deleteRecord(initRec);
			store.setRecord(1, rec, 0, rec.length);
		}
	}

	/**
	 * Writes the initial settings to the cachedb.
	 */
	private static void writeDefaultSettings(RecordStore store, long deviceId)
			throws Exception, IOException {
		byte[] rec;

		// Record 1 is a blank kind -1 record that initAccount overwrites with "num" and resetNum
		// blanks again.
		rec = MessageStore.encodeRecord((byte) -1, -1, "", "", null);
		int dummyRec = store.addRecord(rec, 0, rec.length);

		// The default record must be the first record of the cache DB.
		if (dummyRec != 1) {
			store.deleteRecord(dummyRec);
			store.setRecord(1, rec, 0, rec.length);
		}

		// Insert the default settings to the record store.
		rec = MessageStore.encodeRecord((byte) 1, -1, "numOfElements",
				String.valueOf(5), null);
		store.addRecord(rec, 0, rec.length);

		rec = MessageStore.encodeRecord((byte) 1, -1, "numOfMessage",
				String.valueOf(5), null);
		store.addRecord(rec, 0, rec.length);

		rec = MessageStore.encodeRecord((byte) 1, -1, "imageOnOffSwitch",
				String.valueOf(true), null);
		store.addRecord(rec, 0, rec.length);

		// -1 means no id was given, so a random long is used instead.
		if (deviceId == -1) {
			deviceId = new Random().nextLong();
		}

		rec = MessageStore.encodeRecord((byte) 1, -1, "deviceid",
				String.valueOf(deviceId), null);
		store.addRecord(rec, 0, rec.length);

		// Kind 4 records map a key to a resource path inside the application; loadCachedPage opens
		// that path with getResourceAsStream.
		rec = MessageStore.encodeRecord((byte) 4, -1,
				"./ReqResServlet?op=get_login_form", "/login_form.xml", null);
		store.addRecord(rec, 0, rec.length);

		rec = MessageStore.encodeRecord((byte) 4, -1, "_post",
				"/PostForm.xml", null);
		store.addRecord(rec, 0, rec.length);

		rec = MessageStore.encodeRecord((byte) 4, -1, "_changesetting",
				"/change_setting.xml", null);
		store.addRecord(rec, 0, rec.length);

		rec = MessageStore.encodeRecord((byte) 4, -1, "_smsPageURL",
				"/SmsPage.xml", null);
		store.addRecord(rec, 0, rec.length);
	}

	/**
	 * Reads the message record with the given number from the message store.
	 */
	private static Message readMessageRecord(int recNumber) throws Exception,
			IOException {
		Message msg;

		byte[] rec = MessageStore.messageStore.getRecord(recNumber);
		msg = new Message((byte) 1);
		msg.load(rec);

		return msg;
	}

	/**
	 * Accepts only message records that belong to the channel record in
	 * searchFilter.
	 */
	public boolean matches(byte[] record) {
		// The owner field sits at byte offset 8 of a serialized message, the same field
		// loadEntries and deleteStaleRecords read. A record shorter than 12 bytes makes arraycopy
		// throw.
		byte[] buffer = new byte[4];
		System.arraycopy(record, 8, buffer, 0, 4);

		try {
			if (MessageStore.decodeInt(buffer) != MessageStore.searchFilter) {
				return false;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Orders records by id (compare mode 0) or by time stamp (compare mode 1).
	 */
	public int compare(byte[] record1, byte[] record2) {
		if (MessageStore.compareMode == 0) {
			Vector fields1 = null;

			try {
				// Mode 0 decodes both records in the cache layout and compares the long id at
				// element 1.
				fields1 = MessageStore.decodeChannelFields(record1);
			} catch (IOException ie) {
				Viewer.instance.logException("DBC:compare", ie);
				return -1;
			}

			Vector fields2 = null;

			try {
				fields2 = MessageStore.decodeChannelFields(record2);
			} catch (IOException ie) {
				Viewer.instance.logException("DBC:compare", ie);
				return 1;
			}

			long mesId1 = ((Long) fields1.elementAt(1)).longValue();
			long mesId2 = ((Long) fields2.elementAt(1)).longValue();

			int result;

			// When either id is -1, the records are never reported as equal. For example, -1
			// against 5 gives -1, 5 against -1 gives 1, and -1 against -1 gives -1.
			if (mesId1 != -1 && mesId2 != -1) {
				if (mesId1 < mesId2) {
					result = -1;
				} else if (mesId1 > mesId2) {
					result = 1;
				} else {
					result = 0;
				}
			} else {
				if (mesId1 > mesId2) {
					result = 1;
				} else {
					result = -1;
				}
			}

			return result;
		} else if (MessageStore.compareMode == 1) {
			// Mode 1 reads the big-endian long at byte offset 12, the message time. The results
			// -1, 0 and 1 equal RecordComparator's PRECEDES, EQUIVALENT and FOLLOWS, so the
			// enumeration comes out oldest first.
			byte[] timeData1 = new byte[8];
			byte[] timeData2 = new byte[8];
			System.arraycopy(record1, 12, timeData1, 0, 8);
			System.arraycopy(record2, 12, timeData2, 0, 8);

			// If the first time cannot be read, it stays -1 and sorts before any non-negative
			// time.
			long time1 = -1;
			long time2;

			try {
				time1 = MessageStore.decodeLong(timeData1);
			} catch (IOException ie) { }

			try {
				time2 = MessageStore.decodeLong(timeData2);
			} catch (IOException ie) {
				return 1;
			}

			if (time1 > time2) {
				return 1;
			} else if (time1 < time2) {
				return -1;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * Linear lookup by key, with no lock. A hit is moved to index 0 in both vectors, so the least
	 * recently used image ends up last. Returns null on a miss.
	 */
	public static Image getCachedImage(String name) {
		String imageName;

		if (MessageStore.imageCacheNames == null
				|| MessageStore.imageCacheKeys == null) {
			MessageStore.imageCacheNames = new Vector();
			MessageStore.imageCacheKeys = new Vector();
		}

		int i = 0;

		int n = MessageStore.imageCacheKeys.size();

		for (; i < n; i++) {
			imageName = (String) MessageStore.imageCacheKeys.elementAt(i);

			// Move this image to the top of the cache ( LRU cache! )
			if (imageName.equals(name)) {
				Image image = (Image) MessageStore.imageCacheNames
						.elementAt(i);
				MessageStore.imageCacheKeys.removeElementAt(i);
				MessageStore.imageCacheNames.removeElementAt(i);
				MessageStore.imageCacheKeys.insertElementAt(imageName, 0);
				MessageStore.imageCacheNames.insertElementAt(image, 0);
				return image;
			}
		}

		return null;
	}

	public static void cacheImage(String key, Image image) {
		if (MessageStore.imageCacheNames == null
				|| MessageStore.imageCacheKeys == null) {
			MessageStore.imageCacheNames = new Vector();
			MessageStore.imageCacheKeys = new Vector();
		}

		int i = 0;
		int n = MessageStore.imageCacheKeys.size();
		String imageName;

		for (; i < n; i++) {
			imageName = (String) MessageStore.imageCacheKeys.elementAt(i);

			// A key already cached gets the new image and moves to the front without evicting
			// anything.
			if (imageName.equals(key)) {
				// Move it to the top of the cache
				MessageStore.imageCacheKeys.removeElementAt(i);
				MessageStore.imageCacheNames.removeElementAt(i);
				MessageStore.imageCacheKeys.insertElementAt(imageName, 0);
				MessageStore.imageCacheNames.insertElementAt(image, 0);
				return;
			}
		}

		// Drop the least recently used image
		if (i > 10) {
			// i equals the cache size here. With 10 images nothing is removed and the cache grows
			// to 11; with 11, the last entry is dropped first, so the size stays at 11.
			MessageStore.imageCacheKeys.removeElementAt(i - 1);
			MessageStore.imageCacheNames.removeElementAt(i - 1);
		}

		// Now cache the image
		MessageStore.imageCacheKeys.insertElementAt(key, 0);
		MessageStore.imageCacheNames.insertElementAt(image, 0);
	}

	/**
	 * Dropping both vectors lets the next get or put start with an empty cache.
	 */
	public static void clearImageCache() {
		MessageStore.imageCacheKeys = null;
		MessageStore.imageCacheNames = null;
	}

	/**
	 * Maps a message type and entry id to the index of its icon.
	 */
	public static byte mapMessageType(int type, long entryid,
			boolean favChanExpected) {
		// The results are icon slots; buildIcons fills slots 2 to 6 and 15 to 17 with strip
		// frames. For type 1, favChanExpected false always gives 2; otherwise Outbox (-1) gives
		// 16, Sent Items (-2) 17, and other entries 15. Unknown types give -1, which makes getIcon
		// throw ArrayIndexOutOfBoundsException.
		if (type == 1) {
			if (favChanExpected == false) {
				return 2;
			}
			if (entryid == -1) {
				return 16;
			}
			if (entryid == -2) {
				return 17;
			}
			return 15;
		} else if (type == 2) {
			return 3;
		} else if (type == 3) {
			return 4;
		} else if (type == 4) {
			return 5;
		} else if (type == 0) {
			return 6;
		}
		return -1;
	}

	/**
	 * Loads the slot from "/<index>.png" on first use and keeps it. An IOException yields null,
	 * and the load is tried again on the next call. An index outside 0 to 28 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Image getIcon(byte index) {
		try {
			if (MessageStore.icons[index] == null) {
				MessageStore.icons[index] = Image
						.createImage("/" + index + ".png");
			}

			return MessageStore.icons[index];
		} catch (IOException ie) {
			return null;
		}
	}

	public static void buildIcons(int headerWidth, int headerHeight,
			int iconWidth, int iconHeight, int largeHeaderWidth,
			int largeHeaderHeight) {

		// All sizes are passed to scaleImage as percentages. Header images 0 and 1 each get a
		// normal copy in their own slot and a large copy in slots 27 and 28.
		Image image = MessageStore.getIcon((byte) 0);
		MessageStore.icons[0] = scaleImage(image, headerWidth,
				headerHeight, -1);
		MessageStore.icons[27] = scaleImage(image, largeHeaderWidth,
				largeHeaderHeight, -1);

		image = MessageStore.getIcon((byte) 1);
		MessageStore.icons[1] = scaleImage(image, headerWidth,
				headerHeight, -1);
		MessageStore.icons[28] = scaleImage(image, largeHeaderWidth,
				largeHeaderHeight, -1);

		int num;
		// Strip 25 is used when headerWidth is exactly 100, and strip 24 otherwise.
		if (headerWidth != 100) {
			num = 24;
		} else {
			num = 25;
		}

		// Cut the single frames out of the icon strip
		image = MessageStore.getIcon((byte) num);
		// Frames 1 to 8 go to slots 2 to 6 and 15 to 17, matching mapMessageType, and the strip
		// slot is cleared afterwards.
		MessageStore.icons[2] = scaleImage(image, -1, -1, 1);
		MessageStore.icons[3] = scaleImage(image, -1, -1, 2);
		MessageStore.icons[4] = scaleImage(image, -1, -1, 3);
		MessageStore.icons[5] = scaleImage(image, -1, -1, 4);
		MessageStore.icons[6] = scaleImage(image, -1, -1, 5);
		MessageStore.icons[15] = scaleImage(image, -1, -1, 6);
		MessageStore.icons[16] = scaleImage(image, -1, -1, 7);
		MessageStore.icons[17] = scaleImage(image, -1, -1, 8);
		MessageStore.icons[num] = null;

		image = MessageStore.getIcon((byte) 18);
		// Icon 18 is scaled vertically by the larger size relative to its height. For example,
		// size 16 on a 32-pixel-high image gives 16 * 100 / 32 = 50 percent height, with the width
		// kept.
		if (iconHeight > iconWidth) {
			iconWidth = iconHeight;
		}
		MessageStore.icons[18] = scaleImage(image,
				iconWidth * 100 / image.getHeight(), 100, -1);
	}

	/**
	 * getIcon returns the image already in slot 18, which after buildIcons is the scaled copy, so
	 * the percentage applies to that copy.
	 */
	public static void updateIcon(int iconWidth, int iconHeight) {
		synchronized (MessageStore.cacheLock) {
			Image image = MessageStore.getIcon((byte) 18);
			if (iconHeight > iconWidth) {
				iconWidth = iconHeight;
			}

			MessageStore.icons[18] = scaleImage(image,
					iconWidth * 100 / image.getHeight(), 100, -1);
		}
	}

	public static void placeholder() {

	}

	/**
	 * Frees slots 10 and 11; loadStatusIcons loads them again from the resources.
	 */
	public static void clearStatusIcons() {
		synchronized (MessageStore.cacheLock) {
			MessageStore.icons[10] = null;
			MessageStore.icons[11] = null;
		}
	}

	/**
	 * Any load error is swallowed, leaving the slot null; no lock is taken here.
	 */
	public static void loadStatusIcons() {
		try {
			if (MessageStore.icons[10] == null) {
				MessageStore.icons[10] = Image.createImage("/10.png");
			}
			if (MessageStore.icons[11] == null) {
				MessageStore.icons[11] = Image.createImage("/11.png");
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Accepts 1 to 10 messages. For example, "5" saves both settings and returns null, while "12"
	 * saves nothing and returns the range message. Any images value other than "true" means false,
	 * and a non-numeric count throws NumberFormatException.
	 */
	public static String setDisplayOptions(String images, String numOfMessages)
			throws Exception {
		boolean show;

		int lower = 1, upper = 10;

		show = images.equals("true");
		short noOfMessage = Short.parseShort(numOfMessages);

		if (noOfMessage >= lower && noOfMessage <= upper) {
			synchronized (MessageStore.cacheLock) {
				try {
					MessageStore.openCacheStore();
					MessageStore.updateSettingsFlags(show, noOfMessage);
				} finally {
					MessageStore.closeCacheStore();
				}
			}

			return null;
		}

		return Viewer.rangeMessagePrefix + " between " + lower + " and "
				+ upper + ".";
	}

	// ////////////////////////////////////////////////////
	// Unread count in the inBox
	// ///////////////////////////////////////////////////

	public static void decrementUnread() throws Exception {
		// Changes only the in-memory entry with id -1 in recordIndex, not the store. If that key
		// is absent, message is null and this throws NullPointerException.
		synchronized (MessageStore.storeLock) {
			Message message = (Message) peekRecord(new Long(-1));
			message.unreadCount--;
			message.count--;
		}
	}

	/**
	 * Stores newMsg as given, so its entryId decides which channel owns it on the next load. It
	 * then raises the unread and total counts and the latest time of channel record chanRecord and
	 * persists the advanced sequence. The message store must be open on entry.
	 */
	public static void appendMessage(long mesgID, Message newMsg,
			int chanRecord) throws Exception {
		synchronized (MessageStore.storeLock) {
			long rec = mesgID;
			byte[] recMess;
			if ((MessageStore.sequenceNumber + 1) % 1024 != rec) {
				return;
			}
			try {
				recMess = newMsg.toBytes();
				MessageStore.messageStore.addRecord(recMess, 0, recMess.length);
			} finally {
				MessageStore.closeStores(false, true);
				MessageStore.openStores(false, true);
			}

			try {
				MessageStore.openStores(true, false);
				// Increment info in the Channel record too.
				recMess = MessageStore.channelStore.getRecord(chanRecord);

				Message chan = new Message((byte) 0);
				chan.load(recMess);
				chan.unreadCount++;
				chan.count++;
				if (chan.time < newMsg.time) {
					chan.time = newMsg.time;
				}
				recMess = chan.toBytes();
				MessageStore.channelStore.setRecord(chanRecord, recMess, 0,
						recMess.length);
				MessageStore.sequenceNumber = (MessageStore.sequenceNumber + 1) % 1024;

				Message msg = new Message((byte) 0);
				msg.load(MessageStore.channelStore.getRecord(1));
				msg.time = MessageStore.sequenceNumber;
				recMess = msg.toBytes();
				MessageStore.channelStore.setRecord(1, recMess, 0,
						recMess.length);
			} finally {
				MessageStore.closeStores(true, false);
			}

			// This always counts toward the type 1 total, whichever channel chanRecord is;
			// recordIndex is not updated.
			MessageStore.unreadCounts[1]++;

		} // End of storeLock critical section
	}

	/**
	 * Loads the channel entries into the queues and repairs the channel
	 * records from the messages found in the message store.
	 */
	private static void loadEntries() throws IOException, Exception {
		// First pass: tally the message store per owning channel record. Second pass: queue each
		// channel record and compare it with its tally. Leftover tallies then name messages whose
		// channel record is gone.
		int recNum, entryId;
		long time;
		byte flags;

		Hashtable counts = new Hashtable();
		MessageStore.timestampIndex = new Hashtable();
		byte[] recMess, entryIdData = new byte[4], flagsData = new byte[2], timeData = new byte[8];

		RecordEnumeration re = MessageStore.messageStore.enumerateRecords(null,
				null, false);

		// Count unread and total messages and find the latest time per entry
		while (re.hasNextElement()) {
			// Unreadable or vanished records are skipped without aborting the load.
			try {
				recNum = re.nextRecordId();
				recMess = MessageStore.messageStore.getRecord(recNum);

				// Record 1 is the header, and its owner-field position holds the element count.
				if (recNum == 1) {
					System.arraycopy(recMess, 8, entryIdData, 0, 4);
					MessageStore.lastNumOfElements = MessageStore
							.decodeInt(entryIdData);
					continue;
				}

				// Only the needed fields are cut out of the raw bytes: the owner at offset 8, the
				// time at 12, and the flags at 20, of which decodeByte reads the first byte.
				System.arraycopy(recMess, 8, entryIdData, 0, 4);
				System.arraycopy(recMess, 12, timeData, 0, 8);
				System.arraycopy(recMess, 20, flagsData, 0, 2);

				entryId = MessageStore.decodeInt(entryIdData);
				time = MessageStore.decodeLong(timeData);
				flags = MessageStore.decodeByte(flagsData);

				// The tally per owner is a long[3] of {unread, total, latest time}, and flags 1
				// and 3 count as unread. For example, three messages for record 7 with flags 1, 2,
				// 3 and times 10, 30, 20 give {2, 3, 30}.
				Integer key = new Integer(entryId);
				if (counts.containsKey(key)) {
					long[] value = (long[]) counts.get(key);
					if (flags == 1 || flags == 3) {
						value[0]++;
					}
					value[1]++;
					if (value[2] < time) {
						value[2] = time;
					}
				} else {
					long[] value = new long[3];
					if (flags != 1 && flags != 3) {
						value[0] = 0;
					} else {
						value[0] = 1;
					}
					value[1] = 1;
					value[2] = time;

					counts.put(key, value);
				}

			} catch (IOException ie) {
			} catch (InvalidRecordIDException ire) {
			}
		}
		re.destroy();

		re = MessageStore.channelStore.enumerateRecords(null, null, false);
		Message chan = new Message((byte) 0);
		while (re.hasNextElement()) {
			recNum = re.nextRecordId();
			chan.load(MessageStore.channelStore.getRecord(recNum));

			// Channel record 1 carries the sequence number in time and the store version in kind.
			if (recNum == 1) {
				MessageStore.sequenceNumber = chan.time;
				MessageStore.storeVersion = chan.kind;
				continue;
			}

			MessageStore.appendEntry(chan.type, recNum, chan.id);
			MessageStore.timestampIndex.put(String.valueOf(chan.id),
					new Long(chan.time));

			long[] values = (long[]) counts.get(new Integer(recNum));
			int dbUnread = 0;
			int dbCount = 0;
			long dbTime = 0;

			if (values != null) {
				dbUnread = (int) values[0];
				dbCount = (int) values[1];
				dbTime = values[2];
			}

			// When the tally differs from the stored counts or is newer, the record is rewritten
			// with the later of the two times; its counts are written back as read.
			if (chan.unreadCount != dbUnread
					|| chan.count != dbCount || chan.time < dbTime) {
				if (dbTime > chan.time) {
					chan.time = dbTime;
				}
				recMess = chan.toBytes();
				MessageStore.channelStore.setRecord(recNum, recMess, 0,
						recMess.length);
			}
			if (chan.id != -2 && chan.id != -1) {
				MessageStore.unreadCounts[chan.type] += chan.unreadCount;
			}
			// Removing each matched owner leaves only owners without a channel record in counts.
			counts.remove(new Integer(recNum));
		}

		re.destroy();

		// With two or fewer entries, such as only Outbox and Sent Items, the index is dropped, and
		// buildRequestXml rebuilds it on demand.
		if (MessageStore.timestampIndex.size() <= 2) {
			MessageStore.timestampIndex = null;
		}

		// Messages whose channel record no longer exists are deleted
		if (counts.size() > 0) {
			MessageStore.deleteStaleRecords(counts);
		}

		counts.clear();
	}

	/**
	 * Puts the "add new" placeholder entry at the head of every queue.
	 */
	private static void insertPlaceholderEntries() {
		// -1 means no channel record, and -4 is the id createPlaceholderRecord gives position 0,
		// so setActiveType and the list builders can recognise this element.
		for (int i = 0; i < 5; i++) {
			long[] entry = new long[3];
			entry[0] = -1;
			entry[1] = -4;
			entry[2] = 0;
			MessageStore.messageQueues[i].insertElementAt(entry, 0);
		}
	}

	/**
	 * counts holds owners that have no channel record, and every message pointing to one of them
	 * is deleted. Afterwards, the message store is closed and reopened.
	 */
	private static void deleteStaleRecords(Hashtable counts) throws Exception {
		// Delete the messages that are not registered in the
		// chan db.
		int entryId, recNum;
		byte[] recMess, data = new byte[4];

		try {
			RecordEnumeration re = MessageStore.messageStore
					.enumerateRecords(null, null, false);

			while (re.hasNextElement()) {
				recNum = re.nextRecordId();
				recMess = MessageStore.messageStore.getRecord(recNum);
				if (recNum == 1) {
					continue;
				}

				System.arraycopy(recMess, 8, data, 0, 4);
				entryId = MessageStore.decodeInt(data);

				if (counts.containsKey(new Integer(entryId))) {
					MessageStore.messageStore.deleteRecord(recNum);
				}
			}

			re.destroy();
		} finally {
			MessageStore.closeStores(false, true);
			MessageStore.openStores(false, true);
		}
	}

	/**
	 * The server count starts at 0; setEntryCount and applyServerCounts change it later.
	 */
	private static void appendEntry(byte type, int recNumber, long entryid) {
		Vector v = MessageStore.messageQueues[type];
		long[] entry = new long[3];
		entry[0] = recNumber;
		entry[1] = entryid;
		entry[2] = 0;
		v.addElement(entry);
	}

	/**
	 * @param position
	 * @return Message
	 */
	private static Message createPlaceholderRecord(byte type, int position) {
		// The result has no channel record (entryId -1). Only position 0 gets id -4 and an action
		// title by type; other positions and unknown types get no title.
		Message msg = new Message((byte) 0);
		msg.entryId = -1;
		msg.type = type;
		if (position == 0) {
			msg.id = -4;
			if (type == 2) {
				msg.title = "[ Add New Subscription ]";
			} else if (type == 0) {
				msg.title = "[ Add a Friend ]";
			} else if (type == 3) {
				msg.title = "[ Add a Blog ]";
			} else if (type == 4) {
				msg.title = "[ Add New Community ]";
			} else if (type == 1) {
				msg.title = "[ Create New Message ]";
			}
		}
		return msg;
	}

	/**
	 * Linear scan by entry id; returns -1 when the id is absent. The head element also has record
	 * number -1, so id -4 maps to -1 as well.
	 */
	private static int findRecordNumber(byte type, long entryid) {
		Vector v = MessageStore.messageQueues[type];
		long[] entry = null;
		for (int i = 0; i < v.size(); i++) {
			entry = (long[]) v.elementAt(i);
			if (entry[1] == entryid) {
				return (int) entry[0];
			}
		}

		return -1;
	}

	/**
	 * Returns -1 both when the record is absent and when it belongs to the Outbox, whose id is -1.
	 */
	private static long findEntryId(byte type, int recordNumber) {
		Vector v = MessageStore.messageQueues[type];
		long[] entry = null;
		for (int i = 0; i < v.size(); i++) {
			entry = (long[]) v.elementAt(i);
			if (entry[0] == recordNumber) {
				return entry[1];
			}
		}

		return -1;
	}

	private static Message readChannelRecord(int recNumber) throws Exception {
		byte[] recMess = MessageStore.channelStore.getRecord(recNumber);
		Message msg = new Message((byte) 0);
		msg.load(recMess);

		return msg;
	}

	/**
	 * These accessors take no lock and throw ArrayIndexOutOfBoundsException for a position outside
	 * the queue.
	 */
	private static long getEntryId(byte type, int position) {
		long[] o = (long[]) MessageStore.messageQueues[type].elementAt(position);
		return o[1];
	}

	private static int getEntryRecordNumber(byte type, int position) {
		long[] o = (long[]) MessageStore.messageQueues[type].elementAt(position);
		return (int) o[0];
	}

	private static int getEntryCountField(byte type, int position) {
		long[] o = (long[]) MessageStore.messageQueues[type].elementAt(position);
		return (int) o[2];
	}

	/**
	 * Sets the server count of the first element with this entry id and moves the type total by
	 * the difference; for example, old 4 and new 0 lower the total by 4. Nothing happens if the id
	 * is not queued.
	 */
	private static void setEntryCount(byte type, long id, int value) {
		Vector v = MessageStore.messageQueues[type];
		int n = v.size();
		long[] s;

		for (int i = 0; i < n; i++) {
			s = (long[]) v.elementAt(i);
			if (s[1] == id) {
				MessageStore.unreadCounts[type] += value - s[2];
				s[2] = value;

				break;
			}
		}
	}

	/**
	 * Same as setEntryCount but by position; elementAt throws for a position outside the queue.
	 */
	private static void setEntryCountAt(byte type, int position, int value) {
		Vector v = MessageStore.messageQueues[type];
		long[] s = (long[]) v.elementAt(position);

		if (s != null) {
			MessageStore.unreadCounts[type] += value - s[2];
			s[2] = value;
		}
	}

	/**
	 * Rewrites the imageOnOffSwitch and numOfMessage records and mirrors them in settings[3] and
	 * settings[4], stopping once both are done. A setting without a record is not created.
	 */
	private static void updateSettingsFlags(boolean display, short msgsInGroup)
			throws Exception {
		RecordEnumeration allRecords = MessageStore.cacheStore
				.enumerateRecords(null, null, false);
		Vector msg = null;
		int recNum = -1;
		boolean noOfMessageSet = false, switchSet = false;
		byte[] rec = null;
		String key = null;
		while (allRecords.hasNextElement()) {
			recNum = allRecords.nextRecordId();
			msg = MessageStore.decodeCacheFields(MessageStore.cacheStore
					.getRecord(recNum));
			if (((Byte) msg.elementAt(0)).byteValue() == 1) {
				key = (String) msg.elementAt(2);
				if (key.equals("imageOnOffSwitch")) {
					String flag = "false";
					if (display) {
						flag = "true";
					}
					rec = MessageStore.encodeRecord((byte) 1, -1, key, flag,
							null);
					MessageStore.cacheStore.setRecord(recNum, rec, 0,
							rec.length);
					MessageStore.settings[3] = new Boolean(display);
					switchSet = true;
				} else if (key.equals("numOfMessage")) {
					rec = MessageStore.encodeRecord((byte) 1, -1, key, String
							.valueOf(msgsInGroup), null);
					MessageStore.cacheStore.setRecord(recNum, rec, 0,
							rec.length);
					MessageStore.settings[4] = new Short(msgsInGroup);
					noOfMessageSet = true;
				}
			}
			if (switchSet && noOfMessageSet) {
				break;
			}
		}

		allRecords.destroy();
	}

	/**
	 * Writes msg over channel record recNum. The channel store must be closed on entry because
	 * openStores refuses one that is already open.
	 */
	private static void saveRecord(int recNum, Message msg) throws Exception {
		try {
			MessageStore.openStores(true, false);
			byte[] recMess = msg.toBytes();
			MessageStore.channelStore.setRecord(recNum, recMess, 0,
					recMess.length);
		} finally {
			MessageStore.closeStores(true, false);
		}
	}

	/**
	 * Throws when a requested store is already open, which exposes an open without its matching
	 * close. Passing false to openRecordStore raises RecordStoreNotFoundException instead of
	 * creating a store that does not exist.
	 */
	private static void openStores(boolean chanDB, boolean mesgDB)
			throws Exception {
		if (chanDB) {
			if (MessageStore.channelStore != null) {
				throw new Exception(Viewer.channelDbOpenMessage);
			}

			MessageStore.channelStore = RecordStore.openRecordStore(
					MessageStore.channelStoreName, false);
		}

		if (mesgDB) {
			if (MessageStore.messageStore != null) {
				throw new Exception(Viewer.messageDbOpenMessage);
			}

			MessageStore.messageStore = RecordStore.openRecordStore(
					MessageStore.messageStoreName, false);
		}
	}

	private static void openCacheStore() throws Exception {
		if (MessageStore.cacheStore != null) {
			throw new Exception("CacheDb already open");
		}

		MessageStore.cacheStore = RecordStore.openRecordStore(
				MessageStore.cacheStoreName, false);
	}

	/**
	 * Closing a store that is already null is only logged, so cleanup in finally blocks does not
	 * throw for that case. The field is cleared even when the store reports it was not open.
	 */
	private static void closeStores(boolean channel, boolean message)
			throws RecordStoreException {
		if (channel) {
			if (MessageStore.channelStore == null) {
				Viewer.instance.logException("DBC:closeDB", new Exception(
						"Recvd close request when chandb is null"));
			} else {
				try {
					MessageStore.channelStore.closeRecordStore();
				} catch (RecordStoreNotOpenException ignore) {
					Viewer.instance.logException("DBC:closeDB", ignore);
				}

				MessageStore.channelStore = null;
			}
		}

		if (message) {
			if (MessageStore.messageStore == null) {
				Viewer.instance.logException("DBC:closeDB", new Exception(
						"Recvd close request when mesgdb is null"));
			} else {
				try {
					MessageStore.messageStore.closeRecordStore();
				} catch (RecordStoreNotOpenException ignore) {
					Viewer.instance.logException("DBC:closeDB", ignore);
				}

				MessageStore.messageStore = null;
			}
		}
	}

	private static void closeCacheStore() throws RecordStoreException {
		if (MessageStore.cacheStore == null) {
			Viewer.instance.logException("DBC:cacheDB", new Exception(
					"Recvd close request when cachedb is null"));
		} else {
			try {
				MessageStore.cacheStore.closeRecordStore();
			} catch (RecordStoreNotOpenException ignore) {
				Viewer.instance.logException("DBC:closeCacheDB", ignore);
			}

			MessageStore.cacheStore = null;
		}
	}

	/**
	 * Delete failures, such as the store not existing, are ignored. The new store is left open for
	 * the caller to fill and close.
	 */
	private static void recreateCacheStore() throws RecordStoreException {
		try {
			RecordStore.deleteRecordStore(MessageStore.cacheStoreName);
		} catch (Exception ignore) {
		}

		try {
			MessageStore.cacheStore = RecordStore.openRecordStore(
					MessageStore.cacheStoreName, true);
		} catch (RecordStoreNotOpenException e) {
			Viewer.instance.logException("DBC:createCacheDB", e);
		}
	}

	private static void recreateStores() throws RecordStoreException {
		// Recreate the Channel and Message Stores.
		try {
			RecordStore.deleteRecordStore(MessageStore.channelStoreName);
		} catch (Exception ignore) {
		}

		try {
			RecordStore.deleteRecordStore(MessageStore.messageStoreName);
		} catch (Exception ignore) {
		}

		// Both stores are left open; rebuildStores writes their first records and then closes the
		// channel store.
		try {
			MessageStore.channelStore = RecordStore.openRecordStore(
					MessageStore.channelStoreName, true);
		} catch (RecordStoreNotOpenException e) {
			Viewer.instance.logException("DBC:createChanMessDB", e);
		}

		try {
			MessageStore.messageStore = RecordStore.openRecordStore(
					MessageStore.messageStoreName, true);
		} catch (RecordStoreNotOpenException e) {
			Viewer.instance.logException("DBC:createChanMessDB", e);
		}
	}

	/**
	 * Decodes a cache record into kind, id, key and either a string value or,
	 * for kind 3, the raw data.
	 * 
	 * @param recMess
	 * @return the decoded fields
	 * @throws IOException
	 */
	private static Vector decodeChannelFields(byte[] recMess) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(recMess);
		DataInputStream dis = new DataInputStream(bais);
		byte kind;
		long id;
		String string;
		String string2 = null;
		byte[] rawData = null;
		Vector record = new Vector(5);

		kind = dis.readByte();
		id = dis.readLong();
		string = dis.readUTF();

		if (kind == 3) {
			// For kind 3, the raw data is everything after the key, read in one call sized by
			// available().
			rawData = new byte[dis.available()];
			dis.read(rawData);
		} else {
			string2 = dis.readUTF();
		}

		record.insertElementAt(new Byte(kind), 0);
		record.insertElementAt(new Long(id), 1);
		record.insertElementAt(string, 2);

		if (string2 != null) {
			record.insertElementAt(string2, 3);
		} else {
			record.insertElementAt(rawData, 3);
		}

		dis.close();
		bais.close();
		return record;
	}

	/**
	 * Encodes a cache record. Kind 3 records carry raw data instead of a
	 * second string.
	 * 
	 * @param kind
	 * @param id
	 * @param string
	 * @return byte[]
	 * @throws IOException
	 */
	private static byte[] encodeRecord(byte kind, long id, String string,
			String string2, byte[] data) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] recMess;
		DataOutputStream dos = new DataOutputStream(baos);
		// Layout: kind byte, 8-byte id, modified-UTF key with a 2-byte length, then raw bytes for
		// kind 3 or a second UTF string. A null string2, or null data for kind 3, makes the write
		// throw NullPointerException.
		dos.writeByte(kind);
		dos.writeLong(id);
		dos.writeUTF(string);
		if (kind == 3) {
			dos.write(data);
		} else {
			dos.writeUTF(string2);
		}
		dos.close();
		recMess = baos.toByteArray();
		return recMess;
	}

	/**
	 * Sorts the not yet sorted entries of the given type by title.
	 */
	private static void sortEntries(byte type) {
		int lastNull;
		Vector v = MessageStore.messageQueues[type];
		int size = v.size(), recNum;
		Message msg;

		Object obj = null;

		// Insertion sort by uppercased title. Each unsorted element moves before the first earlier
		// title that compares greater, skipping elements with negative record numbers. For
		// example, titles B, C, A at positions 1 to 3 end as A, B, C. Every element of the type
		// must be in recordIndex, which holds right after setActiveType loads it.
		for (int i = MessageStore.sortedCounts[type] + 1; i < size; i++) {
			long entryId = MessageStore.getEntryId(type, i);
			msg = (Message) MessageStore.recordIndex.get(new Long(entryId));
			String title = msg.title.toUpperCase();

			for (lastNull = 0; lastNull < i; lastNull++) {
				recNum = MessageStore.getEntryRecordNumber(type, lastNull);
				if (recNum < 0) {
					continue;
				}
				entryId = MessageStore.getEntryId(type, lastNull);
				msg = (Message) MessageStore.recordIndex
						.get(new Long(entryId));
				String sTitle = msg.title.toUpperCase();
				if (title.compareTo(sTitle) < 0) {
					obj = v.elementAt(i);
					v.removeElementAt(i);
					v.insertElementAt(obj, lastNull);
					break;
				}
			}
		}

		// Everything up to the last position is now sorted, so the next call handles only elements
		// appended after this one.
		MessageStore.sortedCounts[type] = size - 1;
	}

	/**
	 * Finds the first entry whose title starts with the given letter.
	 */
	private static int binarySearchByLetter(byte type, char searchByLetter) {
		long entryId;

		int recordCount = MessageStore.getQueueSize(type);
		int index = 0;
		int startRecord = 1; // behind the "[ Add ... ]" head
		int stopRecord = recordCount - 1;
		// Binary search over positions 1 to size - 1, which must be sorted by title. The letter is
		// compared as given with the uppercased first character. Example with A, B, B, C, D at 1
		// to 5 and 'B': mid 3 is B and so is 2, so the range shrinks to 1..2; mid 1 is A, so the
		// start becomes 2; mid 2 is B and 1 is A, so 2 is returned.
		while (startRecord <= stopRecord && stopRecord != 0) {
			if (MessageStore.searchState == -1) {
				index = -1;
				break;
			}

			index = (startRecord + stopRecord) / 2;
			entryId = MessageStore.getEntryId(type, index);
			Message msg = (Message) MessageStore.recordIndex.get(new Long(
					entryId));

			String entryTitle = msg.title.toUpperCase();

			char firstChar = entryTitle.charAt(0);

			if (firstChar != searchByLetter) {
				if (firstChar > searchByLetter) {
					if (index > 0) {
						index--;
					}
					stopRecord = index;
				} else {
					startRecord = index + 1;
				}
			} else {
				int beforeIndex = index - 1;
				if (beforeIndex < 0) {
					break;
				}

				long id = MessageStore.getEntryId(type, beforeIndex);
				Message beforeMsg = (Message) MessageStore.recordIndex
						.get(new Long(id));
				String beforeEntryTitle = (beforeMsg.title).toUpperCase();

				char beforeChar = beforeEntryTitle.charAt(0);

				if (beforeChar != searchByLetter) {
					break;
				}

				index--;
				stopRecord = index;
			}
		}

		// When no title starts with the letter, the last probed position is returned (0 for a
		// queue holding only the head element). -1 comes only from a search cancelled by
		// resetSearch.
		return index;
	}

	/**
	 * Inserts a "pending messages" page behind the first element when the
	 * server reports more unread messages.
	 */
	private static void appendSeparator(Vector newEntries, long mesgid) {

		if (newEntries.size() <= 0) {
			return;
		}

		Message summary = (Message) newEntries.elementAt(0);
		// A summary kind of 0 adds nothing, and -1 builds the page without a count.
		if (summary.kind == 0) {
			return;
		}

		// At least one message must follow the summary; otherwise elementAt(1) throws.
		Message first = (Message) newEntries.elementAt(1);
		Message separator = new Message((byte) 1);
		// A time one less than the first new message keeps the separator next to it when messages
		// are listed by time. flags 2 is not counted as unread by storeMessages or loadEntries.
		separator.time = first.time - 1;
		separator.flags = 2;
		// summary.kind holds the unread count and summary.id the channel id
		separator.title = buildPendingPage(summary.kind, summary.id,
				summary.type, first.time, mesgid);

		newEntries.insertElementAt(separator, 1);
	}

	/**
	 * The browse action's query carries the channel id, the type name, the first new message's
	 * time, and limitTimeStamp, which storeMessages passes as the channel's previous latest time.
	 * It also carries ContentScreen.sortOrder and a batch size of 10. An unreadCount of -1 selects
	 * the text without a number.
	 */
	private static String buildPendingPage(int unreadCount, long id,
			byte type, long timeStamp, long limitTimeStamp) {
		String contentPage = null;

		if (unreadCount != -1) {
			contentPage = "<waml_page version=\"1.0\"><waml_meta><internal/></waml_meta><waml_content name=\"main\" parsetype=\"html\"><waml_title><B><font color=\"#87197D\">Pending Messages</font></B></waml_title>You have "
					+ unreadCount
					+ " more unread messages since you last logged in.<BR/><a waml_action=\"browseMessage\">&lt;Get them now&gt;</a><BR/>"
					+ "</waml_content>"
					+ "<waml_action name=\"browseMessage\"  label=\"Browse\""
					+ "link=\"./ReqResServlet?op=browse_messages&amp;id="
					+ id
					+ "&amp;type="
					+ typeName(type)
					+ "&amp;start_mesg_time="
					+ timeStamp
					+ "&amp;last_mesg_time="
					+ limitTimeStamp
					+ "&amp;order="
					+ ContentScreen.sortOrder
					+ "&amp;num="
					+ 10
					+ "\""
					+ " method=\"post\"  order=\"1\"></waml_action>"
					+ "</waml_page>";
		} else { // the number of pending messages is unknown
			contentPage = "<waml_page version=\"1.0\"><waml_content name=\"main\" parsetype=\"html\"><waml_title><B><font color=\"#87197D\">Pending Messages</font></B></waml_title>You have more unread messages since you last logged in.<BR/><a waml_action=\"browseMessage\">&lt;Get them now&gt;</a><BR/></waml_content><waml_action name=\"browseMessage\"  label=\"Browse\"link=\"./ReqResServlet?op=browse_messages&amp;id="
					+ id
					+ "&amp;type="
					+ typeName(type)
					+ "&amp;start_mesg_time="
					+ timeStamp
					+ "&amp;last_mesg_time="
					+ limitTimeStamp
					+ "&amp;order="
					+ ContentScreen.sortOrder
					+ "&amp;num="
					+ 10
					+ "\""
					+ " method=\"post\"  order=\"1\"></waml_action>"
					+ "</waml_page>";
		}
		return contentPage;
	}

	/**
	 * 
	 * @param type
	 *            the type of the message
	 * @return the string for the message content type
	 */
	private static String typeName(byte type) {
		// Unknown types yield an empty string, which then appears as an empty type value in the
		// query.
		String name = "";
		if (type == 1) {
			name = "inbox";
		} else if (type == 2) {
			name = "channel";
		} else if (type == 3) {
			name = "blog";
		} else if (type == 4) {
			name = "community";
		} else if (type == 0) {
			name = "contact";
		}

		return name;
	}

	/**
	 * Callers hold storeLock and must have the channel store closed. For example, sequenceNumber
	 * 1023 with mesgID 0 stores 0 in record 1; any other mesgID does nothing.
	 */
	private static void advanceSequence(long mesgID) throws Exception {
		if ((MessageStore.sequenceNumber + 1) % 1024 == mesgID) {
			try {
				Message chan;
				MessageStore.openStores(true, false);
				MessageStore.sequenceNumber = (MessageStore.sequenceNumber + 1) % 1024;

				chan = new Message((byte) 0);
				chan.load(MessageStore.channelStore.getRecord(1));
				chan.time = MessageStore.sequenceNumber;
				byte[] recMessage = chan.toBytes();
				MessageStore.channelStore.setRecord(1, recMessage, 0,
						recMessage.length);
			} finally {
				MessageStore.closeStores(true, false);
			}
		}
	}

	/**
	 * When mesgID is next in sequence, stores the page under its URL: the first time as a new kind
	 * 2 record, later by overwriting that record found through cacheIndex. The sequence is
	 * advanced afterwards under storeLock, and advanceSequence checks mesgID again.
	 */
	public static void cachePage(short mesgID, String url, String data)
			throws Exception {
		synchronized (MessageStore.cacheLock) {
			if ((MessageStore.sequenceNumber + 1) % 1024 == mesgID) {

				byte[] recArray;
				try {
					MessageStore.openCacheStore();
					recArray = MessageStore.encodeRecord((byte) 2, -1, url,
							data, null);

					Object index = MessageStore.cacheIndex.get(url);

					if (index == null) {
						// Create a new page record for the given URL.
						int recNum = MessageStore.cacheStore.addRecord(
								recArray, 0, recArray.length);
						MessageStore.cacheIndex.put(url, new Integer(recNum));
					} else {
						int recNum = ((Integer) index).intValue();

						MessageStore.cacheStore.setRecord(recNum, recArray, 0,
								recArray.length);
					}
				} finally {
					MessageStore.closeCacheStore();
				}
			}
		}

		synchronized (MessageStore.storeLock) {
			MessageStore.advanceSequence(mesgID);
		}
	}

	/**
	 * Returns an InputStream for a kind 4 resource key, the stored String for a kind 2 page, and
	 * null for an unknown key or any other kind; getResourceAsStream also yields null for a path
	 * not in the application. cacheIndex must have been filled by initState, and the cache store
	 * must be closed on entry because readCacheRecord opens it.
	 */
	public static Object loadCachedPage(String urlKey) throws Exception {
		synchronized (MessageStore.cacheLock) {
			Integer i = (Integer) MessageStore.cacheIndex.get(urlKey);

			if (i != null) {
				byte[] record = MessageStore.readCacheRecord(i.intValue());
				Vector v = MessageStore.decodeChannelFields(record);

				if (((Byte) v.elementAt(0)).byteValue() == 4) {
					// The record points to a resource of the application.
					String url = (String) v.elementAt(3);

					InputStream stream = Viewer.instance.getClass()
							.getResourceAsStream(url);
					return stream;
				}

				if (((Byte) v.elementAt(0)).byteValue() == 2) {
					String data = (String) v.elementAt(3);
					return data;
				}
			}

			return null;
		}
	}

	private static byte[] readCacheRecord(int recordId) throws Exception {
		try {
			MessageStore.openCacheStore();

			return MessageStore.cacheStore.getRecord(recordId);
		} finally {
			MessageStore.closeCacheStore();
		}
	}

	public static long getRecordId(byte type, int position) {
		long id;

		synchronized (MessageStore.storeLock) {
			id = MessageStore.getEntryId(type, position);
		}

		return id;
	}

	public static int getStoreRecordNumber(byte type, int position) {
		int recNumber;

		synchronized (MessageStore.storeLock) {
			recNumber = MessageStore.getEntryRecordNumber(type, position);
		}

		return recNumber;
	}

	/**
	 * Returns the queued server count at the position; unlike its neighbours, it takes no lock.
	 */
	public static int getEntryUnread(byte type, int position) {
		return MessageStore.getEntryCountField(type, position);
	}

	/**
	 * Returns -1 for type -1, so a caller can pass activeType before any type is loaded.
	 */
	public static int getQueueSize(byte type) {
		if (type == -1) {
			return -1;
		}
		synchronized (MessageStore.storeLock) {
			return MessageStore.messageQueues[type].size();
		}
	}

	private static StringBuffer stripNameAttributes(StringBuffer buf) {
		// Removes the name attributes together with the preceding character
		int indexStart = 0;

		while (indexStart < buf.length()) {
			int name = buf.toString().indexOf("name", indexStart);

			if (name == -1) {
				return buf;
			}

			indexStart = name;
			int tagEnd = buf.toString().indexOf(">", indexStart);
			int openQuote = buf.toString().indexOf("\"", indexStart);
			int closeQuote = buf.toString().indexOf("\"", openQuote + 1);
			int space = buf.toString().indexOf(" ", closeQuote);

			// End at the next space if it comes before the end of the tag
			if (space != -1 && space < tagEnd) {
				tagEnd = space;
			}

			// The deletion runs from one character before "name" up to the next space after the
			// closing quote, or to the '>' if that comes first. The search resumes at the same
			// index because the text there has changed. For example, <to name="a" id="b"> becomes
			// <to id="b">.
			buf.delete(indexStart - 1, tagEnd);
		}

		return buf;
	}

	/**
	 * Reads the channel record fresh from the store, independent of recordIndex. The channel store
	 * must be closed on entry.
	 */
	public static Message loadEntry(int recordId) throws Exception {
		Message msg;
		synchronized (MessageStore.storeLock) {
			try {
				MessageStore.openStores(true, false);
				msg = MessageStore.readChannelRecord(recordId);
			} finally {
				MessageStore.closeStores(true, false);
			}
		}

		return msg;
	}

	/**
	 * Relies on the message store being left open by reloadAll or rebuildStores; if it is closed,
	 * messageStore is null and this throws NullPointerException.
	 */
	public static Message readStoredRecord(int recordId) throws Exception {
		Message msg;
		synchronized (MessageStore.storeLock) {
			byte[] recMess = MessageStore.messageStore.getRecord(recordId);
			msg = new Message((byte) 1);
			msg.load(recMess);
		}

		return msg;
	}

	/**
	 * vars[0] is a Byte type and vars[1] an Integer position. Type -1 builds record-number lists
	 * for all five types, and position -1 builds one for the given type only; both leave out
	 * negative record numbers, and the type 1 lists also leave out Outbox and Sent Items. Any
	 * other position returns a one-element list holding that position itself. Slots not built stay
	 * null.
	 */
	public static Vector[] buildIndexLists(Object[] vars) {
		Vector[] vectors;

		synchronized (MessageStore.storeLock) {
			byte msgType = ((Byte) vars[0]).byteValue();
			int origPosition = ((Integer) vars[1]).intValue();

			vectors = new Vector[5];

			int position = 0;
			Vector vec;
			int recNumber;
			long id;

			if (msgType == -1) {
				byte type = 0;

				for (; type < 5; type++) {
					// The inbox list excludes the Outbox and Sent Items
					if (type == 1) {
						vectors[1] = new Vector();

						int count = MessageStore.messageQueues[1].size();

						for (position = 0; position < count; position++) {
							id = MessageStore.getEntryId((byte) 1, position);
							recNumber = MessageStore.getEntryRecordNumber(
									(byte) 1, position);

							if (recNumber >= 0 && id != -2 && id != -1) {
								vectors[1].addElement(new Integer(recNumber));
							}
						}
					} else {
						vectors[type] = new Vector();

						int count = MessageStore.messageQueues[type].size();

						for (position = 0; position < count; position++) {
							recNumber = MessageStore.getEntryRecordNumber(
									type, position);

							if (recNumber >= 0) {
								vectors[type].addElement(new Integer(
										recNumber));
							}
						}
					}
				}

			} else if (origPosition == -1) {
				if (msgType == 1) {
					int count = MessageStore.messageQueues[1].size();
					vec = new Vector();
					vectors[1] = vec;
					for (position = 0; position < count; position++) {
						id = MessageStore.getEntryId((byte) 1, position);
						recNumber = MessageStore.getEntryRecordNumber(
								(byte) 1, position);

						if (recNumber >= 0 && id != -2 && id != -1) {
							vec.addElement(new Integer(recNumber));
						}
					}
				} else {
					int count = MessageStore.messageQueues[msgType].size();
					vec = new Vector();
					vectors[msgType] = vec;
					for (position = 0; position < count; position++) {
						recNumber = MessageStore.getEntryRecordNumber(
								msgType, position);

						if (recNumber < 0) {
							continue;
						}
						vec.addElement(new Integer(recNumber));
					}
				}
			} else {
				vectors[msgType] = new Vector();
				vectors[msgType].addElement(new Integer(origPosition));
			}
		}
		return vectors;
	}

	public static int getRecordNumber(byte type, long id) {
		int recNumber;
		synchronized (MessageStore.storeLock) {
			recNumber = MessageStore.findRecordNumber(type, id);
		}
		return recNumber;
	}

	/**
	 * Returns the first entry id in queue 1 that is 0 or more, which skips the head element,
	 * Outbox and Sent Items; returns -1 if there is none. Unread counts are not consulted.
	 */
	public static long firstUnreadId() {
		synchronized (MessageStore.storeLock) {
			Vector events = MessageStore.messageQueues[1];

			for (int i = 0; i < events.size(); i++) {
				long[] e = (long[]) events.elementAt(i);

				if (e[1] >= 0) {
					return e[1];
				}
			}

			return -1;
		}
	}

	/**
	 * Reads id and time of the channel records listed at indices start to limit, inclusive,
	 * filling both arrays from index 0, with -1 for records that are gone. For example, start 2
	 * and limit 4 fill slots 0 to 2, and the rest of the arrays, sized to the whole list, stay 0.
	 */
	public static Object[] readRecordIds(Vector records, int start, int limit)
			throws Exception {
		long[] ids = new long[records.size()];
		long[] times = new long[records.size()];

		synchronized (MessageStore.storeLock) {
			try {
				MessageStore.openStores(true, false);
				int pos = 0;
				for (int i = start; i <= limit; i++) {
					int recNumber = ((Integer) records.elementAt(i))
							.intValue();
					try {
						if (MessageStore.channelStore.getRecord(recNumber) != null) {
							Message msg = new Message((byte) 0);
							msg.load(MessageStore.channelStore
									.getRecord(recNumber));
							ids[pos] = msg.id;
							times[pos] = msg.time;
						} else {
							ids[pos] = -1;
							times[pos] = -1;
						}
					} catch (InvalidRecordIDException ire) {
						ids[pos] = -1;
						times[pos] = -1;
					}
					pos++;
				}
			} finally {
				MessageStore.closeStores(true, false);
			}
		}

		Object[] array = new Object[2];
		array[0] = ids;
		array[1] = times;
		return array;
	}

	/**
	 * Returns the live queue itself, without taking a lock.
	 */
	public static Vector getQueue(byte type) {
		return MessageStore.messageQueues[type];
	}

	public static Object getRecordById(Object id) {
		Object record;

		synchronized (MessageStore.storeLock) {
			record = MessageStore.recordIndex.get(id);
		}

		return record;
	}

	/**
	 * Same lookup as getRecordById but without storeLock, for callers that already hold it, such
	 * as decrementUnread.
	 */
	public static Object peekRecord(Object id) {
		return MessageStore.recordIndex.get(id);
	}

	public static short getUnreadCount(int type) {
		return MessageStore.unreadCounts[type];
	}

	/**
	 * Builds one request covering types 1, 2 and 4 (0 and 3 are skipped). Each of those types with
	 * a positive entry id of known time adds a tag such as <mesg_chan_unread_count_req
	 * item="12,40" time="100,250" num="5"/>, where num comes from settings[4], which must hold a
	 * Short. The time index is rebuilt from the channel store when null and discarded after use.
	 */
	public static String buildRequestXml(boolean getReminder) throws Exception {
		synchronized (MessageStore.storeLock) {
			StringBuffer items, times, request;
			long id;
			Long time;
			Message msg;

			if (MessageStore.timestampIndex == null) {
				MessageStore.timestampIndex = new Hashtable();

				try {
					MessageStore.openStores(true, false);
					RecordEnumeration re = MessageStore.channelStore
							.enumerateRecords(null, null, false);
					msg = new Message((byte) 0);

					while (re.hasNextElement()) {
						int recNum = re.nextRecordId();
						msg.load(MessageStore.channelStore.getRecord(recNum));
						MessageStore.timestampIndex.put(String.valueOf(msg.id),
								new Long(msg.time));
					}

					re.destroy();
				} finally {
					MessageStore.closeStores(true, false);
				}
			}

			request = new StringBuffer("<mirage_request>");

			for (int i = 0; i < 5; i++) {

				if (i == 3 || i == 0) {
					continue;
				} // skip

				Vector v = MessageStore.messageQueues[i];

				items = new StringBuffer("item=\"");
				times = new StringBuffer("time=\"");
				int size = v.size();
				boolean isData = false;

				for (int j = 0; j < size; j++) {
					id = MessageStore.getEntryId((byte) i, j);
					time = (Long) MessageStore.timestampIndex
							.get(String.valueOf(id));
					// id > 0 leaves out the head element, Outbox, Sent Items and the header
					// record's id.
					if (time != null && id > 0) {
						isData = true;
						items.append(new StringBuffer()
								.append(id).append(",")
								.toString());
						times.append(new StringBuffer()
								.append(time.longValue())
								.append(",").toString());
					}
				}

				// Remove the last comma if any items have been added
				if (isData) {
					// The trailing comma is dropped; for example, "12,40," becomes "12,40".
					items.deleteCharAt(items.length() - 1);
					times.deleteCharAt(times.length() - 1);

					items.append("\"");
					times.append("\"");

					request.append(unreadCountRequestTag((byte) i));
					request.append(new StringBuffer()
							.append(" ").append((Object) items).append(" ")
							.append((Object) times).toString());
					short num = ((Short) MessageStore.settings[4]).shortValue();
					request.append(new StringBuffer()
							.append(" num=\"").append(num).append("\"/>")
							.toString());
				}
			}

			if (getReminder) {
				request.append("<reminder_req/>");
			}

			request.append("</mirage_request>");

			MessageStore.timestampIndex.clear();
			MessageStore.timestampIndex = null;

			// A length equal to the two wrapper tags means no tag and no reminder were added, so
			// null is returned.
			if (request.length() <= "</mirage_request>".length()
					+ "<mirage_request>".length()) {
				return null;
			}
			return request.toString();
		}
	}

	/**
	 * Returns the tag to be used in the given context according to the type of
	 * the message
	 * 
	 * @param type
	 *            of the message
	 * @return String tag to be used in the xml
	 */
	private static String unreadCountRequestTag(byte type) {
		if (type == 2) {
			return "<mesg_chan_unread_count_req";
		} else if (type == 3) {
			return "<mesg_blog_unread_count_req";
		} else if (type == 4) {
			return "<mesg_community_unread_count_req";
		} else if (type == 1) {
			return "<mesg_inbox_unread_count_req";
		} else if (type == 0) {
			return "<mesg_contact_unread_count_req";
		}

		return null;
	}

	/**
	 * counts maps "<entry id>:<type>" to a decimal string, for example "12:2" to "7". Each
	 * matching element takes the new count, and the type total moves by the difference: previous
	 * 3, new 7 and total 10 give 14. Elements without a key keep their count.
	 */
	public static void applyServerCounts(Hashtable counts) {
		Vector v;
		synchronized (MessageStore.storeLock) {
			for (int i = 0; i < 5; i++) {
				v = MessageStore.messageQueues[i];
				int size = v.size();

				for (int j = 0; j < size; j++) {

					long[] data = (long[]) v.elementAt(j);

					// Counts are keyed by "<entry id>:<type>"
					String count = (String) counts.get(data[1] + ":"
							+ i);

					if (count != null) {
						long previous = data[2];
						data[2] = Long.parseLong(count);
						MessageStore.unreadCounts[i] = (short) (MessageStore.unreadCounts[i]
								- previous + data[2]);
					}
				}
			}
		}
	}

	/**
	 * Opens the newest message of the active-type entry at position. Returns 0 when the entry has
	 * no messages, 1 when one was shown, and -1 after logging any exception.
	 */
	public static byte buildMessageCache(int position, byte type) {
		synchronized (MessageStore.storeLock) {
			try {
				Vector v = MessageStore.listRecordIdsForType(MessageStore
						.getEntryRecordNumber(MessageStore.activeType,
								position));
				if (v.size() <= 0) {
					return 0;
				}
				MessageStore.applyMessageParams(v, 0, position,
						"_dbmessage", ContentScreen.currentPage, type);

				return 1;
			} catch (Exception e) {
				Viewer.instance.logException("GC:buildMessCacheAndSetParam", e);
				return -1;
			}
		}
	}

	/**
	 * Locked entry point that opens message seqnum of list v through applyMessageParams.
	 */
	public static void setMessageParamsSync(Vector v, int seqnum, int position,
			String linkName, String page, byte type)
			throws Exception {
		synchronized (MessageStore.storeLock) {
			MessageStore.applyMessageParams(v, seqnum, position,
					linkName, page, type);
		}
	}

	/**
	 * Writes the cached Message of the entry at position back to its channel record; does nothing
	 * for a type other than the active one.
	 */
	public static void refreshRecord(int position, byte type)
			throws IOException, Exception {
		synchronized (MessageStore.storeLock) {
			// Only the entries of the active type are held in recordIndex
			if (type == MessageStore.activeType) {
				try {
					long id = getRecordId(type, position);
					Message msg = (Message) MessageStore.recordIndex
							.get(new Long(id));

					byte[] recMess = msg.toBytes();
					MessageStore.openStores(true, false);

					MessageStore.channelStore.setRecord(msg.entryId, recMess,
							0, recMess.length);
				} finally {
					MessageStore.closeStores(true, false);
				}
			}
		}
	}

	/**
	 * Stores outgoing content as a message with id -currentTimeMillis and flags 3, owned by the
	 * channel record of entry -1, and raises that record's unread and total counts. Returns the
	 * new message record number, which buildPostRequest and setRecordFlag take. If entry -1 is not
	 * in queue 1, getRecord(-1) throws.
	 */
	public static int addOutgoingMessage(String mesgContent) throws Exception {
		byte[] recmess;
		int messRec;
		Message chan = new Message((byte) 0);
		synchronized (MessageStore.storeLock) {
			try {

				MessageStore.openStores(true, false);

				Message msg = new Message((byte) 1);
				msg.id = -System.currentTimeMillis();
				int chanRec = MessageStore.findRecordNumber((byte) 1, -1);
				msg.entryId = chanRec;
				msg.title = mesgContent; // saved in XML format
				msg.flags = 3;
				msg.time = System.currentTimeMillis();
				recmess = msg.toBytes();
				messRec = MessageStore.messageStore.addRecord(recmess, 0,
						recmess.length);

				chan.load(MessageStore.channelStore.getRecord(chanRec));

				chan.unreadCount++;
				chan.count++;

				recmess = chan.toBytes();
				MessageStore.channelStore.setRecord(chanRec, recmess, 0,
						recmess.length);

				if (MessageStore.activeType == 1) {
					chan.entryId = chanRec;
					MessageStore.recordIndex.put(new Long(-1), chan);
				}

			} finally {
				MessageStore.closeStores(false, true);
				MessageStore.openStores(false, true);
				MessageStore.closeStores(true, false);
			}
		}
		return messRec;
	}

	/**
	 * Takes a stored message's title as page markup, increments the post id in message store
	 * record 1, and reshapes the markup into the body of a post request.
	 */
	public static String buildPostRequest(int recordId) throws Exception {
		Message newMsg = new Message((byte) 1);
		String content;
		long nextID;

		synchronized (MessageStore.storeLock) {
			try {
				newMsg.load(MessageStore.messageStore
						.getRecord(recordId));

				content = newMsg.title;

				// read the first record and advance the post id
				newMsg.load(MessageStore.messageStore.getRecord(1));

				nextID = newMsg.time + 1;
				newMsg.time = nextID;
				byte[] record = newMsg.toBytes();
				MessageStore.messageStore.setRecord(1, record, 0, record.length);
			} finally {
				MessageStore.closeStores(false, true);
				MessageStore.openStores(false, true);
			}
		}

		StringBuffer packet = new StringBuffer(content);
		// Remove everything before the recipient
		packet.delete(0, packet.toString().indexOf("<to>", 0));

		// remove the closing waml_meta tag and the following start tag
		int closeTag = packet.toString().indexOf("</waml_meta>", 0);
		// "</waml_meta>" is 9 + 3 = 12 characters, so this removes exactly the closing tag; the
		// next delete removes the start tag that follows, up to its '>'.
		packet.delete(closeTag, closeTag + ("waml_meta".length() + 3));
		packet.delete(closeTag, packet.toString().indexOf(">", closeTag) + 1);
		// Trace: "<waml_page><waml_meta><to>x</to></waml_meta><waml_content
		// name="main">Hi</waml_content></waml_page>" becomes
		// "<to>x</to><content>Hi</waml_content></waml_page>" here, and
		// "<to>x</to><content>Hi</content>" once the closing tags are handled below.
		packet.insert(closeTag, "<content>");

		// strip the name attributes from the header part
		StringBuffer header = stripNameAttributes(new StringBuffer(packet
				.toString().substring(0, closeTag)));
		packet.delete(0, closeTag);
		packet.insert(0, header.toString());

		// remove waml_content tag
		closeTag = packet.toString().indexOf("<content>")
				+ "<content>".length();

		int endTag = packet.toString().indexOf("</waml_content>", closeTag);
		packet.delete(endTag, endTag + ("waml_content".length() + 3));

		// remove waml_page tag
		endTag = packet.toString().indexOf("</waml_page>", closeTag);
		packet.delete(endTag, endTag + ("waml_page".length() + 3));

		packet.append("</content>");

		// The wrapper carries the new post id; with time 4 in record 1, postid is 5.
		String request = "<mirage_request><post postid=\"" + nextID
				+ "\">" + packet.toString() + "</post>"
				+ "</mirage_request>";

		return request;
	}

	/**
	 * With failedMess set, this only stores it as the message status. With null, it moves the
	 * message to Sent Items: the owner becomes the Sent Items record and flags become 2. The
	 * previous owner loses one total, and one unread unless the message already had flags 2; Sent
	 * Items gains one total. The message store must be open on entry.
	 */
	public static void setRecordFlag(int recNumber,
			String failedMess) throws Exception {
		Message row, mbox;
		row = new Message((byte) 1);
		synchronized (MessageStore.storeLock) {
			row.load(MessageStore.messageStore.getRecord(recNumber));

			if (failedMess != null) {
				// Keep the failure status with the message
				row.status = failedMess;
				byte[] recMessage = row.toBytes();
				MessageStore.messageStore.setRecord(recNumber, recMessage, 0,
						recMessage.length);
			} else {
				// Move the message from the outbox to the sent items
				int recIndex;
				int sentboxIndex;
				byte rowType;

				try {
					recIndex = row.entryId;
					sentboxIndex = MessageStore.findRecordNumber((byte) 1, -2);
					row.entryId = sentboxIndex;

					rowType = row.flags;
					row.flags = 2;
					byte[] recMessage = row.toBytes();
					MessageStore.messageStore.setRecord(recNumber, recMessage, 0,
							recMessage.length);
				} finally {
					MessageStore.closeStores(false, true);
					MessageStore.openStores(false, true);
				}

				// Now update the outbox and sent items counts
				try {
					MessageStore.openStores(true, false);

					mbox = readChannelRecord(recIndex);
					if (rowType != 2) {
						mbox.unreadCount--;
					}
					mbox.count--;
					byte[] recMessage = mbox.toBytes();
					MessageStore.channelStore.setRecord(recIndex, recMessage, 0,
							recMessage.length);

					if (MessageStore.activeType == 1) {
						mbox.entryId = recIndex;
						MessageStore.recordIndex.put(new Long(-1), mbox);
					}

					mbox = readChannelRecord(sentboxIndex);
					mbox.count++;
					recMessage = mbox.toBytes();
					MessageStore.channelStore.setRecord(sentboxIndex, recMessage, 0,
							recMessage.length);

					if (MessageStore.activeType == 1) {
						mbox.entryId = sentboxIndex;
						MessageStore.recordIndex.put(new Long(-2), mbox);
					}
				} finally {
					MessageStore.closeStores(true, false);
				}
			}
		}
	}

	/**
	 * Takes no lock; binarySearchByLetter checks the flag on every step and returns -1 once it
	 * sees -1.
	 */
	public static void resetSearch() {
		MessageStore.searchState = -1;
	}

	/**
	 * The cancel flag is reset before searching, so a resetSearch made before this call has no
	 * effect.
	 */
	public static int searchByLetter(byte type, char searchByLetter) {
		synchronized (MessageStore.storeLock) {
			MessageStore.searchState = 0;
			return MessageStore.binarySearchByLetter(type, searchByLetter);
		}
	}

	/**
	 * key indexes settings as listed at that field; there is no lock and no range check.
	 */
	public static Object getSetting(byte key) {
		return MessageStore.settings[key];
	}

	/**
	 * flags 2 keeps applyMessageParams from clearing the entry's unread count, and entryId is the
	 * current record number, so the changed-entry check passes.
	 */
	private static Message createErrorRecord(int entryId) {
		Message msg = new Message((byte) 1);
		msg.title = "<waml_page version=\"1.0\"><waml_content name=\"main\" parsetype=\"html\"><waml_title>Error Message</waml_title><P>Link'n'Surf is unable to display this message. </P></waml_content></waml_page>";
		msg.flags = 2;
		msg.id = -1;
		msg.time = -1;
		msg.entryId = entryId;
		return msg;
	}

	/**
	 * Reads the first four bytes big-endian; fewer bytes throw EOFException, which is an
	 * IOException.
	 */
	private static int decodeInt(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		int value = dis.readInt();
		dis.close();
		bais.close();
		return value;
	}

	/**
	 * Reads only the first byte, so loadEntries gets the leading byte of the two-byte flags field.
	 */
	private static byte decodeByte(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		byte value = dis.readByte();
		dis.close();
		bais.close();
		return value;
	}

	private static long decodeLong(byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		long value = dis.readLong();
		dis.close();
		bais.close();
		return value;
	}

	/**
	 * Decodes a cache record into kind, id, key and, for settings records
	 * (kind 1), the value.
	 */
	private static Vector decodeCacheFields(byte[] recMess) throws IOException {
		Vector record = new Vector(4, 2);
		ByteArrayInputStream bais = new ByteArrayInputStream(recMess);
		DataInputStream dis = new DataInputStream(bais);
		byte kind = dis.readByte();
		record.addElement(new Byte(kind));
		long id = dis.readLong();
		record.addElement(new Long(id));
		record.addElement(dis.readUTF());
		// Other kinds stop after the key, so the result has three elements for them and four for
		// kind 1. Callers read element 3 only for kind 1.
		if (kind == 1) {
			record.addElement(dis.readUTF());
		}
		dis.close();
		bais.close();
		return record;
	}

	/**
	 * Scales the image by the given percentages or, if frame is not -1, cuts
	 * the given frame out of a strip of 8 frames.
	 */
	private static Image scaleImage(Image image, int heightPercent,
			int widthPercent, int frame) {
		// When both percentages are 100, the same Image object is returned, not a copy.
		if (heightPercent == 100 && widthPercent == 100) {
			return image;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int newWidth;
		int newHeight;
		if (frame == -1) {
			// A result below one pixel makes createImage throw IllegalArgumentException.
			newWidth = width * widthPercent / 100;
			newHeight = height * heightPercent / 100;
		} else {
			// Frame mode splits the strip into 8 equal frames; for example, a 128-pixel strip
			// gives 16-pixel frames, and frame 3 starts at x = 32.
			newWidth = width / 8;
			newHeight = height;
		}
		if (frame == -1) {
			Image scaled = Image.createImage(newWidth, newHeight);
			Graphics graphics = scaled.getGraphics();
			// Nearest-neighbour scaling: for each target pixel, a 1x1 clip is set and the source
			// is drawn shifted so source column x * width / newWidth lands on x. For example,
			// width 40 to newWidth 20 at target x 5 takes source column 10, drawn at offset -5.
			for (int y = 0; y < newHeight; y++) {
				for (int x = 0; x < newWidth; x++) {
					graphics.setClip(x, y, 1, 1);
					graphics.drawImage(image, x - x * width / newWidth, y - y
							* height / newHeight, Graphics.TOP | Graphics.LEFT);
				}
			}
			// createImage(Image) returns an immutable copy of the mutable drawing target.
			return Image.createImage(scaled);
		}
		int[] rgb = new int[newHeight * newWidth];
		image.getRGB(rgb, 0, newWidth, newWidth * (frame - 1), 0, newWidth,
				newHeight);
		// processAlpha true keeps the strip's transparency in the cut frame.
		return Image.createRGBImage(rgb, newWidth, newHeight, true);
	}
}
