/*
 * Resolves a dialled phone number into country, region, city, operator, logo and time-zone fields
 * using a reference database, and keeps user records (block list, ported-number operators, call
 * statistics, call log) in a second database. resolveNumber is the entry point: it normalises the
 * string into the digits buffer and finds the country code. It then hands off to
 * resolveRussianNumber when the country row's ussr value is "7" with a one-digit code, and to
 * applyWorldRange otherwise, and those leave their results in the public fields. The reference
 * connection is one shared field opened lazily and closed by many steps, so each reader of it
 * reopens it when closed. User-database methods open and close their own connection per call,
 * reads fail soft with null, 0 or -1, and several writes fall back to delete-then-insert when the
 * insert throws.
 */
package mag.com.infotel.trial;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import mag.com.infotel.trial.blsetting.BListEntry;
import mag.com.infotel.trial.database.DatabaseHelper;
import mag.com.infotel.trial.database.UserDatabaseHelper;
import mag.com.infotel.trial.mnp.SimInfo;

public class PhoneNumberInfo {

	public String operator;
	public String spare="";
	/**
	 * Holds the number without its '+': the country code first, then the national digits, then '0'
	 * padding added by resolveNumber. For a Russian number such as "+74951234567" the code sits at
	 * positions 1 to 3 and the subscriber at 4 to 10, which is where resolveRussianNumber and
	 * applyMoscowRegion read them.
	 */
	private StringBuffer digits=new StringBuffer();

	/**
	 * Shared connection to the reference database. Several methods close it when they finish, so
	 * each method that uses it first reopens it if it is null or closed; nothing may rely on it
	 * staying open between calls.
	 */
	SQLiteDatabase database;

	public String region="";
	

	/**
	 * Time-zone value as text, taken from whichever country, region or Moscow lookup ran last.
	 */
	public String utc;
	/**
	 * Set true whenever resolveNumber takes the Russian branch, for any Russian area code, not
	 * only the Moscow ones.
	 */
	public boolean isMoscow;

	/**
	 * Time of the last recorded call, filled as a side effect of getLastCallDate and reset to
	 * empty by it first.
	 */
	public String callTime;
	/**
	 * Daylight-saving value read from the country row by queryStringAndDst; it keeps its previous
	 * value when that read fails.
	 */
	public int dst;

	private Context context;

	/**
	 * Starts every result field empty and dst at 0, so fields read before resolveNumber runs are
	 * blank; the context is kept for opening both database helpers later.
	 */
	public PhoneNumberInfo(Context context) {
		operator = "";
		utc=""; isMoscow=false;
		city="";callTime="";

	
		dst=0;
		this.context = context;

	}

	public String queryStringAndDst(String query, String columnName) {
		return queryStringAndDst(query, null, columnName);
	}

	/**
	 * Reads columnName from the first row as text and also stores that row's dst column in the dst
	 * field. With no row the cursor reads throw, so it returns null and leaves dst unchanged. A
	 * failed read also closes the shared connection, which the next query reopens.
	 */
	private String queryStringAndDst(String query, String[] args, String columnName) {
		Cursor cursor;
		if (database == null)
			database = new DatabaseHelper(context).getReadableDatabase();
		if (!database.isOpen())
			database = new DatabaseHelper(context).getReadableDatabase();
		try {
			cursor = database.rawQuery(query, args);
			cursor.moveToFirst();
		} catch (Exception e) {
			// Select error:
			return null;
		}
		String ret = null;
		try {
			int clmIndex = cursor.getColumnIndex(columnName);
			ret = cursor.getString(clmIndex);

			int clmDst = cursor.getColumnIndex("dst");
			dst = cursor.getInt(clmDst);

			cursor.close();
			
			return ret;

		} catch (Exception e) {
			cursor.close();
			database.close();

			return null;
		}

	}

	public String queryStringField(String query, String columnName, int i) {
		return queryStringField(query, null, columnName);
	}

	/**
	 * Returns columnName of the first row as text, or null when the query fails, no row matches or
	 * the column is absent. The prefix cascades rely on that null to move to a shorter prefix. A
	 * read failure also closes the shared connection.
	 */
	private String queryStringField(String query, String[] args, String columnName) {
		Cursor cursor;
		if (database == null)
			database = new DatabaseHelper(context).getReadableDatabase();
		if (!database.isOpen())
			database = new DatabaseHelper(context).getReadableDatabase();
		try {
			cursor = database.rawQuery(query, args);
			cursor.moveToFirst();
		} catch (Exception e) {
			// Select error:
			return null;
		}
		String ret = null;
		try {
			int clmIndex = cursor.getColumnIndex(columnName);
			ret = cursor.getString(clmIndex);
			cursor.close();
			return ret;

		} catch (Exception e) {
			cursor.close();
			database.close();
			return null;
		}

	}

	/**
	 * Same pattern returning an int, with 0 for every failure, so a stored 0 and a missing row
	 * look the same to the caller.
	 */
	public int queryIntField(String query, String columnName) {
		Cursor cursor;
		try {
			if (database == null)
				database = new DatabaseHelper(context).getReadableDatabase();
			if (!database.isOpen())
				database = new DatabaseHelper(context).getReadableDatabase();
			cursor = database.rawQuery(query, null);
			cursor.moveToFirst();
		} catch (Exception e) {
			// Select error:
			return 0;
		}
		int ret = 0;
		try {
			int clmIndex = cursor.getColumnIndex(columnName);
			ret = cursor.getInt(clmIndex);
			cursor.close();
			return ret;

		} catch (Exception e) {
			cursor.close();
			database.close();
			return 0;
		}

	}

	// Looks up the "old" value in mksconv for the code and five, four, then three digits of the number
	private String lookupMksRegion(String code) {
		String query = "SELECT * FROM mksconv where  new1=? and  new2= ?";
		String result;
		try {
			if (database == null)
				database = new DatabaseHelper(context).getReadableDatabase();
			if (!database.isOpen())
				database = new DatabaseHelper(context).getReadableDatabase();
			// Each shorter prefix is tried only when the longer one returned null, so the longest
			// match wins.
			result = queryStringField(query, new String[] { code, digits.substring(4, 9) }, "old");
			if (result == null) {
				result = queryStringField(query, new String[] { code, digits.substring(4, 8) }, "old");
				if (result == null) {
					result = queryStringField(query, new String[] { code, digits.substring(4, 7) }, "old");
				}
			}
			closeDatabase();
		} catch (Exception e) {
			// Any exception yields a single space, which is non-null, so resolveRussianNumber
			// treats it as a found prefix.
			result = " ";
		}
		return result;
	}

