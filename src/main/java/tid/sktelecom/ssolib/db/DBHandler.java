/*
 * Keeps the SDK's SQLite store: a token table keyed by login id, and an info table of name/value
 * pairs that here holds the device id. insertToken replaces any row with the same login id,
 * getTokenList reads rows back newest first by issue date, and deleteToken drops one login id.
 * updateTokenState sets the state flag of every row at once. Each query closes its cursor before
 * it returns.
 */
package tid.sktelecom.ssolib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import tid.sktelecom.ssolib.model.SSOToken;

/** The SDK's token store: one SSO token per login id, and the device id shared with the token-owning app. */
public class DBHandler extends SQLiteOpenHelper {
	private final Context context;

	public DBHandler(Context context) {
		super(context, "tid_sso.db", null, 1);
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// login_id is the primary key, so the table holds at most one token per login id, and the
		// replace in insertToken works per login id; state is stored as 0 or 1 and issue_date as a
		// long.
		db.execSQL("CREATE TABLE token (login_id TEXT PRIMARY KEY, session_id TEXT, token TEXT, real_yn TEXT, "
				+ "issue_date INTEGER, state INTEGER, mdn_id TEXT, email_verified_yn TEXT, mdn_verified_yn TEXT)");
		db.execSQL("CREATE TABLE info (name TEXT PRIMARY KEY, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stored tokens, newest first; never null. */
	public ArrayList<SSOToken> getTokenList() {
		ArrayList<SSOToken> list = new ArrayList<>();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT login_id, session_id, token, real_yn, issue_date, state, "
				+ "mdn_id, email_verified_yn, mdn_verified_yn FROM token ORDER BY issue_date DESC", null)) {
			while (c.moveToNext()) {
				// The column indexes follow the SELECT list above, so a change to either must keep
				// the two in step; a stored state of 0 reads back as false and any other number as
				// true.
				list.add(new SSOToken(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4),
						c.getInt(5) != 0, c.getString(6), c.getString(7), c.getString(8)));
			}
		}
		return list;
	}

	public void updateTokenState(boolean state) {
		ContentValues values = new ContentValues();
		values.put("state", state ? 1 : 0);
		// The null where clause updates every row, so all stored tokens end up with the same
		// state.
		getWritableDatabase().update("token", values, null, null);
	}

	/** Stores the token of a login id, replacing the one it had. */
	public void insertToken(String loginId, String sessionId, String token, String realYN, long issueDate, boolean state,
			String mdnId, String emailVerifiedYN, String mdnVerifiedYN) {
		ContentValues values = new ContentValues();
		values.put("login_id", loginId);
		values.put("session_id", sessionId);
		values.put("token", token);
		values.put("real_yn", realYN);
		values.put("issue_date", issueDate);
		values.put("state", state ? 1 : 0);
		values.put("mdn_id", mdnId);
		values.put("email_verified_yn", emailVerifiedYN);
		values.put("mdn_verified_yn", mdnVerifiedYN);
		// On a clash with an existing login_id the old row is deleted and this one is written in
		// its place, so nothing from the old row survives.
		getWritableDatabase().insertWithOnConflict("token", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void deleteToken(String loginId) {
		getWritableDatabase().delete("token", "login_id = ?", new String[]{loginId});
	}

	/** The token stored for a login id, or null. */
	public String getValue(String key) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT token FROM token WHERE login_id = ?", new String[]{key})) {
			// Only the first matching row is read; login_id is unique, so there is at most one.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** The device id the token-owning app shared, or "". */
	public String getDeviceId() {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT value FROM info WHERE name = ?", new String[]{"device_id"})) {
			return c.moveToFirst() ? c.getString(0) : "";
		}
	}

	public void setDeviceId(String deviceId) {
		ContentValues values = new ContentValues();
		values.put("name", "device_id");
		values.put("value", deviceId);
		// The name is always "device_id", so repeated calls overwrite the same row and info keeps
		// a single device id.
		getWritableDatabase().insertWithOnConflict("info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
