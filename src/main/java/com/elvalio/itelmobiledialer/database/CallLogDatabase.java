/*
 * Stores the call log, chat messages, group records and presence rows in one SQLite database
 * behind a singleton for each application. Every write then calls notifyChange on its table's Uri.
 * Every query cursor is registered on that same Uri, so anything observing it is told after a
 * write. Numbers for messages and presence are normalized by formatNumber both when stored and
 * when matched. The general and group-only conversation lists share one subquery that keeps only
 * each chat's newest message.
 */
package com.elvalio.itelmobiledialer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.util.ContactHelper;

/**
 * The app's one database: call log, messages, groups and presence (IM subscribers).
 * Writers notify the table's Uri; query cursors watch it, so loaders reload.
 */
public final class CallLogDatabase extends SQLiteOpenHelper {

	private static final String BASE = "content://com.elvalio.itelmobiledialer/";
	/**
	 * These Uris are used only as change-notification keys that pair each writer with the cursors
	 * watching its table.
	 */
	public static final Uri CALLLOG_URI = Uri.parse(BASE + "calllog"), MESSAGES_URI = Uri.parse(BASE + "messages"),
			GROUPS_URI = Uri.parse(BASE + "groups"), PRESENCE_URI = Uri.parse(BASE + "presence");
	/**
	 * Columns of a conversation row; unread is not among them.
	 */
	private static final String MSG_COLS = "_id,number,messagecontent,messagetype,date,groupid,deliverystatus";
	// the latest message of each one-to-one chat and of each group
	private static final String LATEST = "_id IN (SELECT _id FROM (SELECT _id, MAX(date) FROM messages"
			+ " GROUP BY IFNULL('g'||groupid, 'n'||number)))";
	/**
	 * Ends in AND so callers append the rest of the WHERE clause. It keeps group messages out of
	 * matches made by number.
	 */
	private static final String ONE_TO_ONE = "groupid IS NULL AND ";

	/**
	 * Replaced whenever a different application context is passed, so the singleton wraps the
	 * context last asked for.
	 */
	private static CallLogDatabase instance;
	private final Context context;

	private CallLogDatabase(Context context) {
		super(context, "mobiledialer.db", null, 1);
		this.context = context;
	}

	public static synchronized CallLogDatabase getInstance(Context context) {
		// Only the application context is held, so the static instance does not keep an activity
		// alive.
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) instance = new CallLogDatabase(app);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Queries sort by date DESC, _id DESC, so rows with equal dates fall back to insertion
		// order, newest first.
		db.execSQL("CREATE TABLE calllog(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
				+ " duration INTEGER NOT NULL DEFAULT 0, type INTEGER)");
		db.execSQL("CREATE INDEX calllog_type ON calllog(type, date)");
		db.execSQL("CREATE TABLE messages(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, messagecontent TEXT,"
				+ " messagetype INTEGER, date INTEGER, groupid TEXT, deliverystatus INTEGER, unread INTEGER DEFAULT 0)");
		db.execSQL("CREATE INDEX messages_number ON messages(number, groupid)");
		db.execSQL("CREATE INDEX messages_group ON messages(groupid)");
		db.execSQL("CREATE TABLE groups(groupid TEXT PRIMARY KEY, name TEXT, members TEXT, adminstate INTEGER,"
				+ " membershipstate INTEGER)");
		// number is UNIQUE; setPresence relies on this by updating first and inserting only when
		// no row matched.
		db.execSQL("CREATE TABLE presence(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT UNIQUE, name TEXT,"
				+ " presencestate INTEGER, presencenote TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private void changed(Uri uri) {
		context.getContentResolver().notifyChange(uri, null);
	}

	/**
	 * The cursor is left open for the caller to close. Its notification Uri is the one changed()
	 * fires for the same table.
	 */
	private Cursor query(Uri uri, String sql, String... args) {
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		c.setNotificationUri(context.getContentResolver(), uri);
		return c;
	}