	/**
	 * Finds the Moscow area by the longest matching prefix in table mks, taking five, four, then
	 * three digits straight from digits at position 4 onward, and always returns 0. On success it
	 * sets region, city and utc, with the area as city. An exception before that leaves them as
	 * they were.
	 */
	public int applyMoscowRegion(String code, String subscriber) {
		String longPrefix=digits.substring(4,9);
		
		try{
			
			String strzone = queryStringField("SELECT [regm] FROM mks WHERE _id=?", new String[] { longPrefix }, "regm");
			if(strzone==null){
		
				strzone = queryStringField("SELECT [regm] FROM mks WHERE _id=?", new String[] { digits.substring(4,8) }, "regm");
				if(strzone==null){
					
					strzone = queryStringField("SELECT [regm] FROM mks WHERE _id=?", new String[] { digits.substring(4,7) }, "regm");
					if(strzone==null){
						// When no prefix matches, a fixed label is used so that city is never null
						// on this path.
						strzone="не определён";
					}
				}
			} 
			region = " Москва ";
			city = strzone;
			utc="180";
			closeDatabase();
		
		}
		catch(Exception e){
			closeDatabase();
		}
		return 0;

	}

	/**
	 * Splits the Russian national number into code and subscriber and picks the lookup by code.
	 * 495 and 499 go to the per-code abc tables and the Moscow area lookups, 900 and above go to
	 * the mobile def ranges with a ported-number override, and anything else goes to the shared
	 * abc_stat ranges.
	 */
	void resolveRussianNumber() {

		// digits starts with the country digit 7, so code is the three-digit code and subscriber the
		// seven-digit subscriber part. For example, "+74951234567" gives code "495" and subscriber
		// "1234567".
		String code = digits.substring(1, 4);
		String subscriber = digits.substring(4, 11);
		try {
			// A non-numeric code throws NumberFormatException, which is caught at the end and
			// leaves the fields as they were before this call.
			int codeValue = Integer.parseInt(code);

		if ((codeValue == 499) | (codeValue == 495)) {
			// mks

			applyAbcRangeById(code, subscriber);
			// An empty city from the range lookup is given the fixed Moscow city literal, so the
			// Moscow-area lookups below still run.
			if(city.equals("")) city="Москва";
			if(city.equals("Москва")){
				
				String oldPrefix=lookupMksRegion(code);
				if(oldPrefix!=null){
					// mksconv maps the number to another prefix. Its characters, except the last,
					// are written into digits from position 4 onward, pushing the subscriber
					// right, because applyMoscowRegion reads its prefixes from digits. A
					// three-character prefix puts its first two characters at positions 4 and 5.
					int length=oldPrefix.length();
					for(int w=0; w<length-1; w++)
						{try{
							// The per-character try swallows a failure for that character and goes
							// on with the next one.
							digits.insert(w+4, oldPrefix.charAt(w));
						}catch(Exception e1){}
						}
					oldPrefix=oldPrefix+"00";
					applyMoscowRegion("495",oldPrefix );
					return ;
				}
				
				// With no converted prefix, the Moscow area is looked up from the number's own
				// digits.
				applyMoscowRegion(code, subscriber);
				return ;
			}
			
		}

		// operators
		if (codeValue >= 900) {
			// default range
			applyDefaultRange(code, subscriber);
			// The ported-number table in the user database overrides the range result.
			// queryIntColumn returns -1 when no row matches, so only a ported number replaces logo
			// and operator. The key is the ten national digits, such as "9161234567".
			int

			portedLogo=queryIntColumn("SELECT logotip FROM bdpn_oper WHERE number =  ?",
							new String[] { code + subscriber }, "logotip");
			if (portedLogo != -1) {
				this.logo = portedLogo;

				String oper = queryStringColumn(
						"SELECT * FROM bdpn_oper WHERE number =  ?",
						new String[] { code + subscriber }, "operator");
				// A null operator text keeps the range operator, while the ported logo stays
				// applied.
				if (oper != null)
					operator = oper;
			}
			return;
		}

		// abc_ranges
		applyAbcRange(code, subscriber);
		}
		catch(NumberFormatException e){
			
		}
		return;
	}

	public String queryStringColumn(String query, String columnName) {
		return queryStringColumn(query, null, columnName);
	}

	/**
	 * Same first-row text read as queryStringField, but on its own user-database connection opened
	 * and closed per call; returns null if opening, the query or the read fails.
	 */
	private String queryStringColumn(String query, String[] args, String columnName) {
		SQLiteDatabase db;
		try {
			db = new UserDatabaseHelper(context).getReadableDatabase();
		} catch (Exception e) {
			return null;
		}

		Cursor cursor;

		try {
			cursor = db.rawQuery(query, args);
			cursor.moveToFirst();
		} catch (Exception e) {
			// Select error:
			return null;
		}
		String ret = null;
		try {
			int clmIndex = cursor.getColumnIndex(columnName);
			ret = cursor.getString(clmIndex);
			cursor.close();
			db.close();

		} catch (Exception e) {
			cursor.close();
			db.close();

			return null;
		}

		return ret;

	}

	/**
	 * Adds a b_list row with number and name bound as parameters and the three int values written
	 * into the SQL text. Returns 1 on success and 0 when the statement throws, with no retry.
	 */
	public int insertListEntry(String number, String operator, int bl, int gong,
			int image) {
		String query = "INSERT INTO b_list (number,name, bl, gong, image) VALUES (?,? ,"
				+ bl
				+ ","
				+ gong
				+ ", " + image + ")";

		SQLiteDatabase db;
		db = new UserDatabaseHelper(context).getReadableDatabase();
		try {
			db.execSQL(query, new Object[] { String.valueOf(number), String.valueOf(operator) });
			db.close();
			// releaseMemory asks SQLite to free cache memory after the write; it does not change
			// stored data.
			SQLiteDatabase.releaseMemory();
			return 1;
		}
		catch (Exception e) {
			db.close();
			return 0;
		}

	}

