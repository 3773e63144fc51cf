/*
 * Keeps moves and their boxes in one SQLite database behind a single shared helper, and offers
 * queries, counts, inserts, updates, deletes, backup and restore over it. getInstance builds the
 * helper on first use or once its connection has closed. Construction opens the writable database,
 * which lets the platform run onCreate or onUpgrade, and then trims the data to a single move.
 * Upgrades step one version at a time inside one transaction, after a copy of the database file is
 * saved. Restore closes mDb, overwrites the database file, reopens it and brings it to the current
 * schema.
 */
package com.belralia.movingcompanion.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import com.commonsware.cwac.loaderex.SQLiteCursorLoader;
import com.belralia.movingcompanion.activity.MoveViewActivity;
import com.belralia.movingcompanion.lite.MainActivity;
import com.belralia.movingcompanion.lite.R;
import com.belralia.movingcompanion.model.Box;
import com.belralia.movingcompanion.model.Move;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This contains all the attributes associated with moves and boxes. It is a
 * singleton to preserve the connection to the database. Use getInstance(context)
 * method to get this object.
 */
public class MoveDatabaseOpenHelper extends SQLiteOpenHelper {

	// Current version of the database.
	
	private static final Integer VERSION = 5;
	
	/**
	 *  MOVES TABLE
	 */
	
	public static final String MOVE_TABLE_NAME = "moves";
	
	public static final String MOVE_ID = "_id";
	public static final String MOVE_NAME = "move_name";
	public static final String MOVE_DESCRIPTION = "move_description";
	public static final String MOVE_FROM = "move_from";
	public static final String MOVE_TO = "move_to";
	public static final String MOVE_BY = "move_by";
	public static final String MOVE_DATE = "move_date";
	
	/**
	 * Order matters: getMove reads each value by its position in this array, so index 0 is the id
	 * and index 6 the date.
	 */
	public static String[] MOVE_TABLE_COLUMNS = {
		MOVE_ID,
		MOVE_NAME,
		MOVE_DESCRIPTION,
		MOVE_FROM,
		MOVE_TO,
		MOVE_BY,
		MOVE_DATE
	};
	
	/**
	 * Name, description, from and to are NOT NULL, so every insert and update must supply them;
	 * movers and date may be null.
	 */
	private static final String MOVE_CREATE_TABLE = 
		"CREATE TABLE " + MOVE_TABLE_NAME + " (" + MOVE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		MOVE_NAME + " VARCHAR(50) NOT NULL, " + 
		MOVE_DESCRIPTION + " TEXT NOT NULL, " + 
		MOVE_FROM + " VARCHAR(50) NOT NULL, " + 
		MOVE_TO + " VARCHAR(50) NOT NULL, " +
		MOVE_BY + " VARCHAR(50) NULL, " +
		MOVE_DATE + " DATE NULL)";
	
	/**
	 * BOXES TABLE
	 */
	
	public static final String BOX_TABLE_NAME = "boxes";

	/**
	 * Both tables use "_id" as their key, the column name Android cursor adapters expect.
	 */
	public static final String BOX_ID = "_id";
	public static final String BOX_NAME = "box_name";
	public static final String BOX_TYPE = "box_type";
	public static final String BOX_SIZE = "box_size";
	public static final String BOX_LOCATION = "box_location";
	public static final String BOX_PHOTO = "box_photo";
	public static final String BOX_CONTENTS = "box_contents";
	public static final String BOX_MOVE = "box_move";
	public static final String BOX_UNPACKED = "box_unpacked";
	public static final String BOX_NO = "box_no";
	public static final String BOX_CUSTOM_TYPE = "box_custom_type";
	public static final String BOX_VOLUME = "box_volume";
	public static final String BOX_VALUE = "box_value";
	
	// Need to update if column added to boxes
	public static String[] BOX_TABLE_COLUMNS = { 
		BOX_ID,
		BOX_NAME,
		BOX_TYPE,
		BOX_SIZE,
		BOX_LOCATION,
		BOX_PHOTO, 
		BOX_CONTENTS,
		BOX_MOVE,
		BOX_UNPACKED,
		BOX_NO,
		BOX_CUSTOM_TYPE,
		BOX_VOLUME,
		BOX_VALUE};
	
	/**
	 * New installs get every column from this statement, while older databases gain later columns
	 * through the upgrade statements below. A column added here also needs an upgrade statement
	 * and a higher VERSION.
	 */
	private static final String BOX_CREATE_TABLE = 
		"CREATE TABLE " + BOX_TABLE_NAME + " (" + BOX_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		BOX_NAME + " VARCHAR(50) NOT NULL, " + 
		BOX_TYPE + " INTEGER NOT NULL, " + 
		BOX_SIZE + " INTEGER NOT NULL, " +	
		BOX_LOCATION + " VARCHAR(50) NULL, " +
		BOX_PHOTO + " BLOB NULL, " +
		BOX_CONTENTS + " TEXT NULL, " +
		BOX_MOVE + " INTEGER REFERENCES " + MOVE_TABLE_NAME + "(" + MOVE_ID + "), " + 
		BOX_UNPACKED + " INTEGER NULL " +  // Manual creation of box_unpacked must also set the value to 0.
		"DEFAULT 0, " +
		BOX_NO + " INTEGER NULL, " +
		BOX_CUSTOM_TYPE + " VARCHAR(50) NULL, " +
		BOX_VOLUME + " FLOAT NULL, " +
		BOX_VALUE + " FLOAT NULL" +
		")";