	/**
	 * Returns column 0 of the first row as a string, or null when there is no row or the value is
	 * NULL. The cursor is closed on every path.
	 */
	private String first(String sql, String... args) {
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * A missing row or a NULL value gives 0; a non-numeric value would throw
	 * NumberFormatException.
	 */
	private int firstInt(String sql, String... args) {
		String s = first(sql, args);
		return s == null ? 0 : Integer.parseInt(s);
	}

	private void delete(Uri uri, String table, String where, String... args) {
		getWritableDatabase().delete(table, where, args);
		changed(uri);
	}

	/** Deletes the rows whose column is in the comma-joined list; an empty list does nothing. */
	private void deleteIn(Uri uri, String table, String prefix, String column, String list) {
		// A null or blank list returns before any delete or notification.
		if (list == null || list.trim().length() == 0) return;
		String[] values = list.split(",");
		String[] marks = new String[values.length];
		// Each value is trimmed and bound as its own parameter: "4, 7,9" becomes column IN (?,?,?)
		// with 4, 7 and 9. prefix must be empty or end in AND.
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i].trim();
			marks[i] = "?";
		}
		delete(uri, table, prefix + column + " IN (" + TextUtils.join(",", marks) + ")", values);
	}

	private void update(Uri uri, String table, ContentValues values, String where, String... args) {
		getWritableDatabase().update(table, values, where, args);
		changed(uri);
	}

	// ---- call log: type 0 outgoing, 1 incoming, 2 missed, 3 call-through; duration in seconds

	public long addCallLog(String number, int type, long date, long durationSeconds) {
		ContentValues v = new ContentValues();
		v.put("number", number);
		v.put("type", type);
		v.put("date", date);
		v.put("duration", durationSeconds);
		// insert returns -1 on failure; the notification fires either way.
		long id = getWritableDatabase().insert("calllog", null, v);
		changed(CALLLOG_URI);
		return id;
	}

	public Cursor getCallLogs(int limit) {
		return query(CALLLOG_URI, "SELECT * FROM calllog ORDER BY date DESC, _id DESC LIMIT ?", "" + limit);
	}

	public Cursor getTabCallLogs(int type, int limit) {
		return query(CALLLOG_URI, "SELECT * FROM calllog WHERE type=? ORDER BY date DESC, _id DESC LIMIT ?", "" + type,
				"" + limit);
	}

	public void deleteCallLogs(String ids) {
		deleteIn(CALLLOG_URI, "calllog", "", "_id", ids);
	}

	public void deleteAllCallLogs() {
		delete(CALLLOG_URI, "calllog", null);
	}

	public void deleteAllTabCallLogs(int type) {
		delete(CALLLOG_URI, "calllog", "type=?", "" + type);
	}

	public String getLastNumber() {
		// Returns an empty string rather than null when the log is empty or the newest row has no
		// number.
		String n = first("SELECT number FROM calllog ORDER BY date DESC, _id DESC LIMIT 1");
		return n == null ? "" : n;
	}

	// ---- messages: messagetype 0 outgoing, 1 incoming; groupid NULL for one-to-one chats

	/** Digits and a leading '+' only. */
	public String formatNumber(String number) {
		if (number == null) return null;
		// Example: " +44 20-7 " gives "+44207". A '+' anywhere but the start is dropped, and input
		// with no digits gives "" or "+".
		String digits = number.replaceAll("[^0-9]", "");
		return number.trim().startsWith("+") ? "+" + digits : digits;
	}

	public long addMessage(String number, String content, int type, long date, String groupId, int deliveryStatus,
			boolean read) {
		ContentValues v = new ContentValues();
		v.put("number", formatNumber(number));
		v.put("messagecontent", content);
		v.put("messagetype", type);
		v.put("date", date);
		v.put("groupid", groupId);
		v.put("deliverystatus", deliveryStatus);
		// Stored inverted: read true gives unread 0, false gives 1.
		v.put("unread", read ? 0 : 1);
		long id = getWritableDatabase().insert("messages", null, v);
		changed(MESSAGES_URI);
		return id;
	}

	public void updateDeliveryStatus(long id, int status) {
		ContentValues v = new ContentValues();
		v.put("deliverystatus", status);
		update(MESSAGES_URI, "messages", v, "_id=?", "" + id);
	}

	public void updateMessageContent(long id, String content) {
		ContentValues v = new ContentValues();
		v.put("messagecontent", content);
		update(MESSAGES_URI, "messages", v, "_id=?", "" + id);
	}

	public void markRead(String number, String groupId) {
		ContentValues v = new ContentValues();
		v.put("unread", 0);
		// A group is matched by groupid alone; a one-to-one chat by its normalized number among
		// rows with no group.
		if (groupId != null) update(MESSAGES_URI, "messages", v, "groupid=? AND unread=1", groupId);
		else update(MESSAGES_URI, "messages", v, ONE_TO_ONE + "number=? AND unread=1", formatNumber(number));
	}

	/** The newest limit messages of the chat, oldest first. */
	public Cursor getMessages(String number, String groupId, int limit) {
		String where = groupId != null ? "groupid=?" : ONE_TO_ONE + "number=?";
		// The inner query takes the newest limit rows and the outer one re-sorts them in ascending
		// order. With limit 50 and 80 messages, messages 31 to 80 come back oldest first.
		return query(MESSAGES_URI, "SELECT * FROM (SELECT * FROM messages WHERE " + where
				+ " ORDER BY date DESC, _id DESC LIMIT ?) ORDER BY date, _id",
				groupId != null ? groupId : formatNumber(number), "" + limit);
	}

	private Cursor conversations(String filter, String search, int limit) {
		// filter must be empty or end in AND, since LATEST follows it directly. In LATEST,
		// 'g'||groupid is NULL for one-to-one rows, so those are keyed by 'n'||number and never
		// share a key with a group.
		String sql = "SELECT " + MSG_COLS + " FROM messages WHERE " + filter + LATEST;
		if (search == null) return query(MESSAGES_URI, sql + " ORDER BY date DESC LIMIT ?", "" + limit);
		// % and _ in search act as LIKE wildcards. The search runs only over each chat's latest
		// row, so a chat matches only if its latest message, its number or its group name matches.
		String like = "%" + search + "%";
		return query(MESSAGES_URI, sql + " AND (number LIKE ? OR messagecontent LIKE ? OR groupid IN"
				+ " (SELECT groupid FROM groups WHERE name LIKE ?)) ORDER BY date DESC LIMIT ?", like, like, like, "" + limit);
	}

	/** One row per one-to-one chat and per group, with its latest message, newest first. */
	public Cursor getConversations(String search, int limit) {
		return conversations("", search, limit);
	}

	public Cursor getGroupConversations(String search, int limit) {
		return conversations("groupid IS NOT NULL AND ", search, limit);
	}

	public void deleteMessage(String number, long messageId) {
		delete(MESSAGES_URI, "messages", ONE_TO_ONE + "_id=?", "" + messageId);
	}

	public void deleteGroupMessage(String groupId, long messageId) {
		delete(MESSAGES_URI, "messages", "groupid=? AND _id=?", groupId, "" + messageId);
	}

	public int getUnreadCount(String number) {
		return firstInt("SELECT COUNT(*) FROM messages WHERE " + ONE_TO_ONE + "number=? AND unread=1", formatNumber(number));
	}

	public int getUnreadGroupCount(String groupId) {
		return firstInt("SELECT COUNT(*) FROM messages WHERE groupid=? AND unread=1", groupId);
	}

	/** numbers: comma-joined peers of one-to-one chats */
	public void deleteMessagesByNumbers(String numbers) {
		// Only rows with no group are deleted, so the same number's messages inside groups remain.
		deleteIn(MESSAGES_URI, "messages", ONE_TO_ONE, "number", numbers);
	}

	/** groupIds: comma-joined group ids; deletes every message of those groups */
	public void deleteMessagesByIds(String groupIds) {
		deleteIn(MESSAGES_URI, "messages", "", "groupid", groupIds);
	}

	public void deleteAllMessagesByNumber() {
		delete(MESSAGES_URI, "messages", "groupid IS NULL");
	}

	public void deleteAllMessagesById() {
		delete(MESSAGES_URI, "messages", "groupid IS NOT NULL");
	}

	/** the group tab's select-all: every group message */
	public void deleteAllImsLogs() {
		deleteAllMessagesById();
	}

	// ---- groups: members ';'-joined; admin/membership state 1 = yes

	public void saveGroup(String groupId, String name, String[] members, int adminState, int membershipState) {
		ContentValues v = new ContentValues();
		v.put("groupid", groupId);
		v.put("name", name);
		// Members are joined with ';' and split on ';' by getGroupMembers, so a member containing
		// ';' would come back as two.
		v.put("members", TextUtils.join(";", members));
		v.put("adminstate", adminState);
		v.put("membershipstate", membershipState);
		// CONFLICT_REPLACE on the groupid primary key replaces an existing group's whole row.
		getWritableDatabase().insertWithOnConflict("groups", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		changed(GROUPS_URI);
		// Messages are notified too, because the conversation search matches group names.
		changed(MESSAGES_URI);
	}

	public String getGroupName(String groupId) {
		return first("SELECT name FROM groups WHERE groupid=?", groupId);
	}

	public String[] getGroupMembers(String groupId) {
		String m = first("SELECT members FROM groups WHERE groupid=?", groupId);
		// An empty or missing members value gives an empty array rather than one empty string.
		return m == null || m.length() == 0 ? new String[0] : m.split(";");
	}

	public int getGroupAdminState(String groupId) {
		return firstInt("SELECT adminstate FROM groups WHERE groupid=?", groupId);
	}

	public int getGroupMembershipState(String groupId) {
		return firstInt("SELECT membershipstate FROM groups WHERE groupid=?", groupId);
	}

	// ---- presence: 1 online, 2 busy, 3 away, 4 offline; 0 unknown

	public void setPresence(String number, String name, int state, String note) {
		// Normalized before both the update match and the insert, so UNIQUE(number) holds one row
		// for each normalized number.
		number = formatNumber(number);
		ContentValues v = new ContentValues();
		v.put("number", number);
		// A null name leaves the stored name unchanged on update, and leaves it NULL on insert.
		if (name != null) v.put("name", name);
		v.put("presencestate", state);
		v.put("presencenote", note);
		SQLiteDatabase db = getWritableDatabase();
		if (db.update("presence", v, "number=?", new String[] { number }) == 0) db.insert("presence", null, v);
		changed(PRESENCE_URI);
	}

	public int getPresence(String number) {
		// Returns 0 for a null number or for a number with no presence row.
		return number == null ? 0 : firstInt("SELECT presencestate FROM presence WHERE number=?", formatNumber(number));
	}

	/** 1 when the number is online, else 0. */
	public int getOnlineStatus(String number) {
		return getPresence(number) == 1 ? 1 : 0;
	}

	/** IM subscribers sorted by name; _id is the phone book contact's id when the number has one. */
	public Cursor getSubscribers() {
		String[] cols = { "_id", "number", "name", "presencestate", "presencenote" };
		MatrixCursor result = new MatrixCursor(cols);
		Cursor c = getReadableDatabase().rawQuery("SELECT _id,number,name,presencestate,presencenote FROM presence"
				+ " ORDER BY name COLLATE NOCASE, number", null);
		try {
			while (c.moveToNext()) {
				// One phone-book lookup per row; a number with no contact keeps the presence row's
				// own _id.
				Long contactId = ContactHelper.getContactId(context, c.getString(1));
				result.addRow(new Object[] { contactId != null ? contactId : c.getLong(0), c.getString(1), c.getString(2),
						c.getInt(3), c.getString(4) });
			}
		} finally {
			c.close();
		}
		// The MatrixCursor is a copy, but its notification Uri lets observers learn when
		// setPresence changes the table.
		result.setNotificationUri(context.getContentResolver(), PRESENCE_URI);
		return result;
	}
}