	/**
	 * Looks up the per-code range table named "abc" plus the code, so code "495" reads table
	 * abc495. The name is quoted as an identifier with inner double quotes doubled, because a
	 * table name cannot be bound. The matching row has start <= subscriber < start + count. CAST
	 * makes the bound text compare as a number, so "1234567" matches start 1230000 with count
	 * 10000. Sets operator, logo, region and city but not utc, and returns 0, or -1 when no row
	 * matches.
	 */
	public int applyAbcRangeById(String table, String subscriber) {
		table = "\"abc" + table.replace("\"", "\"\"") + "\"";
		String query = "SELECT (SELECT operat  FROM abc_oper WHERE _id="

		+ table + ".oper)[operator],(SELECT  logo  FROM abc_oper WHERE _id="

		+ table + ".oper) [logo], (SELECT reg  FROM abc_reg WHERE _id="

		+ table + ".reg)[region]," +

		"(SELECT city  FROM abc_city WHERE _id=" + table + ".city)[city]  " +

		"FROM " + table + " WHERE CAST(? AS INTEGER) >=  " + table +

		".start  and   CAST(? AS INTEGER) < ( " + table + ".start + "

		+ table + ".count)";

		{
			if (database == null)
				database = new DatabaseHelper(context).getReadableDatabase();
			if (!database.isOpen())
				database = new DatabaseHelper(context).getReadableDatabase();
			// An error from rawQuery itself is not caught here and reaches the caller.
			Cursor cursor = database.rawQuery(query, new String[] { subscriber, subscriber });
			cursor.moveToFirst();
			try {

				int

				clmn_index = cursor.getColumnIndex("operator");
				operator = cursor.getString(clmn_index);

				clmn_index = cursor.getColumnIndex("logo");
				logo = cursor.getInt(clmn_index);

				clmn_index = cursor.getColumnIndex("region");
				region = cursor.getString(clmn_index);

				clmn_index = cursor.getColumnIndex("city");
				city = cursor.getString(clmn_index);

				// On success the shared connection stays open, unlike in applyAbcRange, and the
				// Moscow lookups that follow reuse it.
				cursor.close();

				return 0;

			} catch (Exception e) {
				cursor.close();
				database.close();

				return -1;
			}

		}

	}

	public String city = "";
	/**
	 * Operator logo id; it starts at 1, and applyDefaultRange also maps a stored 0 to 1.
	 */
	public int logo = 1;

	/**
	 * ussr value of the matched country as text, compared with "7" to choose the Russian branch.
	 */
	public String ussr = "";
	public String country = "";

	
	public int defaultUtc = 180;

	/**
	 * Country code used for lookups: the digits matched by resolveNumber, replaced by the ussr
	 * code when applyWorldRange finds a non-zero one.
	 */
	public String countryCode;

	/**
	 * Removes the b_list rows with that number. Returns 1 on success, even when no row matched,
	 * and 0 when the statement throws.
	 */
	public int deleteBlackListEntry(String number) {

		String del = "DELETE FROM  b_list WHERE number = ?";
		SQLiteDatabase db;
		db = new UserDatabaseHelper(context).getReadableDatabase();
		try {
			db.execSQL(del, new Object[] { String.valueOf(number) });
			db.close();
			SQLiteDatabase.releaseMemory();

			return 1;
		} catch (Exception e) {
			db.close();
			return 0;
		}

	}