	/*
	 * UPGRADE STATEMENTS
	 */

	private static final String BOX_UPGRADE_1_2 =
			"ALTER TABLE " + BOX_TABLE_NAME + 
			" add " + BOX_UNPACKED + " INTEGER NULL " +
			"DEFAULT 0";

	private static final String BOX_UPGRADE_2_3 =
			"ALTER TABLE " + BOX_TABLE_NAME + 
			" add " + BOX_NO + " INTEGER NULL";

	private static final String BOX_UPGRADE_3_4 =
			"ALTER TABLE " + BOX_TABLE_NAME + 
			" add " + BOX_CUSTOM_TYPE + " VARCHAR(50) NULL";

	/**
	 * Parameter 1 is the type name to store and parameter 2 the numeric built-in type it belongs
	 * to.
	 */
	private static final String BOX_UPGRADE_3_4_2 =
			"UPDATE " + BOX_TABLE_NAME + 
			" set " + BOX_CUSTOM_TYPE + " = ? where " + BOX_TYPE + " = ?";

	/**
	 * DEFAULT 0 gives rows that existed before this upgrade a volume of 0, so the sums in
	 * getMoveMetaData count them as zero.
	 */
	private static final String BOX_UPGRADE_4_5 =
			"ALTER TABLE " + BOX_TABLE_NAME + 
			" add " + BOX_VOLUME + " FLOAT " +
			"DEFAULT 0";

	private static final String BOX_UPGRADE_4_5_2 =
			" ALTER TABLE " + BOX_TABLE_NAME + 
			" add " + BOX_VALUE + " FLOAT " +
			"DEFAULT 0";

	//*** OTHER CONSTANTS **/
	private static final String NAME = "movedb";
	/**
	 * Values for the includeUnpacked argument of getBoxesForQuery.
	 */
	public static final int EXCLUDE_UNPACKED = 0;
	public static final int INCLUDE_UNPACKED = 1;
	public static final int INCLUDE_UNPACKED_LAST = 2;

	private final Context context;
	/**
	 * The one connection all queries and direct writes use; restore closes it and assigns a
	 * freshly opened one.
	 */
	private SQLiteDatabase mDb;
	/**
	 * Shared across callers; getInstance replaces it when its connection is no longer open.
	 */
	private static MoveDatabaseOpenHelper mInstance = null;
	
