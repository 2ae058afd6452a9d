/*
 * Creates and upgrades the app's SQLite database, whose name and schema version are set by the two
 * constants below. On a fresh install onCreate builds most tables in their latest shape and then
 * runs the 12-to-13, 13-to-14 and 14-to-15 steps for what its own CREATE statements leave out. On
 * an existing database onUpgrade picks the step that matches the stored version and runs each
 * later step in order up to 15. Later steps alter or copy tables that earlier steps create, so the
 * steps only work in this order.
 */
package com.fenberen.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenberen.util.LogUtil;

public class DatabaseOpenHelper extends SQLiteOpenHelper
{
	private static final String name = "iMusic";
	/**
	 * Raising this makes the framework call onUpgrade with the stored version, so a new step has
	 * to be added to the end of every branch there and also to onCreate.
	 */
	private static final int version = 15;

	public DatabaseOpenHelper(Context context) {
		// The null argument selects the default cursor factory.
		super(context, name, null, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 创建收藏表
		String sql = "CREATE TABLE IF NOT EXISTS t_favorites (trackId INTEGER UNIQUE, title VARCHAR, pyTitle VARCHAR, localUrl VARCHAR, localLyricUrl VARCHAR, creator VARCHAR, pyCreator VARCHAR, annotation VARCHAR, info VARCHAR, localImageUrl VARCHAR, album VARCHAR, duration INTEGER, downloaded BYTE, insertTime INTEGER, contentId varchar, style varchar);";
		// t_favorites and t_buffer have the same columns; trackId is UNIQUE, so a second row with
		// the same trackId is rejected.
		db.execSQL(sql);

		// 创建缓存表
		sql = "CREATE TABLE IF NOT EXISTS t_buffer (trackId INTEGER UNIQUE, title VARCHAR, pyTitle VARCHAR, localUrl VARCHAR, localLyricUrl VARCHAR, creator VARCHAR, pyCreator VARCHAR, annotation VARCHAR, info VARCHAR, localImageUrl VARCHAR, album VARCHAR, duration INTEGER, downloaded BYTE, insertTime INTEGER, contentId varchar, style varchar);";
		db.execSQL(sql);

		// 创建软件设置表
		sql = "CREATE TABLE IF NOT EXISTS t_settings (id INTEGER UNIQUE, content VARCHAR, updateTime INTEGER);";
		db.execSQL(sql);

		// 创建标签表
		sql = "CREATE TABLE IF NOT EXISTS t_label (labelId INTEGER PRIMARY KEY AUTOINCREMENT, labelName VARCHAR NOT NULL UNIQUE, trackCount INTEGER DEFAULT 0);";
		db.execSQL(sql);

		// 创建收藏歌曲与标签关系表
		sql = "CREATE TABLE IF NOT EXISTS t_favorites_labels (trackId INTEGER NOT NULL,  labelId INTEGER NOT NULL, orderNum INTEGER, PRIMARY KEY(trackId,labelId));";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS t_favorite_local_fail_log (operation VARCHAR NOT NULL, trackId INTEGER NOT NULL, operationTime DATETIME NOT NULL);";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS t_label_local_fail_log (operation VARCHAR NOT NULL, labelId INTEGER NOT NULL, labelName VARCHAR NOT NULL, trackId INTEGER, operationTime DATETIME NOT NULL);";
		db.execSQL(sql);

		// 增加有麟消息表
		sql = "CREATE TABLE IF NOT EXISTS t_youlin_message (messageId INTEGER PRIMARY KEY AUTOINCREMENT, senderId INTEGER, senderNick VARCHAR, receiverId INTEGER, receiverNick VARCHAR, content VARCHAR, sendTime DATETIME, msgType INTEGER, extended VARCHAR, attrUserId INTEGER);";
		db.execSQL(sql);
		sql = "CREATE TABLE IF NOT EXISTS t_youlin_user (userId INTEGER PRIMARY KEY, userHeadPortrait VARCHAR, userSex VARCHAR, userSignature VARCHAR);";
		db.execSQL(sql);

		// These steps add the isReaded, herPic and herSex message columns and the
		// t_privilege_record, t_upload_record and t_youlin_last_message tables. Their ALTERs work
		// only because the t_youlin_message CREATE above leaves those columns out; adding them
		// there would make this step fail on a new install. t_youlin_user is created again with IF
		// NOT EXISTS, which does nothing.
		update12to13(db);
		
		update13to14(db);
		
		update14to15(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The first step that throws ends the rest of the chain. The exception is logged and
		// rethrown, so the stored version is not raised.
		try {
			// The first branch that matches runs every later step. For example, a stored version
			// of 12 runs 12to13, 13to14 and 14to15. A version below 3, or any other value, matches
			// no branch, so no step runs and the framework still records version 15.
			if (oldVersion == 3) {
				update3to4(db);
				update4to5(db);
				update5to6(db);
				update6to7(db);
				update7to8(db);
				update8to9(db);
				update9to10(db);
				update10to11(db);
				update11to12(db);
				update12to13(db);
				update13to14(db);
				update14to15(db);
			} else if (oldVersion == 4) {
				update4to5(db);
				update5to6(db);
				update6to7(db);
				update7to8(db);
				update8to9(db);
				update9to10(db);
				update10to11(db);
				update11to12(db);
				update12to13(db);
				update13to14(db);
				update14to15(db);
			} else if (oldVersion == 5) {
				update5to6(db);
				update6to7(db);
				update7to8(db);
				update8to9(db);
				update9to10(db);
				update10to11(db);
				update11to12(db);
				update12to13(db);
				update13to14(db);
				update14to15(db);
			} else if (oldVersion == 6) {
				update6to7(db);
				update7to8(db);
				update8to9(db);
				update9to10(db);
				update10to11(db);
				update11to12(db);
				update12to13(db);
				update13to14(db);
				update14to15(db);
			} else if (oldVersion == 7) {
				update7to8(db);
				update8to9(db);
				update9to10(db);
				update10to11(db);
				update11to12(db);
				update12to13(db);
				update13to14(db);
				update14to15(db);
			} else if (oldVersion == 8) {
				update8to9(db);
				update9to10(db);
				update10to11(db);
				update11to12(db);
				update12to13(db);
				update13to14(db);
				update14to15(db);
			} else if (oldVersion == 9) {
				update9to10(db);
				update10to11(db);
				update11to12(db);
				update12to13(db);
				update13to14(db);
				update14to15(db);
			} else if (oldVersion == 10) {
				update10to11(db);
				update11to12(db);
				update12to13(db);
				update13to14(db);
				update14to15(db);
			} else if (oldVersion == 11) {
				update11to12(db);
				update12to13(db);
				update13to14(db);
				update14to15(db);
			} else if (oldVersion == 12) {
				update12to13(db);
				update13to14(db);
				update14to15(db);
			} else if (oldVersion == 13) {
				update13to14(db);
				update14to15(db);
			} else if (oldVersion == 14) {
				update14to15(db);
			}
		} catch (Exception e) {
			// The log message is empty and the error is wrapped, so opening the database fails
			// with this RuntimeException.
			LogUtil.e(this.getClass().getName(), "", e);
			throw new RuntimeException(e);
		}

	}

	private void update3to4(SQLiteDatabase db) {
		// SQLite's ADD COLUMN fails if the column already exists, so this step and the other ALTER
		// steps cannot run twice on the same database.
		String sql = "alter table t_favorites add contentId varchar default NULL ;";
		db.execSQL(sql);

		sql = "alter table t_favorites add style varchar default NULL ;";
		db.execSQL(sql);

		sql = "alter table t_buffer add contentId varchar default NULL ;";
		db.execSQL(sql);

		sql = "alter table t_buffer add style varchar default NULL ;";
		db.execSQL(sql);
	}

	private void update4to5(SQLiteDatabase db) {
		String sql = "alter table t_favorites add pyTitle varchar default NULL ;";
		db.execSQL(sql);

		sql = "alter table t_favorites add pyCreator varchar default NULL ;";
		db.execSQL(sql);

		sql = "alter table t_buffer add pyTitle varchar default NULL ;";
		db.execSQL(sql);

		sql = "alter table t_buffer add pyCreator varchar default NULL ;";
		db.execSQL(sql);
	}

	private void update5to6(SQLiteDatabase db) {

		String sql = "CREATE TABLE IF NOT EXISTS t_label (labelId INTEGER PRIMARY KEY AUTOINCREMENT, labelName VARCHAR NOT NULL UNIQUE, trackCount INTEGER DEFAULT 0);";
		db.execSQL(sql);

		// Unlike the onCreate version, this table has no primary key, so duplicate pairs can build
		// up until update7to8.
		sql = "CREATE TABLE IF NOT EXISTS t_favorites_labels (trackId INTEGER NOT NULL,  labelId INTEGER NOT NULL, orderNum INTEGER);";
		db.execSQL(sql);
	}

	private void update6to7(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS t_favorite_local_fail_log (operation VARCHAR NOT NULL, trackId INTEGER NOT NULL, operationTime DATETIME NOT NULL);";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS t_label_local_fail_log (operation VARCHAR NOT NULL, labelId INTEGER NOT NULL, labelName VARCHAR NOT NULL, operationTime DATETIME NOT NULL);";
		db.execSQL(sql);
	}

	private void update7to8(SQLiteDatabase db) {
		// Rows that were already in the table get NULL in trackId.
		String sql = "ALTER TABLE t_label_local_fail_log ADD trackId INTEGER DEFAULT NULL ;";
		db.execSQL(sql);

		// The table is rebuilt because SQLite cannot add a primary key to an existing table. The
		// rows are copied into t_favorite_label, the old table is dropped and created again with
		// the key, and then the rows are copied back.
		sql = "CREATE TABLE IF NOT EXISTS t_favorite_label (trackId INTEGER NOT NULL,  labelId INTEGER NOT NULL, orderNum INTEGER);";
		db.execSQL(sql);
		// This CREATE makes sure the table exists, so the INSERT and DROP below do not fail if the
		// table is missing.
		sql = "CREATE TABLE IF NOT EXISTS t_favorites_labels (trackId INTEGER NOT NULL,  labelId INTEGER NOT NULL, orderNum INTEGER);";
		db.execSQL(sql);
		sql = "INSERT INTO t_favorite_label SELECT trackId,labelId,orderNum  FROM t_favorites_labels ;";
		db.execSQL(sql);
		sql = "DROP TABLE t_favorites_labels;";
		db.execSQL(sql);

		sql = "CREATE TABLE IF NOT EXISTS t_favorites_labels (trackId INTEGER NOT NULL,  labelId INTEGER NOT NULL, orderNum INTEGER, PRIMARY KEY(trackId,labelId));";
		db.execSQL(sql);

		// OR IGNORE skips rows whose key is already present. For example, rows (5,2,0) and (5,2,3)
		// become one row for track 5 and label 2. t_favorite_label is not dropped and keeps the
		// copied rows.
		sql = "INSERT OR IGNORE INTO t_favorites_labels SELECT trackId,labelId,orderNum  FROM t_favorite_label ;";
		db.execSQL(sql);
	}

	private void update8to9(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS t_youlin_message (messageId INTEGER PRIMARY KEY AUTOINCREMENT, senderId INTEGER, senderNick VARCHAR, receiverId INTEGER, receiverNick VARCHAR, content VARCHAR, sendTime DATETIME);";
		db.execSQL(sql);
	}

	private void update9to10(SQLiteDatabase db) {
		String sql = "alter table t_youlin_message add msgType INTEGER default 0;";
		db.execSQL(sql);

		sql = "alter table t_youlin_message add extended VARCHAR default NULL;";
		db.execSQL(sql);
	}

	private void update10to11(SQLiteDatabase db) {
		String sql = "alter table t_youlin_message add attrUserId INTEGER default NULL;";
		db.execSQL(sql);
	}

	private void update11to12(SQLiteDatabase db) {
		// All labels and label links are removed. Because labelId is AUTOINCREMENT, SQLite keeps
		// the old counter after a DELETE, so new labels get ids above the highest earlier one.
		String sql = "delete from t_label;";
		db.execSQL(sql);
		sql = "delete from t_favorites_labels;";
		db.execSQL(sql);
	}

	private void update12to13(SQLiteDatabase db) {
		String sql = "CREATE TABLE IF NOT EXISTS t_youlin_user (userId INTEGER PRIMARY KEY, userHeadPortrait VARCHAR, userSex VARCHAR, userSignature VARCHAR);";
		db.execSQL(sql);

		// Messages that already exist get 0 for isReaded and herSex, and NULL for herPic.
		sql = "alter table t_youlin_message add isReaded INTEGER default 0;";
		db.execSQL(sql);
		sql = "alter table t_youlin_message add herPic VARCHAR default NULL;";
		db.execSQL(sql);
		sql = "alter table t_youlin_message add herSex INTEGER default 0;";
		db.execSQL(sql);

		// This table is created only here, both on a fresh install and on an upgrade.
		sql = "CREATE TABLE IF NOT EXISTS t_privilege_record (privilegeId INTEGER PRIMARY KEY AUTOINCREMENT, sendTime VARCHAR, sendCount INTEGER, type INTEGER, limitCount INTEGER);";
		db.execSQL(sql);
	}
	
	private void update13to14(SQLiteDatabase db) {
		// The only column with a key is uId; nothing stops two rows from having the same trackId.
		String sql = "CREATE TABLE IF NOT EXISTS t_upload_record (uId INTEGER PRIMARY KEY AUTOINCREMENT, trackId INTEGER, totalSize INTEGER, uploadedSize INTEGER, title VARCHAR, creator VARCHAR, path VARCHAR, isDone INTEGER, rigthType INTEGER, uploadId VARCHAR, userId INTEGER);";
		db.execSQL(sql);
	}
	
	private void update14to15(SQLiteDatabase db) {
		// Like the other later tables, it exists on a fresh install only because onCreate runs
		// this step.
		String sql = "CREATE TABLE IF NOT EXISTS t_youlin_last_message (mId INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, tUserId INTEGER, nickName VARCHAR, gender INTEGER, portrait VARCHAR, msgCount INTEGER, lastTime VARCHAR, content VARCHAR);";
		db.execSQL(sql);
	}
}