	/**
	 * Maps logotip to logo. Returns null when the number has no row.
	 */
	public SimInfo findOperator(String number) {

		SimInfo listEntry = new SimInfo();
		String query = "SELECT * FROM bdpn_oper WHERE number =  ?";
		SQLiteDatabase db;
		db = new UserDatabaseHelper(context).getReadableDatabase();
		// rawQuery runs outside the try, so a query error is thrown to the caller instead of
		// producing null. Only the first matching row is read.
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(number) });
		cursor.moveToFirst();
		try {
			int

			clmn_index = cursor.getColumnIndex("number");
			listEntry.number = cursor.getString(clmn_index);

			clmn_index = cursor.getColumnIndex("operator");
			listEntry.operator = cursor.getString(clmn_index);

			clmn_index = cursor.getColumnIndex("logotip");
			listEntry.logo = cursor.getInt(clmn_index);

			cursor.close();
			db.close();
			SQLiteDatabase.releaseMemory();
			return listEntry;

		} catch (Exception e) {
			cursor.close();
			db.close();
			return null;
		}

	}

	/**
	 * Removes the bdpn_oper rows for the number. Returns 1 on success, even when nothing matched,
	 * and 0 when the statement throws.
	 */
	public int deleteOperator(String number) {
		String query = "DELETE FROM  bdpn_oper WHERE number = ?";
		SQLiteDatabase db;
		db = new UserDatabaseHelper(context).getReadableDatabase();
		try {
			db.execSQL(query, new Object[] { String.valueOf(number) });
			db.close();
			SQLiteDatabase.releaseMemory();
			return 1;
		}
		catch (Exception e) {
			db.close();
			return 0;
		}

	}

	/**
	 * Same insert as insertListEntry but returns nothing, so a failure shows only as a missing
	 * row.
	 */
	public void insertBlockEntry(String number, String operator, int bl, int gong,
			int image) {
		String query = "INSERT INTO b_list (number, name, bl,gong, image) VALUES (?, ?, "
				+ bl + ", " + gong + ", " + image
				+ ")";
		SQLiteDatabase db;
		db = new UserDatabaseHelper(context).getReadableDatabase();
		try {
			db.execSQL(query, new Object[] { String.valueOf(number), String.valueOf(operator) });
			db.close();
			SQLiteDatabase.releaseMemory();
		}
		catch (Exception e) {
			db.close();
		}
	}

	/**
	 * Range lookup for ordinary Russian area codes in the shared abc_stat table, keyed by code
	 * with the same start <= subscriber < start + count test. Unlike the per-code tables, it also
	 * sets utc. Closes the shared connection on success and failure and returns 0, or -1 when no
	 * row matches.
	 */
	public int applyAbcRange(String code, String subscriber) {
		String query = "SELECT (SELECT operat  FROM abc_oper WHERE _id="

		+ "abc_stat.oper)[operator],(SELECT  logo  FROM abc_oper WHERE _id="

		+ "abc_stat.oper) [logo], (SELECT reg  FROM abc_reg WHERE _id="

		+ "abc_stat.reg)[region], (SELECT utc  FROM abc_reg WHERE _id="
		+ "abc_stat.reg)[utc]," +

		"(SELECT city  FROM abc_city WHERE _id=abc_stat.city)[city]  " +

		"FROM abc_stat WHERE abc = ?  and  CAST(? AS INTEGER)" +

		" >=  start  and   CAST(? AS INTEGER) < ( abc_stat.start + abc_stat.count)";

		{
			if (database == null)
				database = new DatabaseHelper(context).getReadableDatabase();
			if (!database.isOpen())
				database = new DatabaseHelper(context).getReadableDatabase();
			// The subscriber is bound twice, once for each side of the range test.
			Cursor cursor = database.rawQuery(query, new String[] { code, subscriber, subscriber });
			cursor.moveToFirst();
			try {

				int

				clmn_index = cursor.getColumnIndex("operator");
				operator = cursor.getString(clmn_index);

				clmn_index = cursor.getColumnIndex("logo");
				logo = cursor.getInt(clmn_index);

				clmn_index = cursor.getColumnIndex("region");
				region = cursor.getString(clmn_index);

				clmn_index = cursor.getColumnIndex("utc");
				utc = cursor.getString(clmn_index);

				clmn_index = cursor.getColumnIndex("city");
				city = cursor.getString(clmn_index);

				cursor.close();
				database.close();
				return 0;

			} catch (Exception e) {
				cursor.close();
				database.close();

				return -1;
			}

		}

	}

	/**
	 * Deletes all rows from the named user-database table, quoting the name as an identifier.
	 * Errors are not caught.
	 */
	public void clearTable(String tabnam) {
		SQLiteDatabase db;
		db = new UserDatabaseHelper(context).getReadableDatabase();
		db.execSQL("DELETE FROM \"" + tabnam.replace("\"", "\"\"") + "\"");
		db.close();
		SQLiteDatabase.releaseMemory();
	}

	/**
	 * Returns the _date of the first stat_info row for the number and stores its _time in
	 * callTime. Returns null, with callTime left empty, when there is no row.
	 */
	public String getLastCallDate(String number) {
		// This normalisation is shared by the stat_info methods: every character except digits,
		// commas and '+' is dropped, then a leading 8 becomes +7. So "8 (916) 123-45-67" becomes
		// "+79161234567", and both spellings reach the same row.
		number = number.replaceAll("[^0-9,+]", "");
		number = number.replaceAll("^8", "+7");
		callTime = "";
		// The number goes into the SQL text directly; after the filter above it can hold only
		// digits, commas and '+'.
		String query = "SELECT * FROM  stat_info  WHERE number = '" + number
				+ "'";
		SQLiteDatabase db;
		db = new UserDatabaseHelper(context).getReadableDatabase();
		Cursor cursor = null;

		String qresult;
		try {

			cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			int index2 = cursor.getColumnIndex("_date");
			int index = cursor.getColumnIndex("_time");
			qresult = cursor.getString(index2);
			callTime = cursor.getString(index);
			cursor.close();
			db.close();
			return qresult;
		} catch (Exception e) {
			if (cursor != null)
				cursor.close();
			db.close();
			return null;
		}

	}

	/**
	 * Returns each b_list row as an entry (number, name, bl and image; gong is not read) in an
	 * array one longer than the row count, with the last slot left null. With an empty table the
	 * loop touches the null slot 0, so the result is null rather than an empty array. A read error
	 * also gives null.
	 */
	public BListEntry[] loadBlackList() {
		String query = "SELECT * FROM b_list ";
		SQLiteDatabase db;

		db = new UserDatabaseHelper(context).getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(query, null);
			int cnt = cursor.getCount();
			BListEntry[] listEntry = new BListEntry[cnt + 1];
			for (int i = 0; i < cnt; i++) {
				listEntry[i] = new BListEntry();
			}
			cursor.moveToFirst();
			int i = 0;
			try {

				do {
					int index = cursor.getColumnIndex("number");
					listEntry[i].number = cursor.getString(index);
					index = cursor.getColumnIndex("name");
					listEntry[i].name = cursor.getString(index);
					index = cursor.getColumnIndex("bl");
					listEntry[i].bl = cursor.getInt(index);
					index = cursor.getColumnIndex("image");
					listEntry[i].image = cursor.getInt(index);
					i++;
				} while (cursor.moveToNext());

				cursor.close();
				db.close();
				SQLiteDatabase.releaseMemory();
				return listEntry;
			}
			catch (Exception f) {
				cursor.close();
				db.close();
				return null;
			}
		} catch (Exception e) {

			cursor.close();
			db.close();
			return null;
		}

	}

	/**
	 * Same shape as loadBlackList for bdpn_oper: number, operator, and logotip as logo for each
	 * row, with a trailing null slot. Returns null for an empty table or a read error.
	 */
	public SimInfo[] loadOperators() {
	
		SQLiteDatabase db;

		db = new UserDatabaseHelper(context).getReadableDatabase();
		
		Cursor cursor = null;
		SimInfo[] listEntry=null;
		try {

		cursor = db.rawQuery("SELECT * FROM bdpn_oper ", null);
		listEntry = new SimInfo[cursor.getCount() + 1];
		for (int i = 0; i < cursor.getCount(); i++) {
			listEntry[i] = new SimInfo();}

		cursor.moveToFirst();
		int j = 0;
		try {
			do {

				int index = cursor.getColumnIndex("number");
				listEntry[j].number = cursor.getString(index);

				int index1 = cursor.getColumnIndex("operator");
				listEntry[j].operator = cursor.getString(index1);

				int index11 = cursor.getColumnIndex("logotip");
				listEntry[j].logo = cursor.getInt(index11);
				
				j++;
			} while (cursor.moveToNext());
			cursor.close();
			db.close();
			SQLiteDatabase.releaseMemory();
			
			return listEntry;
		}
		catch (Exception e) {
				cursor.close();
				db.close();
				return null;
			}
		}
		catch(Exception e){
			cursor.close();
			db.close();
			return null;
		}
	
	}

	/**
	 * Appends a stat_info row for a call made now. The number is normalised as in getLastCallDate,
	 * countcall is the previous count plus one, _time and _date come from the device clock and
	 * locale, and timeall is fixed at 3. A null number does nothing.
	 */
	public void recordCall(String number) {
		if(number==null)return ;
		number = number.replaceAll("[^0-9,+]", "");
		number = number.replaceAll("^8", "+7");
		try {
			int cnt = getCallCount(number);
			cnt = cnt + 1;
			String sCnt = String.valueOf(cnt);
			String sTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
					.format(new Date(System.currentTimeMillis()));

			String sDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
					.format(new Date(System.currentTimeMillis()));
			
			// If the plain insert throws, the rows for the number are deleted and the insert is
			// retried, leaving a single row with the new count; a second failure is dropped. For
			// example, a stored count of 2 becomes one row with countcall 3.
			String query = "INSERT INTO stat_info (_time, _date, number,countcall, timeall) VALUES ('"+ sTime
							+ "', '"+ sDate+"', '"+number+"', "
							+ sCnt +", 3 )";
			SQLiteDatabase db;
			db = new UserDatabaseHelper(context).getReadableDatabase();
			try {
				db.execSQL(query);
				db.close();
			}
			catch (Exception e) {
				String delQuery = "DELETE FROM  stat_info WHERE number='"

				+ number + "'";

				try {

					db.execSQL(delQuery);
					db.execSQL("INSERT INTO stat_info (_time, _date, number,countcall, timeall) VALUES ('"+ sTime
									+ "', '"+ sDate+"', '"+number+"', " 
									+ sCnt +", 3 )");
					db.close();
				}
				catch (Exception f) {
					db.close();
				}
			}
		} catch (Exception e) {
		}
		return;

	}

	/**
	 * Same as recordCall, but stores the given timeAll instead of the fixed 3.
	 */
	public void recordCallTimeAll(String number, int timeAll) {
		
		if(number==null)return ;
		number = number.replaceAll("[^0-9,+]", "");
		number = number.replaceAll("^8", "+7");
		try {
			int cnt = getCallCount(number);
			cnt = cnt + 1;
			String sCnt = String.valueOf(cnt);
			String sTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault())
					.format(new Date(System.currentTimeMillis()));

			String sDate = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
					.format(new Date(System.currentTimeMillis()));
			String sTimeAll = String.valueOf(timeAll);
			String query = "INSERT INTO stat_info (_time, _date, number,countcall, timeall) VALUES ('"+ sTime
							+ "', '"+ sDate+"', '"+number+"', "
							+ sCnt +", "+sTimeAll+")";
			SQLiteDatabase db;
			db = new UserDatabaseHelper(context).getReadableDatabase();
			try {
				db.execSQL(query);
				db.close();
			}
			catch (Exception e) {
				String delQuery = "DELETE FROM  stat_info WHERE number='"

				+ number + "'";

				try {

					db.execSQL(delQuery);
					db.execSQL("INSERT INTO stat_info (_time, _date, " +
							"number,countcall, timeall) VALUES ('"+ sTime
									+ "', '"+ sDate+"', '"+number+"', " 
									+ sCnt +", "+ sTimeAll+")");
					db.close();
				}
				catch (Exception f) {
					db.close();
				}
			}
		} catch (Exception e) {
		}
		return;

	}

	   /**
	    * Returns countcall from the first stat_info row for the normalised number, or 0 when there
	    * is none or the read fails. recordCall and recordCallTimeAll add one to this value.
	    */
	   public int  getCallCount(String number) {
		number = number.replaceAll("[^0-9,+]", "");
		number = number.replaceAll("^8", "+7");
		int res = 0;
		Cursor cursor=null;
		String query = "SELECT * FROM  stat_info  WHERE number = '"

		+ number + "'";

		{
			SQLiteDatabase db;

			db = new UserDatabaseHelper(context).getReadableDatabase();
			try {
				cursor = db.rawQuery(query, null);
				cursor.moveToFirst();
				int index = cursor.getColumnIndex("countcall");
				res = cursor.getInt(index);
				cursor.close();
				db.close();
				return res;

			} catch (Exception e) {
	            if(cursor!=null) cursor.close();
				db.close();
				return 0;
			}

		}

	}

	/**
	 * Stores a checked flag for a region id in the reference database's outgongcall table, which
	 * countBlockedRegions reads. If the insert throws, the row with that _id is deleted and the
	 * insert retried. String.valueOf turns a null region into the text "null".
	 */
	public void saveOutgoingCall(String id, String checked , String reg){
		String query="INSERT INTO outgongcall(_id,checked, region) VALUES (?, ?, ?)";
		SQLiteDatabase db;
		db=new DatabaseHelper(context).getReadableDatabase();
		
		try{
			db.execSQL(query, new Object[] { id, checked, String.valueOf(reg) });
			db.close();
			SQLiteDatabase.releaseMemory();
		}
		catch(Exception e){
			
			String delquery="DELETE FROM outgongcall WHERE  _id=?";
			try{
				db.execSQL(delquery, new Object[] { id });
				db.execSQL("INSERT INTO outgongcall(_id,checked, region) VALUES (?, ?, ?)",
						new Object[] { id, checked, String.valueOf(reg) });
				
				db.close();
				SQLiteDatabase.releaseMemory();
			}
			catch(Exception e1){db.close();}
			
		}
		
		return;
	}
  
	/**
	 * Writes one call_info row with every value bound. reg and oper first pass through
	 * replaceQuotedNewline. String.valueOf turns a null time, date, number, name, country or city
	 * into the text "null". Errors from the write are swallowed.
	 */
	public void saveCallInfo(String _time, String _date, String number,
			String name, String country, String city, String reg, String oper,
			String _call) {
		String query = "INSERT INTO call_info "

		+ "(_time, _date, number,name, country,city,reg, oper,_call) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		Object[] args = new Object[] { String.valueOf(_time),
				String.valueOf(_date), String.valueOf(number),
				String.valueOf(name), String.valueOf(country),
				String.valueOf(city),
				String.valueOf(replaceQuotedNewline(reg)),
				String.valueOf(replaceQuotedNewline(oper)), _call };
		SQLiteDatabase db;
		
		db = new UserDatabaseHelper(context).getReadableDatabase();

		try {

			db.execSQL(query, args);
			db.close();
			SQLiteDatabase.releaseMemory();
		}

		catch (Exception e) {
			db.close();

		}

	}

	/**
	 * Turns each four-character sequence of apostrophe, backslash, n, apostrophe into a real line
	 * break, so "A'\n'B" becomes A and B on two lines. The replacement runs only when the first
	 * apostrophe is past index 0, so text starting with an apostrophe is returned unchanged.
	 */
	private String replaceQuotedNewline(String text) {
		int quoteIndex = text.indexOf("'");
		if (quoteIndex > 0) {
			text = text.replace("'\\n'", "\n");
		}
		return text;
	}

	/**
	 * Inserts a bdpn_oper row with logotip written into the SQL text. When the insert throws, the
	 * rows for the number are deleted and the insert retried, so the number ends with one row.
	 * findOperator and resolveRussianNumber read this table by number.
	 */
	public void saveOperator(String number, String operators, int logotip) {
		String query = "INSERT INTO bdpn_oper(number,operator, logotip)"

		+ " VALUES (?, ?, " + String.valueOf(logotip) + ")";
		Object[] args = new Object[] { String.valueOf(number), String.valueOf(operators) };
		SQLiteDatabase db;

		db = new UserDatabaseHelper(context).getReadableDatabase();

		try {
			db.execSQL(query, args);
			db.close();
			SQLiteDatabase.releaseMemory();
		}
		catch (Exception e) {

			String deleteQuery = "DELETE FROM bdpn_oper WHERE number=?";
			try {
				db.execSQL(deleteQuery, new Object[] { String.valueOf(number) });
				db.execSQL("INSERT INTO bdpn_oper(number,operator, logotip)"

				+ " VALUES (?, ?, " + String.valueOf(logotip)
						+ ")", args);
				db.close();
				SQLiteDatabase.releaseMemory();

			}
			catch (Exception f) {
				db.close();
			}
		}
	}
	
	/**
	 * Same as saveOperator, but binds logotip as text.
	 */
	public void saveOperatorText(String number, String operators, String logotip) {
		String query = "INSERT INTO bdpn_oper(number,operator, logotip)"

		+ " VALUES (?, ?, ?)";
		Object[] args = new Object[] { String.valueOf(number), String.valueOf(operators), logotip };
		SQLiteDatabase db;

		db = new UserDatabaseHelper(context).getReadableDatabase();

		try {
			db.execSQL(query, args);
			db.close();
			SQLiteDatabase.releaseMemory();
		}
		catch (Exception e) {

			String deleteQuery = "DELETE FROM bdpn_oper WHERE number=?";
			try {
				db.execSQL(deleteQuery, new Object[] { String.valueOf(number) });
				db.execSQL("INSERT INTO bdpn_oper(number,operator, logotip)"

				+ " VALUES (?, ?, ?)", args);
				db.close();
				SQLiteDatabase.releaseMemory();

			}
			catch (Exception f) {
				db.close();
			}
		}
	}
 
	public int queryIntColumn(String query, String columnName) {
		return queryIntColumn(query, null, columnName);
	}

	/**
	 * Returns columnName of the first user-database row as an int, or -1 when opening, the query
	 * or the read fails, including when no row matches. resolveRussianNumber uses -1 to mean not
	 * ported.
	 */
	private int queryIntColumn(String query, String[] args, String columnName) {
		SQLiteDatabase db = null;
		try {
		db = new UserDatabaseHelper(context).getReadableDatabase();
		} catch (Exception e) {
			return -1; // Some error...
			
		}
		Cursor cursor;
		try {
			cursor = db.rawQuery(query, args);
			cursor.moveToFirst();
		} catch (Exception e) {
			// Select error:
			return -1;
		}
		int ret = -1;
		try {
			int clmIndex = cursor.getColumnIndex(columnName);
			ret = cursor.getInt(clmIndex);
			cursor.close();
			db.close();
			SQLiteDatabase.releaseMemory();

		} catch (Exception e) {
			cursor.close();
			db.close();
			SQLiteDatabase.releaseMemory();
			return -1;
		}

		return ret;

	}

	/**
	 * Counts the checked regions for a number. Each convertreg row whose inreg starts with the
	 * number gives an outreg, and the outgongcall flag for that region is read as bl; rows with a
	 * non-zero bl are counted. The number is a LIKE pattern, so "495" matches "495" and "4951234".
	 * Returns 0 for no rows or any error, and closes the shared connection.
	 */
	public int countBlockedRegions(String number) {
		
		String query = "SELECT outreg,(SELECT checked FROM outgongcall where  region = outreg)[bl] FROM convertreg where inreg LIKE ?";
		Cursor cursor=null;
		boolean isError = false;
		if (database == null)database=new DatabaseHelper(context).getReadableDatabase();
		if(!database.isOpen())database=new DatabaseHelper(context).getReadableDatabase();
        try{	cursor =  database.rawQuery(query, new String[] { number.trim().trim() + "%" });
		}
		catch(Exception e){ isError = true;}
		
		if(!isError) {
				try {
				cursor.moveToFirst();
				int countBlocked = 0;
				do {
					try {
						int index = cursor.getColumnIndex("bl");
						// One unreadable row ends the count and returns 0, not the partial total;
						// an empty result takes this path.
						int b = cursor.getInt(index);
						if (b != 0)
							countBlocked += 1;
					}
					catch (Exception one) {
						Log.v("tag",one.toString());
						cursor.close();
						database.close();
						return 0;
					}
				} while (cursor.moveToNext());
				cursor.close();
				database.close();
				return countBlocked;
			}
			catch (Exception two) {
				isError = true;
			}

		}
		// Error path: the cursor and connection are closed only if the cursor was created and is
		// still open.
		if (isError) {
			try {
				if ((cursor != null) && (cursor.isClosed()==false)) {
					cursor.close();
					database.close();

				}
			} catch (Exception e) {
			}
		}

		return 0;

	}

	
	/**
	 * Opens the shared connection with the context passed in, not the stored one; resolveNumber
	 * calls it before the country-code lookups.
	 */
	public void initDatabase(Context context){
		database = new DatabaseHelper(context).getReadableDatabase(); // Read database
	}
	
	/**
	 * Closes the shared connection if it is open. Readers reopen it on their next query, so
	 * repeated calls do no harm.
	 */
	public void closeDatabase() {
		if((database != null) && (database.isOpen())) {
			database.close();
		}
	}

	/**
	 * Returns the first b_list row whose name matches, or null when none does; a query error from
	 * rawQuery reaches the caller.
	 */
	public BListEntry findBlackListByName(String user) {
		BListEntry listEntry = new BListEntry();
		String query = "SELECT * FROM b_list WHERE name =  ?";
		SQLiteDatabase db;
		db = new UserDatabaseHelper(context).getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(user) });
		cursor.moveToFirst();
		try {
			int index = cursor.getColumnIndex("number");
			listEntry.number = cursor.getString(index);

			index = cursor.getColumnIndex("name");
			listEntry.name = cursor.getString(index);

			index = cursor.getColumnIndex("bl");
			listEntry.bl = cursor.getInt(index);
			
			index = cursor.getColumnIndex("image");
			listEntry.image = cursor.getInt(index);

			cursor.close();
			db.close();
			return listEntry;
		}
		catch (Exception e) {
			cursor.close();
			db.close();
			return null;
		}

	}

	/**
	 * code is the country code already matched, so digits.charAt(code.length()) is the first
	 * digit after it. max(length) bounds the longest prefix worth trying. Over no rows it yields
	 * NULL, and nothing is resolved.
	 */
	public void applyWorldRange(String code) {
		try{
	String mquery = "SELECT max(length(numer))[length] FROM world_table where _id=? and numer LIKE  ?";
			String maxLengthText = queryStringField(mquery,
					new String[] { code, digits.charAt(code.length()) + "%" }, "length");
			if (maxLengthText != null) {
				int

				maxLength = Integer.parseInt(maxLengthText);
				boolean

				found = false;
				// Tries prefixes of the digits after the country code, from maxLength characters
				// down to 1, and stops at the first one in world_table for this code. For code
				// "44", digits "442071234567" and maxLength 4, it tries "2071", "207", "20", then
				// "2".
				int j = maxLength;

				String simQuery, prefix = "";

				int i;
				while (j > 0) {
					prefix = "";
					for (i = 0; i < j; i++)


						prefix = prefix + digits.charAt(code.length() + i);
	
					
					simQuery = "SELECT _id FROM world_table WHERE numer =  ? and  _id=?";

					String foundId = queryStringField(simQuery, new String[] { prefix, code }, "_id");
					if (foundId != null) {
						found = true;
						break;
					}
					j--;
				}

				// Reads region, city, the ussr value and the oper column (as logo) from the
				// matched row. Any read failure sets fixed text for region and city and zero for
				// logo and ussr.
				if (found) {


					simQuery = "SELECT * FROM world_table WHERE numer =  ? and  _id=?";




					if(database==null)database=new DatabaseHelper(context).getReadableDatabase();
					if(!database.isOpen())database=new DatabaseHelper(context).getReadableDatabase();
					Cursor cursor;
					{
						cursor = database.rawQuery(simQuery, new String[] { prefix, code });
						cursor.moveToFirst();
						int

						clmn_index = 0, ussrCode = 0;
						try {
							clmn_index = cursor.getColumnIndex("region");
							region = cursor.getString(clmn_index);
							clmn_index = cursor.getColumnIndex("city");
							city = cursor.getString(clmn_index);

							clmn_index = cursor.getColumnIndex("ussr");
							ussrCode = cursor.getInt(clmn_index);
							clmn_index = cursor.getColumnIndex("oper");
							logo = cursor.getInt(clmn_index);

						}
						catch (Exception e) {

							region = "region";


							city = "city";
							logo = 0;
							ussrCode = 0;

						}
						cursor.close();
						database.close();
						// A non-zero ussr value replaces countryCode and selects the country name
						// by the ussr column; when that finds nothing, country is set to a fixed
						// code string.
						if (ussrCode != 0) {

							countryCode = String.valueOf(ussrCode);
							country = queryStringField(
									"SELECT country.country FROM country where country.ussr = "
											+ countryCode, "country", 0);
							if(country==null) country="122";

						}
					}
				}		
				closeDatabase();
		}		
		 }catch(Exception e){
			    // Any exception, such as a non-numeric length, ends the lookup with the fields as
			    // far as they got and the connection closed.
			    closeDatabase();
		   }  
	}
	
	/**
	 * Resets the result fields, normalises str into digits, finds the country and fills the
	 * fields. Returns true only when the country row has a ussr value, after the Russian or world
	 * lookup has run. Strings shorter than 8 characters, service codes starting with # or *,
	 * strings not starting with + or 8, and unknown country codes return false.
	 */
	public boolean resolveNumber(String str) {
		boolean success = false;
		isMoscow=false;
		city="";operator="";region="";country="";
		// Fourteen '0' characters go in first and the number's characters are then inserted in
		// front of them, so reads past the number's end, as in applyWorldRange, find '0'.
		for (int i = 0; i < 14; i++) {
			digits.insert(i, '0');
		}

		int num_len = str.length();
		// count of characters of the padded number taken after the leading '+'
		int copy_len = 12;
		// Input is capped at 12 characters or padded with '0' up to 12, so copy_len ends up as 12
		// either way and the 11 characters after the first are copied.
		if (num_len >= 8) {
			if (num_len > 12)
				num_len = 12;
			if (num_len < 12) {
				for (int i = 0; i < 12 - num_len; i++)
					str = str + "0";

			} else
				copy_len = num_len;

			char prefix = str.charAt(0);
			boolean hash = (prefix == '#');
			boolean star = (prefix == '*');
			boolean serviceCode = (hash | star);
			if (!serviceCode) {

			if (prefix == '8') {

				// A leading 8 becomes +7 and the last character, the padding '0' of an 11-digit
				// number, is dropped, keeping the length at 12. "89161234567" is padded to
				// "891612345670" and becomes "+79161234567".
				str = "+7" + str.substring(1, str.length() - 1);
				prefix = str.charAt(0);

			}
			if (prefix == '+') {

				for (int i = 0; i < copy_len - 1; i++) {
					// The characters after '+' fill digits from position 0, so "+79161234567"
					// gives digits starting 79161234567, followed by the zeros.
					digits.insert(i, str.charAt(i + 1));

				}
				int codeLength;
				countryCode = digits.substring(0, 2);
				String nation;
				String countryQuery;
				// A leading 7 not followed by another 7 is taken as Russia straight away, with a
				// one-digit code and a fixed name, skipping the country-table lookup.
				if ((digits.charAt(0) == '7') & (!countryCode.equals("77"))) {
					countryCode = "7";
					nation = "Россия";
					codeLength = 1;
				} else {
					// Country codes are tried longest first: three digits, then two, then one.
					// codeLength records the length that matched, and only a one-digit match can take
					// the Russian branch below.
					initDatabase(context);
					countryCode = digits.substring(0, 3);
					countryQuery = "SELECT country.country FROM country where country._id = ?";

					nation = queryStringField(countryQuery, new String[] { countryCode }, "country");
					if (nation == null) {
						countryCode = digits.substring(0, 2);
						nation = queryStringField(countryQuery, new String[] { countryCode }, "country");
						if (nation == null) {
							countryCode = digits.substring(0, 1);
							nation = queryStringField(countryQuery, new String[] { countryCode }, "country");
							codeLength = 1;
						} else {
							codeLength = 2;
						}
					} else {
						codeLength = 3;
					}
				}
				
				// No country row matched for any tried length, so nothing else is looked up and
				// the call fails.
				if (nation == null) {
					closeDatabase();
					return false;
				}
				
				country = nation;
				// Checking for UTC timezone

				utc = queryStringAndDst(

					"SELECT * FROM country where country._id =?", new String[] { countryCode },
						"utc");
				
				// Checking USSR code
				String mquery = "SELECT country.ussr FROM country where country._id = ?";
				// The ussr value picks the branch: "7" with a one-digit code goes to
				// resolveRussianNumber, and any other value goes to applyWorldRange with the
				// matched country code. A null ussr ends with success false, although country, utc
				// and dst are already set.
				String ussrCode = queryStringField(mquery, new String[] { countryCode }, "ussr");

				if (ussrCode != null) {
					ussr = ussrCode;

					if ((ussr.equals("7")) & (codeLength == 1)) {
						isMoscow = true;
						resolveRussianNumber();
						
					} else {
						applyWorldRange(countryCode);
					}

					closeDatabase();
					success = true;
					
				}	
				
			}
			}
		}
		return success;
	}
	
    /**
     * Returns the first b_list row for the exact number, or null when none matches. Numbers are
     * compared as stored, without the normalisation used for stat_info.
     */
    public BListEntry findBlackListByNumber(String num) {
		
		BListEntry listEntry=new BListEntry();
		String query = "SELECT * FROM b_list WHERE number =  ?";
		SQLiteDatabase db;
		db = new UserDatabaseHelper(context).getReadableDatabase();
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(num) });
		cursor.moveToFirst();
		try {
          
			int index = cursor.getColumnIndex("number");
			listEntry.number = cursor.getString(index);

			index = cursor.getColumnIndex("name");
			listEntry.name = cursor.getString(index);

			index = cursor.getColumnIndex("bl");
			listEntry.bl = cursor.getInt(index);
			
			index = cursor.getColumnIndex("image");
			listEntry.image = cursor.getInt(index);


			cursor.close();
			db.close();
			SQLiteDatabase.releaseMemory();
			return listEntry;
		}
		catch (Exception e) {
			cursor.close();
			db.close();
			return null;
		}
		
	}
	
	/**
	 * Empties b_list; returns 1 on success and 0 when the delete throws.
	 */
	public int clearBlackList() {
		SQLiteDatabase db;
		db = new UserDatabaseHelper(context).getReadableDatabase();
		
		try {
		db.execSQL("DELETE FROM  b_list");
		db.close();
		SQLiteDatabase.releaseMemory();
		return 1;
	}
	catch (Exception e) {
		db.close();
		return 0;
		}

	}
    /**
     * Range lookup for codes 900 and above in def_ru, keyed by code with the same start <=
     * subscriber < start + count test. Sets operator, logo, region and utc but not city, and a
     * stored logo of 0 becomes 1. Closes the shared connection either way and returns 0, or -1
     * when no row matches.
     */
    public int applyDefaultRange(String code, String subscriber) {
		String query = "SELECT (SELECT operat  FROM def_oper "
				+ "WHERE _id=def_ru.oper)[operator],"
				+ "(SELECT  logo  FROM def_oper WHERE _id=def_ru.oper) [logo], "
				+ "(SELECT reg  FROM def_reg WHERE _id=def_ru.reg)[region], "
				+ " (SELECT utc  FROM def_reg WHERE _id=def_ru.reg)[utc]  "
				+ " FROM def_ru WHERE def = ?  and  CAST(? AS INTEGER)"

				+ " >=  start  and   CAST(? AS INTEGER) < ( def_ru.start + def_ru.count)";

		 {
			if (database == null)
				database = new DatabaseHelper(context).getReadableDatabase();
			if (!database.isOpen())
				database = new DatabaseHelper(context).getReadableDatabase();

			Cursor cursor = database.rawQuery(query, new String[] { code, subscriber, subscriber });
			cursor.moveToFirst();
			try {

				int

				clmn_index = cursor.getColumnIndex("operator");
				operator = cursor.getString(clmn_index);

				clmn_index = cursor.getColumnIndex("logo");
				logo = cursor.getInt(clmn_index);
				if(logo == 0) {
					logo = 1;
				}

				clmn_index = cursor.getColumnIndex("region");
				region = cursor.getString(clmn_index);

				clmn_index = cursor.getColumnIndex("utc");
				utc = cursor.getString(clmn_index);

				cursor.close();

				database.close();

				return 0;

			} catch (Exception e) {
				cursor.close();
				database.close();

				return -1;
			}
		}

	}

}// end of class