	/**
	 * Builds a new helper when none exists or when the current connection has been closed. Only
	 * the application context is passed on, so the helper does not keep an activity alive.
	 */
	public static MoveDatabaseOpenHelper getInstance(Context ctx) {
		if (mInstance == null || !mInstance.mDb.isOpen()) {
			mInstance = new MoveDatabaseOpenHelper(ctx.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Use getInstance(Context) to obtain this object; it is created
	 * with the application context.
	 * @param ctx - ApplicationContext()
	 */
	private MoveDatabaseOpenHelper(Context ctx) {
		super(ctx, NAME, null, VERSION);
		this.context = ctx;
		// Opening here runs onCreate for a new file, or onUpgrade when the stored version is below
		// VERSION, before the cleanup reads the tables.
		mDb = getWritableDatabase();
		// Error check for duplicate moves.
		removeMoreThanOneMove(mDb);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Moves are created first because box_move references the moves table.
		db.execSQL(MOVE_CREATE_TABLE);
		db.execSQL(BOX_CREATE_TABLE);
	}


	/**
	 * Runs inside upgradeDb's transaction. The type array must hold at least six entries. Boxes
	 * whose numeric type is i receive the name at position i; for example, type 2 gets the third
	 * name.
	 */
	private void upgradeFrom3to4(SQLiteDatabase db) {
		db.execSQL(BOX_UPGRADE_3_4);
		SQLiteStatement stmt = db.compileStatement(BOX_UPGRADE_3_4_2);
		String[] types = context.getResources().getStringArray(R.array.box_type_spinner_items);
		// Copy the names of the six built-in box types into the custom type column.
		for (int i=0; i<6; i++) {
			// Drops the values bound on the previous pass before the next pair is bound.
			stmt.clearBindings();
			stmt.bindString(1, types[i]);
			stmt.bindLong(2, i);
			stmt.executeInsert();
		}
	}
	
	/**
	 * Applies single-version steps in ascending order. A gap larger than one is split at
	 * newVersion-1, and the lower part is solved first. For 2 to 5 this becomes 2→4 then 4→5, and
	 * 2→4 becomes 2→3 then 3→4, so the steps run 2→3, 3→4, 4→5. Returns false on a downgrade or an
	 * unknown start version, and stops at the first step that fails.
	 */
	private boolean upgradeRecursive(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == newVersion) {
			// Upgrade complete
			return true;
		}

		if (oldVersion > newVersion) {
			// What? Downgrade!
			return false;
		}

		if (newVersion - oldVersion > 1) {
			// Jump up in versions
			int med = newVersion - 1;
			if (upgradeRecursive(db, oldVersion, med)) {
				return upgradeRecursive(db, med, newVersion);
			} else {
				return false;
			}
		}
		
		// Each case moves the schema from oldVersion to oldVersion+1. A new version needs a new
		// case here as well as a higher VERSION.
		switch (oldVersion) {
		case 1:
			db.execSQL(BOX_UPGRADE_1_2);
			return true;
		case 2:
			db.execSQL(BOX_UPGRADE_2_3);
			fillBoxNumbers(db);
			return true;
		case 3:
			upgradeFrom3to4(db);
			return true;
		case 4:
			db.execSQL(BOX_UPGRADE_4_5);
			db.execSQL(BOX_UPGRADE_4_5_2);
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Saves a copy of the file first, then runs all steps in one transaction. Ending the
	 * transaction without setTransactionSuccessful rolls back every step, so a failing chain
	 * leaves the old schema in place.
	 */
	private boolean upgradeDb(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion > newVersion) {
			return false;
		}
		
		// The copy goes to the backup folder under the name built from NAME with a ZZ prefix and a
		// "-preupgrade" suffix.
		backupDb("ZZ"+NAME+"-preupgrade");
		db.beginTransaction();
		if (upgradeRecursive(db, oldVersion, newVersion)) {
			db.setTransactionSuccessful();
			db.endTransaction();
			return true;
		}
		db.endTransaction();
		return false;
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The boolean result is dropped here; restore calls upgradeDb directly and acts on its
		// result.
		upgradeDb(db, oldVersion, newVersion);
	}

	/**
	 * Numbers the boxes 1, 2, 3 … within each move, in the order the query returns them. A move
	 * whose boxes come back as ids 4, 9, 12 gets box numbers 1, 2, 3. All ids are gathered and
	 * every cursor is closed before any update runs.
	 */
	private void fillBoxNumbers(SQLiteDatabase db) {
		Cursor c = db.query(MOVE_TABLE_NAME, MOVE_TABLE_COLUMNS, 
				null, null, null, null, null);
		
		int numMoves = c.getCount();
		
		int[] moveIds = new int[numMoves];
		
		if ( c != null && c.moveToFirst()) {
			int i=0;
			do {
				moveIds[i++] = c.getInt(0);
			} while(c.moveToNext());
		}
		
		c.close();
		
		int[][] boxIds = new int[numMoves][];
		
		for (int i=0; i<numMoves; i++) {
			int id = moveIds[i];
			// Only the id is read: the columns of later versions don't exist yet at this step.
			c = db.query(BOX_TABLE_NAME, new String[] { BOX_ID }, BOX_MOVE+"="+id, null, null, null, null);
			boxIds[i] = new int[c.getCount()];
			if ( c != null && c.moveToFirst()) {
				int j=0;
				do {
					boxIds[i][j++] = c.getInt(0);
				} while(c.moveToNext());
			}
			c.close();
		}
		
		// The where clause names both the move and the box's primary key, so each statement
		// changes at most one row.
		for (int i=0; i<numMoves; i++) {
			for (int j=0; j<boxIds[i].length; j++) {
				int id = moveIds[i];
				int box = boxIds[i][j];
				db.execSQL("update "+BOX_TABLE_NAME + 
						" set "+BOX_NO+ " = "+ (j+1) +
						" where " +BOX_MOVE+ " = "+id+ 
						" and "+ BOX_ID + " = "+box );
			}
		}
	}

	//*************
	// UTILITIES.

	void deleteDatabase() {
		// Removes the file named NAME through the context.
		this.context.deleteDatabase(NAME);
	}

	/**
	 * Builds the box type suggestion query. It takes every distinct non-blank trimmed custom type
	 * and joins it with UNION to each built-in type name from resources, given as a literal row.
	 * UNION drops duplicates, so a custom type equal to a built-in name appears once. The column
	 * is called _id so cursor adapters accept it.
	 */
	private String getTypeQuery() {
        String[] types = context.getResources().getStringArray(R.array.box_type_spinner_items);
        int numTypes = types.length;
        String sql = "select distinct trim(" + BOX_CUSTOM_TYPE + ") as _id from " + BOX_TABLE_NAME + " where trim(" + BOX_CUSTOM_TYPE + ") != ''";
        for (int i=0; i<numTypes; i++) {
        	sql += " union select '"+types[i]+"' as _id ";
        }
        return sql;
	}

	public Cursor fetchAllTypes() {
        String sql = getTypeQuery();
        sql += " order by 1 ";
        return mDb.rawQuery(sql, null);
	}

	/**
	 * Null or empty input returns the full list. Otherwise only names starting with the query are
	 * kept: "Bo" matches "Books", and since SQLite LIKE ignores ASCII case, "bo" does too.
	 */
	public Cursor fetchAllTypesMatching(String query) {
		if (query == null || query.isEmpty()) {
			return fetchAllTypes();
		}
        String sql = "select _id from ("+getTypeQuery()+") t where t._id like ? || '%' order by 1";
        return mDb.rawQuery(sql, new String[] { query });
	}

	/**
	 * Same shape as the type query, but reads box_location only and adds no built-in entries.
	 */
	private String getLocationQuery() {
        String sql = "select distinct trim(" + BOX_LOCATION + ") as _id from " + BOX_TABLE_NAME + " where trim(" + BOX_LOCATION + ") != ''";
		return sql;
	}
	
	public Cursor fetchAllLocations() {
        String sql = getLocationQuery();
        sql += " order by 1 ";
        return mDb.rawQuery(sql, null);
	}

	public Cursor fetchAllLocationsMatching(String query) {
		if (query == null || query.isEmpty()) {
			return fetchAllLocations();
        }
        String sql = "select _id from ("+getLocationQuery()+") t where t._id like ? || '%' order by 1";
        return mDb.rawQuery(sql, new String[] { query });
	}
	
	//**********************
	// METHODS FOR MOVES & BOXES
	// NOTE: All updates and inserts should use SQLiteCursorLoader when available.
	// Otherwise, fallback to mDb, but this does not trigger loader updates.
	
	public Cursor getAllMovesCursor() {
		return mDb.query(MOVE_TABLE_NAME, MOVE_TABLE_COLUMNS, 
					null, null, null, null, null);
	}
	
	/**
	 * The loader runs the query itself, and inserts, updates and deletes made through it refresh
	 * its cursor.
	 */
	public SQLiteCursorLoader getAllMoves() {

		String sql = "select * from " + MOVE_TABLE_NAME;
		return new SQLiteCursorLoader(context, this, sql, null);
		
	}

	/**
	 * Columns come back in BOX_TABLE_COLUMNS order; the caller must close the cursor.
	 */
	public Cursor getBoxesInMoveCursor(long move) {
		return mDb.query(BOX_TABLE_NAME, BOX_TABLE_COLUMNS, 
					BOX_MOVE + "=" + move, null, null, null, null);
	}
	
	public SQLiteCursorLoader getAllBoxes() {
		String sql = "select * from " + BOX_TABLE_NAME;
		return new SQLiteCursorLoader(context, this, sql, null);
	}
		
	/**
	 * With unpackedLast, rows sort first on box_unpacked ascending, so packed boxes (0) come
	 * before unpacked ones (1), then by the chosen sort.
	 */
	public SQLiteCursorLoader getBoxesInMove(long move, boolean unpackedLast, int sortType) {
	   String sql = "select * from " + BOX_TABLE_NAME + " where " + BOX_MOVE + "=" + move;
	   if (unpackedLast) {
		   sql += " order by " + BOX_UNPACKED + " asc, ";
	   }
	   else {
		   sql += " order by ";
	   }
	   sql += getSortClause(sortType);
	   return new SQLiteCursorLoader(context, this, sql, null);
	}
	
	@Deprecated
	public Cursor getBoxesForQueryCursor(String query, long move) {
		String term = "%" + query + "%";
		return mDb.query(BOX_TABLE_NAME, BOX_TABLE_COLUMNS, 
				BOX_MOVE + " = " + move + 
				" and ( " + BOX_CONTENTS + " like ? " +
				" or " + BOX_LOCATION + " like ? " +
				" or " + BOX_NAME + " like ?)", new String[] {term, term, term}, null, null, null);
	}
	
	/**
	 * The mode picks the filter and the order. EXCLUDE_UNPACKED drops rows whose box_unpacked is
	 * 1; INCLUDE_UNPACKED_LAST keeps them but sorts them after packed ones; INCLUDE_UNPACKED does
	 * neither. The query "lamp" becomes "%lamp%", which matches it anywhere in contents, location
	 * or name.
	 */
	public SQLiteCursorLoader getBoxesForQuery(String query, long move, int includeUnpacked, int sortType) {
		String sql = "select * from " + BOX_TABLE_NAME + " where " + BOX_MOVE + " = " + move;
		if (includeUnpacked == EXCLUDE_UNPACKED) {
			sql += " and " + BOX_UNPACKED + " != 1";
		}
		
		// The term is passed as a parameter, so it is matched exactly as typed.
		String term = "%" + query + "%";
		sql += 	" and ( " + BOX_CONTENTS + " like ? " +
				" or " + BOX_LOCATION + " like ? " +
				" or " + BOX_NAME + " like ?)";
		 
		if (includeUnpacked == INCLUDE_UNPACKED_LAST) {
		   sql += " order by " + BOX_UNPACKED + " asc, ";
		}
		else {
		   sql += " order by ";
		}
		sql += getSortClause(sortType);
		   
		// The same term fills all three placeholders.
		return new SQLiteCursorLoader(context, this, sql, new String[] {term, term, term});
	}

	//*******************
	// UPDATE MOVES & BOXES
	
	ContentValues getContentValues(Move mv) {
		// The id is left out, so an insert gets a new key and an update keeps the existing one.
		ContentValues cv = new ContentValues();
		cv.put(MOVE_NAME, mv.getName());
		cv.put(MOVE_DESCRIPTION, mv.getDescription());
		cv.put(MOVE_FROM, mv.getStartLocation());
		cv.put(MOVE_TO, mv.getEndLocation());
		cv.put(MOVE_BY, mv.getMovers());
		cv.put(MOVE_DATE, mv.getDate());
		return cv;
	}
	
	/**
	 * No box_move is set, so an update with these values leaves the box in its current move. The
	 * photo is stored as the bytes returned by Utils.getByteArray.
	 */
	ContentValues getContentValues(Box b) {
		ContentValues cv = new ContentValues();
		cv.put(BOX_NAME, b.getName());
		cv.put(BOX_TYPE, b.getPackageType());
		cv.put(BOX_SIZE, b.getSize());
		cv.put(BOX_LOCATION, b.getLocation());
		cv.put(BOX_PHOTO, Utils.getByteArray(b.getPhoto()));
		cv.put(BOX_CONTENTS, b.getContents());
		cv.put(BOX_UNPACKED, b.isUnpacked() ? 1:0 );
		cv.put(BOX_NO, b.getBox_no());
		cv.put(BOX_CUSTOM_TYPE, b.getBoxCustomType());
		cv.put(BOX_VOLUME, b.getBox_volume());
		cv.put(BOX_VALUE, b.getBox_value());
		return cv;
	}
	
	/**
	 * Adds box_move, used for inserts to link the new row to moveId.
	 */
	ContentValues getContentValues(Box b, long moveId) {
		ContentValues cv = new ContentValues();
		cv.put(BOX_NAME, b.getName());
		cv.put(BOX_TYPE, b.getPackageType());
		cv.put(BOX_SIZE, b.getSize());
		cv.put(BOX_LOCATION, b.getLocation());
		cv.put(BOX_PHOTO, Utils.getByteArray(b.getPhoto()));
		cv.put(BOX_CONTENTS, b.getContents());
		cv.put(BOX_MOVE, moveId);
		cv.put(BOX_UNPACKED, b.isUnpacked() ? 1:0);
		cv.put(BOX_NO, b.getBox_no());
		cv.put(BOX_CUSTOM_TYPE, b.getBoxCustomType());
		cv.put(BOX_VALUE, b.getBox_value());
		cv.put(BOX_VOLUME, b.getBox_volume());
		return cv;
	}
	
	/**
	 * The new id is not returned. An added move survives only until removeMoreThanOneMove next
	 * runs, because that keeps just the lowest move id.
	 */
	public void addMove(SQLiteCursorLoader lw, Move mv) { 
		ContentValues cv = getContentValues(mv);
		if (lw != null)
			lw.insert(MOVE_TABLE_NAME, null, cv);
		else
			mDb.insert(MOVE_TABLE_NAME, null, cv);
	}
	
	/**
	 * The box number is stored as the Box carries it; getNewBoxNumber gives the next free one.
	 */
	public void addBox(SQLiteCursorLoader lw, Box b, long move) {
		ContentValues cv = getContentValues(b, move);
		if (lw != null)
			lw.insert(BOX_TABLE_NAME, null, cv);
		else
			mDb.insert(BOX_TABLE_NAME, null, cv);
	}
	
	//**************
	// READ MOVES & BOXES

	public Move getMove(long move) {
		// Stays null when no row has that id; values are read by position in MOVE_TABLE_COLUMNS.
		Move ret = null;
		Cursor c = mDb.query(MOVE_TABLE_NAME, MOVE_TABLE_COLUMNS, 
				  MOVE_ID + "=" + move, null, null, null, null);
		if (c.moveToFirst()) {
			ret = new Move(
				c.getString(1), // Name
				c.getString(2), // what's in the move
				c.getString(3), // start location
				c.getString(4), // end location
				c.getString(5), // who's moving
				c.getString(6) // date of the move
				);
		}
		c.close();
		return ret;
	}
	
	/**
	 * Returns null when the id is missing. Index 7, box_move, is skipped because Box is built
	 * without its move. A stored 1 in box_unpacked becomes true and any other value false.
	 */
	public Box getBox(long box) {
		Box ret = null;
		Cursor c = mDb.query(BOX_TABLE_NAME, BOX_TABLE_COLUMNS,
				  BOX_ID + "=" + box, null, null, null, null);
		if (c.moveToFirst()) {
			ret = new Box(
					c.getString(1),  // Name
					c.getInt(2),     // type
					c.getInt(3),     // box size
					c.getString(4),  // location
					c.getBlob(5),    // photo
					c.getString(6),  // contents
					(c.getInt(8)==1),// Unpacked status
					c.getInt(9),     // Box no
					c.getString(10), // customType
					c.getFloat(11),  // volume
					c.getFloat(12)   // value
					);
		}
		c.close();
		return ret;
	}

	/**
	 * Count, total volume and total value come from one aggregate query; the unpacked count comes
	 * from a second query via getNumBoxes. For a move with no boxes the count is 0 and the sums
	 * are NULL, which getFloat reads as 0.
	 */
	public MoveMetaData getMoveMetaData(long move) {
		MoveMetaData ret = new MoveMetaData();
		Cursor c = mDb.rawQuery("select count(*) as numboxes" +
				", sum("+BOX_VOLUME+") as totalVolume"+
				", sum("+BOX_VALUE+") as totalValue"+
				" from "+BOX_TABLE_NAME+" where "+BOX_MOVE+" = "+move, null);
		if (c.moveToFirst()) {
			ret.numBoxes = c.getInt(c.getColumnIndex("numboxes"));
			ret.totalValue = c.getFloat(c.getColumnIndex("totalValue"));
			ret.totalVolume = c.getFloat(c.getColumnIndex("totalVolume"));
		}
		c.close();
		ret.numUnpacked = getNumBoxes(move,true);
		return ret;
	}

	
	/**
	 * Plain result holder; every field starts at zero.
	 */
	public class MoveMetaData {
		public int numBoxes = 0;
		public int numUnpacked = 0;
		public float totalVolume = 0;
		public float totalValue = 0;
	}

	/**
	 * With unpacked false no extra filter is added, so the result counts all boxes of the move,
	 * not only packed ones.
	 */
	public int getNumBoxes(long move, boolean unpacked) {
		int num = 0;
		Cursor c = mDb.rawQuery("select count(*) as numboxes from "+BOX_TABLE_NAME+
				" where "+BOX_MOVE+" = "+move + (unpacked?" and "+BOX_UNPACKED+" = 1":""),null);
		if (c.moveToFirst()) num = c.getInt(c.getColumnIndex("numboxes"));
		c.close();
		return num;
	}

	/**
	 * Counts boxes whose stored photo is longer than 10000 bytes; any exception while querying
	 * yields 0.
	 */
	public int getNumBoxesWithImage() {
		int num = 0;
		try {
			Cursor c = mDb.rawQuery("select count(*) as numboxes from "+BOX_TABLE_NAME+
					" where "+BOX_PHOTO+" is not null" +
					" and length("+BOX_PHOTO+") > 10000",null);
			if (c.moveToFirst()) {
				num = c.getInt(c.getColumnIndex("numboxes"));
			}
			c.close();
		} catch (Exception e) {
			// There was an error. Simply return 0.
			return 0;
		}
		return num;
	}
	
	//************************
	// REMOVE MOVES & BOXES
	
	public void removeMove(SQLiteCursorLoader lw, long move) {
		// Deletes only the move row; its boxes stay until removeAllBoxesInMove or
		// removeMoreThanOneMove removes them.
		if (lw != null)
			lw.delete(MOVE_TABLE_NAME, MOVE_ID+"="+move, null);
		else
			mDb.delete(MOVE_TABLE_NAME, MOVE_ID+"="+move, null);
	}
	
	public void removeBox(SQLiteCursorLoader lw, long rowId) {
		if (lw != null)
			lw.delete(BOX_TABLE_NAME, BOX_ID+"="+rowId, null);
		else
			mDb.delete(BOX_TABLE_NAME, BOX_ID+"="+rowId, null);
	}
	
	public void removeAllBoxesInMove(SQLiteCursorLoader lw, long move) {
		if (lw != null)
			lw.delete(BOX_TABLE_NAME, BOX_MOVE+"="+move, null);
		else
			mDb.delete(BOX_TABLE_NAME, BOX_MOVE+"="+move, null);
	}
	
	//****************************
	// UPDATE INSTANCES OF MOVES AND BOXES
	
	public void updateMove(SQLiteCursorLoader lw, long move, Move newMove) {
		ContentValues v = getContentValues(newMove);
		if (lw != null)
			lw.update(MOVE_TABLE_NAME, v, MOVE_ID+"="+move, null);
		else
			mDb.update(MOVE_TABLE_NAME, v, MOVE_ID+"="+move, null);
	}

	/**
	 * The second argument is matched against BOX_ID, so it must be the box's row id. box_move is
	 * not part of the values and stays unchanged.
	 */
	public void updateBox(SQLiteCursorLoader lw, long move, Box newBox) {
		ContentValues v = getContentValues(newBox);
		if (lw != null)
			lw.update(BOX_TABLE_NAME, v, BOX_ID+"="+move, null);
		else
			mDb.update(BOX_TABLE_NAME, v, BOX_ID+"="+move, null);
	}
	
	//****************************
	// UTILITIES FOR BACKUP AND RESTORE CAPABILITIES

	public String backupDb(String prefix) {
		// Copies the database file into MainActivity.BACKUP_DIRECTORY under the given name and
		// returns a user-facing message.
		return backupRestore(true, prefix);
	}
	
	public String restoreDb(String fileName) {
		// A null name restores the file that sorts last in ascending name order; the result is a
		// user-facing message.
		return backupRestore(false, fileName);
	}
	
	/**
	 * Lists the MovingCompanion folder on external storage, sorted by name in descending order
	 * through a reversed string comparison. Each name is paired with a readable label.
	 */
	public FileList backupFileList() {
		FileList fileList = new FileList();
		File backUpFileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MovingCompanion");
		String[] nonsorted = backUpFileDir.list();
		if (nonsorted != null && nonsorted.length > 0) {
			Arrays.sort(nonsorted, new Comparator<String>() { public int compare(String a, String b) { return a.compareTo(b)*-1;} } );
	
			// Add file to array after converting the date
			for (int i=0; i<nonsorted.length; i++) {
				String s = nonsorted[i];
				// Date fields are read at fixed offsets after NAME and one separator character:
				// year at 0–3, month 5–6, day 8–9, hour 12–13, minute 15–16, second 18–19. With
				// NAME "movedb", the separator ends at index 7.
				int prefixLength = NAME.length()+1;
				try {
					// Try to get the date in a friendly format.
					int year = Integer.parseInt(s.substring(prefixLength, prefixLength+4));
					int month = Integer.parseInt(s.substring(prefixLength+5, prefixLength+7));
					int date = Integer.parseInt(s.substring(prefixLength+8, prefixLength+10));
					int hour = Integer.parseInt(s.substring(prefixLength+12, prefixLength+14));
					int minute = Integer.parseInt(s.substring(prefixLength+15, prefixLength+17));
					int second = Integer.parseInt(s.substring(prefixLength+18, prefixLength+20));
	
					// The values are taken as GMT, and month-1 is needed because GregorianCalendar
					// counts months from 0. The result is formatted with a long date and a short
					// time in the default locale.
					GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"),Locale.getDefault()); 
					cal.set(year, month-1, date, hour, minute, second);
					Date fileDate = cal.getTime();
					DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
					fileList.add(nonsorted[i], fmt.format(fileDate));
				} catch (Exception e) {
					// A name that is too short, or has non-digits at those offsets, is shown as it
					// is.
					fileList.add(nonsorted[i], s);
				}
			}
		}
		return fileList;
	}

	/**
	 * prefix is the target file name for a backup, or the file to restore from, where null means
	 * the last name in ascending order.
	 */
	private String backupRestore(boolean backup, String prefix) {
		FileInputStream srcInput = null;
		FileOutputStream dstOutput = null;
		try {
			File backUpFileDir = MainActivity.BACKUP_DIRECTORY;
			// Check if all prerequisites to backup/restore are met.
			backUpFileDir.mkdirs();
			// The helper's own database file. Backup copies from here, and restore copies onto it.
			File backupDb = context.getDatabasePath(NAME);
			File currentDB = null;
			if (!backup && prefix == null) {
				// Restore and filename not passed in, use newest backup.
				ArrayList<String> backupFiles = Utils.toStringArrayList(backUpFileDir.list());
				if (backupFiles.isEmpty()) {
					return context.getString(R.string.backup_restore_no_backups);
				}
				Collections.sort(backupFiles);
				String backupFile = backupFiles.get(backupFiles.size()-1);
				currentDB = new File(backUpFileDir, backupFile);
			}
			else {
				// Backup or user provided restore file.
				currentDB = new File(backUpFileDir, prefix);
			}
			// Set the source and destination files.
			if (backup) {
				// If the folder cannot be written or no database file exists yet, both streams
				// stay null and the failure message is returned without copying.
				if (backUpFileDir.canWrite() && backupDb.exists()) {
					srcInput = new FileInputStream(backupDb);
					dstOutput = new FileOutputStream(currentDB);
				}
			}
			else { // Restore
				// A missing restore file throws here, and the catch turns that into the error
				// message.
				srcInput = new FileInputStream(currentDB);
				dstOutput = new FileOutputStream(backupDb);
			}
			
			
			// Copy the database
			if (srcInput != null && dstOutput != null) {
				// mDb is closed before its file is overwritten and reopened after the copy.
				if (!backup) {
					// Close the database we are restoring
					if (mDb != null && mDb.isOpen()) mDb.close();
				}
				
				byte [] buffer = new byte[1024];
				int bytesRead;
				// read returns -1 at end of file, which ends the loop.
				while ((bytesRead = srcInput.read(buffer)) > 0) {
					dstOutput.write(buffer, 0, bytesRead);
				}
				srcInput.close();
				dstOutput.close();
				
				// Reopening may itself run onUpgrade. Any version still different is upgraded
				// here, and a failed upgrade throws, which the catch reports as the error message.
				// Only the lowest move is then kept.
				if (!backup) {
					// Open the restored database
					mDb = getWritableDatabase();
					int version = mDb.getVersion();
					int requiredVersion = MoveDatabaseOpenHelper.VERSION;
					if (version != requiredVersion) {
						// Upgrade is required
						if (!upgradeDb(mDb, version, requiredVersion)) 
							throw new IllegalArgumentException("Database upgrade failed!");
					}
					// Error handling for more than one move
					removeMoreThanOneMove(mDb);
				}
				return context.getString(R.string.backup_restore_success);
			}
			return context.getString(R.string.backup_restore_failure);
		} catch (Exception e) {
			return  context.getString(R.string.backup_restore_error, e.getLocalizedMessage());
		} finally {
			// Closes the files again when a failure came before or during the copy.
			try {
				// Closing a stream that is already closed has no effect, so the copy path's
				// earlier close calls do no harm here.
				if (srcInput != null) srcInput.close();
				if (dstOutput != null) dstOutput.close();
			} catch (IOException e) {
				// Nothing more to release
			}
		}
	}

	/**
	 * Returns one more than the highest box_no in the move: numbers up to 7 give 8. With no boxes
	 * the max is NULL, which getInt reads as 0, giving 1; -1 marks a failed query.
	 */
	public int getNewBoxNumber(long moveId) {
		try {
			Cursor c = mDb.rawQuery("select max("+BOX_NO+") from "+BOX_TABLE_NAME+
					" where "+BOX_MOVE+" = "+moveId,null);
			if (c == null) return -1;
			else {
				int num = -1;
				if (c.moveToFirst()) num = 1 + c.getInt(0);
				c.close();
				return num;
			}
		} catch (Exception e ) {
			return -1;
		}
	}


	/**
	 * Keeps only the move with the lowest id, deletes boxes whose move no longer exists, then runs
	 * VACUUM to rebuild the file without the freed pages. VACUUM cannot run inside an open
	 * transaction, so callers must not hold one. This runs on every construction and after every
	 * restore.
	 */
	void removeMoreThanOneMove(SQLiteDatabase db) {
		db.execSQL("delete from " + MOVE_TABLE_NAME + " where "+MOVE_ID+" > (select min("+MOVE_ID+") from " +  MOVE_TABLE_NAME +");");
		db.execSQL("delete from " + BOX_TABLE_NAME + " where "+BOX_MOVE+" not in (select "+MOVE_ID+" from " + MOVE_TABLE_NAME + ");");
		db.execSQL("vacuum;");
	}
	
	/**
	 * Escape a string value for database search.
	 * @param s
	 * @param encloseInQuotes
	 * @return
	 */
	private String escapeString(String s, boolean encloseInQuotes)
	{
		// Single quotes are doubled, as SQL string literals require. NUL, newline, carriage
		// return, backslash and \032 each become a backslash pair, and a double quote gets a
		// backslash only when encloseInQuotes is true. No quotes are added around the result.
		final int len = s.length();
		// Sized with 10% spare room for escapes: 20 characters reserve 22.
		final StringBuilder sb = new StringBuilder(len * 11/10);

		for (int i = 0; i < len; ++i)
		{
			final char c = s.charAt(i);

			switch (c)
			{
			case 0:
				sb.append('\\').append('0');
				break;

			case '\n':
				sb.append('\\').append('n');
				break;

			case '\r':
				sb.append('\\').append('r');
				break;

			case '\\':
				sb.append('\\').append('\\');
				break;

			case '\'':
				sb.append('\'').append('\'');
				break;

			case '"':
				if (encloseInQuotes)
					sb.append('\\');
				sb.append('"');
				break;

			case '\032':
				sb.append('\\').append('Z');
				break;

			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * SORT_DATE sorts by box number, the others by the column they name.
	 */
	private String getSortClause(int sortType) {
		// Both box loader queries append the returned text right after "order by".
		switch (sortType) {
		case MoveViewActivity.SORT_DATE:
			return BOX_NO + " asc";
		case MoveViewActivity.SORT_NAME:
			return BOX_NAME + " asc";
		case MoveViewActivity.SORT_TYPE:
			return BOX_CUSTOM_TYPE + " asc";
		case MoveViewActivity.SORT_LOCATION:
			return BOX_LOCATION + " asc";
		default:
			return "";
		}
	}
	
}
