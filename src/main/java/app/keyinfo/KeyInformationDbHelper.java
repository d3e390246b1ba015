/*
 * Stores key records in the SQLite database "asm", in one table keyed by authenticator index, app
 * id and key id. One lazily created instance is shared. Each write opens the writable database and
 * closes it when done, and reads map every column into KeyInfo through one query helper. The
 * authenticator index is stored as TEXT, written with Integer.toString and read back with
 * parseInt.
 */
package app.keyinfo;

import model.KeyInfo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class KeyInformationDbHelper extends SQLiteOpenHelper {
	private static KeyInformationDbHelper instance = null;
	
	private KeyInformationDbHelper(Context context) {
		super(context, "asm", null, 1);
	}
	
	/**
	 * The first call's context builds the instance; later calls ignore their context and get the
	 * same helper.
	 */
	public static KeyInformationDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new KeyInformationDbHelper(context);
		}
		
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE key_information("
				+ "authenticatoridx TEXT NOT NULL,"
				+ "appid TEXT NOT NULL,"
				+ "keyid TEXT NOT NULL,"
				+ "callerid TEXT,"
				+ "keyhandle TEXT,"
				+ "timestamp TEXT,"
				+ "userName TEXT, "
				+ "PRIMARY KEY (authenticatoridx, appid, keyid)"
				+ ")");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, losing every stored key.
		db.execSQL("DROP TABLE IF EXISTS key_information");
		onCreate(db);
	}
		
	
	public void insertKeyInfo(KeyInfo keyInfo) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("authenticatoridx", Integer.toString(keyInfo.getAuthenticatorIdx()));
		values.put("appid", keyInfo.getAppId());
		values.put("keyid", keyInfo.getKeyId());
		values.put("callerid", keyInfo.getCallerId());
		values.put("keyhandle", keyInfo.getKeyHandle());
		values.put("timestamp", keyInfo.getTimestamp());
		values.put("userName", keyInfo.getUserName());
		
		// A row that repeats an existing (authenticatoridx, appid, keyid) breaks the primary key,
		// so insert returns -1 and the stored row is kept.
		db.insert("key_information", null, values);
		db.close();
	}

	/**
	 * Indexes 0 to 6 follow the CREATE TABLE column order that SELECT * returns. No rows gives an
	 * empty list.
	 */
	private List<KeyInfo> queryKeyInfos(String sql) {
		SQLiteDatabase db = getReadableDatabase();
		List<KeyInfo> keyInfos = new ArrayList<KeyInfo>();
		
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			do {
				KeyInfo keyInfo = new KeyInfo();
				keyInfo.setAuthenticatorIdx(Integer.parseInt(cursor.getString(0)));
				keyInfo.setAppId(cursor.getString(1));
				keyInfo.setKeyId(cursor.getString(2));
				keyInfo.setCallerId(cursor.getString(3));
				keyInfo.setKeyHandle(cursor.getString(4));
				keyInfo.setTimestamp(cursor.getString(5));
				keyInfo.setUserName(cursor.getString(6));
				
				keyInfos.add(keyInfo);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return keyInfos;
	}
	
	public List<KeyInfo> findByAuthenticatorIdx(int authenticatorIdx) {
		// The int goes into the SQL as a bare number, and SQLite applies the column's TEXT
		// affinity before comparing, so 5 matches the stored "5".
		return queryKeyInfos("SELECT * FROM key_information WHERE authenticatoridx = " + authenticatorIdx);
	}
	
	public boolean deleteByAuthenticatorIdx(int authenticatorIdx) {
		SQLiteDatabase db = getWritableDatabase();
		// Here the index is quoted as text and matches the stored string directly; the result is
		// true when at least one row was removed.
		int deleted = db.delete("key_information", "authenticatoridx = '" + authenticatorIdx + "'", null);
		db.close();
		return deleted > 0;
	}
	
	public List<KeyInfo> getAllKeyInfos() {
		return queryKeyInfos("SELECT * FROM key_information");
	}
	
	public boolean deleteKeyInfo(int authenticatorIdx, String appId, String keyId, String callerId) {
		SQLiteDatabase db = getWritableDatabase();
		// All four values must match. String.valueOf turns a null argument into the text "null",
		// and '=' never matches a NULL column, so a row with NULL callerid is not deleted by this
		// call.
		int deleted = db.delete("key_information", "authenticatoridx = ? AND appid = ? AND keyid = ? AND callerid = ?",
				new String[]{Integer.toString(authenticatorIdx), String.valueOf(appId), String.valueOf(keyId), String.valueOf(callerId)});
		db.close();
		return deleted > 0;
	}

    public boolean deleteByUserName(int authenticatorIdx, String userName) {
        SQLiteDatabase db = getWritableDatabase();
        // Uses the same null handling and removes every key of that user under the given
        // authenticator.
        int deleted = db.delete("key_information", "authenticatoridx = ? AND userName = ?",
                new String[]{Integer.toString(authenticatorIdx), String.valueOf(userName)});
        db.close();
        return deleted > 0;
    }
}
