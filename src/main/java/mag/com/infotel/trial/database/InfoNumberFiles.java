/*
 * Writes database tables as tab-separated text files on external storage and reads such files back
 * into the app's tables through PhoneNumberInfo. The constructor resolves the target directory and
 * creates it if missing. When access_param is 1, it also opens the named file for writing. Each
 * export or writeTextFile call wraps that stream in a LineWriter and closes it afterward, so an
 * instance writes only once. Imports ignore the constructor's stream: they point the static
 * directory at Downloads or the infonumber folder, read the file line by line, split each line on
 * tabs, and pass the fields to PhoneNumberInfo.
 */
package mag.com.infotel.trial.database;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import mag.com.infotel.trial.PhoneNumberInfo;

public class InfoNumberFiles {
	/**
	 * Static, so it is shared by every instance, and the constructor and each import overwrite it
	 * with the directory they last chose.
	 */
	private static String infoDirectory = "sdcard/infonumber/";
	/**
	 * Remains null unless the constructor was called with access_param 1, in which case LineWriter
	 * silently writes nothing.
	 */
	BufferedOutputStream outputStream = null;
	public LineWriter writer;
	public Context context;
	String name;
	/**
	 * fileName is resolved inside the external-storage infonumber directory, and access_param 1
	 * opens it for writing, replacing any earlier contents.
	 */
	public InfoNumberFiles(Context cont, String fname, String fileName, int access_param) {
		context = cont;
		name = fname;
		infoDirectory = Environment.getExternalStorageDirectory().getPath() + "/infonumber/";
		try	{
			if (!(new File(infoDirectory)).exists()) {							
				new File(infoDirectory).mkdirs();							
			}
			if (access_param == 1) {
				File file = new File(infoDirectory + fileName);
				// createNewFile returns false for an existing file, and the FileOutputStream below
				// then truncates it to zero length.
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file);
				outputStream = new BufferedOutputStream(fOut);
			}
		}
		catch (FileNotFoundException e) {}
		catch (IOException e) {}
	}
	
	/**
	 * Replaces each newline with the four characters '\n' so a value stays on one line. A string
	 * whose first newline is at index 0 is returned unchanged, and null (a NULL column) becomes "".
	 */
	private String replaceReturnSymbol(String str) {
		String text = str == null ? "" : str;
		while (text.indexOf("\n") > 0) text = text.replace("\n", "\'\\n\'");
		return text;		
	}
	
	/**
	 * Requires writer to be set first, which exportUserTable does. tableName is pasted into the
	 * SQL, so it must be a bare table name.
	 */
	private void dumpUserTable(String tableName) {
		UserDatabaseHelper databaseHelper = new UserDatabaseHelper(context);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		String sqlQuery = "select * from " + tableName;
		Cursor c = null;
		try {
			c = db.rawQuery(sqlQuery, new String[]{});
			int colCount = c.getColumnCount();
			String str;
			c.moveToFirst();	
			// Each column ends with a tab and each row with CRLF, e.g. (7, "x") gives
			// "7\tx\t\r\n". A NULL column is written as an empty field.
			while (c.getPosition() < c.getCount()) {
				str = "";
				for (int i = 0; i < colCount; i++) str += replaceReturnSymbol(c.getString(i)) + "\t";
				str += "\r\n";
				writer.write(str);
				c.moveToNext();		
			}
			c.close();
		}
		catch (Exception ex) {
			if (c != null) c.close();			
		}
	}
	
	/**
	 * Same dump format as dumpUserTable, but it reads from the database opened through
	 * DatabaseHelper instead of the user database.
	 */
	private void dumpOutgoingTable(String tableName) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		String sqlQuery = "select * from " + tableName;
		Cursor c = null;
		try {
			c = db.rawQuery(sqlQuery, new String[]{});
			int colCount = c.getColumnCount();
			String str;
			c.moveToFirst();	
			while (c.getPosition() < c.getCount()) {
				str = "";
				for (int i = 0; i < colCount; i++) str += replaceReturnSymbol(c.getString(i)) + "\t";
				str += "\r\n";
				writer.write(str);
				c.moveToNext();		
			}
			c.close();
		}
		catch (Exception ex) {
			if (c != null) c.close();			
		}
	}
	

	/**
	 * Closes the stream after one write, so a later export on the same instance writes to a closed
	 * stream.
	 */
	public void writeTextFile(String s) {		
		writer = new LineWriter(outputStream);
		try {
			writer.write(s);
			writer.close();			
		} catch (IOException e) {}		
	}
	
	@SuppressLint("NewApi")
	public void importCallInfo(String fileName, String tableName, boolean simple, boolean downloads) {
		String downloads_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		String other_path = Environment.getExternalStorageDirectory().getPath();
		if (downloads) infoDirectory = downloads_path + "/";
		else infoDirectory = other_path + "/infonumber/";
		try {
			PhoneNumberInfo number = new PhoneNumberInfo(context);
			BufferedReader input = new BufferedReader(new FileReader(infoDirectory + fileName));
			// Runs only once the file is open, so a missing file leaves the table as it is.
			number.clearTable(tableName);
			String line = input.readLine();
			int pos1, pos0;
			if (simple) {
				int k1;
				while(line != null) {
					String str[] = new String[11];
					for (int i = 0; i < 11; i++) str[i] = "";
					if (line != null) { 
						// A field is taken only when a tab follows it, which matches the trailing
						// tab of each dumped column. For example, "7\tx\t" yields str[0]="7" and
						// str[1]="x". A line starting with a tab stops at once and leaves every
						// field empty.
						pos1 = line.indexOf("\t", 0);
						pos0 = 0;
						k1 = 0;
						while (pos1 > 0) {
							str[k1] = line.substring(pos0, pos1);
							pos0 = pos1 + 1;
							pos1 = line.indexOf("\t", pos0);
							k1++;
						}
						number.insertBlockEntry(str[1], str[2], Integer.parseInt(str[3]), Integer.parseInt(str[4]), Integer.parseInt(str[5]));
					}
					try {
						line = input.readLine();
					} catch (Exception ex) {
						break;
					}
				}				
			}
			else {
				while(line != null) {
					String str[] = new String[11];
					for (int i = 0; i < 11; i++) str[i] = "";
					if (line != null) { 
						pos1 = line.indexOf("\t", 0);
						pos0 = 0;
						int k1 = 0;
						while (pos1 > 0) {
							str[k1] = line.substring(pos0, pos1);
							pos0 = pos1 + 1;
							pos1 = line.indexOf("\t", pos0);
							k1++;
						}						
						number.saveCallInfo(str[1], str[2], str[3], str[4], str[5], str[6], str[7], str[8], str[9]);
					}
					try {
						line = input.readLine();
					} catch (Exception ex) {
						break;
					}
				}				
			}
			input.close();
		} catch (IOException e) {
		}
	}
	
	@SuppressLint("NewApi")
	public void importNumbers(String fileName, String tableName, boolean downloads) {
		String downloads_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		String other_path = Environment.getExternalStorageDirectory().getPath();
		if (downloads) infoDirectory = downloads_path + "/";
		else infoDirectory = other_path + "/infonumber/";
		try {
			PhoneNumberInfo number = new PhoneNumberInfo(context);
			BufferedReader input = new BufferedReader(new FileReader(infoDirectory + fileName));
			String line = input.readLine();
			int pos1, pos0;
			while(line != null) {
				String str[] = new String[3];
				for (int i = 0; i < 3; i++) str[i] = "";
				if (line != null) { 
					pos1 = line.indexOf("\t", 0);
					pos0 = 0;
					int k1 = 0;
					while (pos1 > 0) {
						str[k1] = line.substring(pos0, pos1);
						pos0 = pos1 + 1;
						pos1 = line.indexOf("\t", pos0);
						k1++;
					}
					if(!str[0].equals(""))
						number.saveOperatorText(str[0], str[1], str[2]);
				}
				try {
					line = input.readLine();
				} catch (Exception ex) {
					break;
				}
			}
			input.close();
		} catch (IOException e) {}
	}
	
	@SuppressLint("NewApi")
	public void importNumberList(String fileName, String tableName, boolean downloads) {
		String downloads_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		String other_path = Environment.getExternalStorageDirectory().getPath();
		if (downloads) infoDirectory = downloads_path + "/";
		else infoDirectory = other_path + "/infonumber/";
		try {
			PhoneNumberInfo number = new PhoneNumberInfo(context);
			BufferedReader input = new BufferedReader(new FileReader(infoDirectory + fileName));
			String line = input.readLine();
			int pos1, pos0;
			while(line != null) {
				String str[] = new String[3];
				for (int i = 0; i < 3; i++) str[i] = "";
				if (line != null) { 
					pos1 = line.indexOf("\t", 0);
					pos0 = 0;
					int k1 = 0;
					while (pos1 > 0) {
						str[k1] = line.substring(pos0, pos1);
						pos0 = pos1 + 1;
						pos1 = line.indexOf("\t", pos0);
						k1++;
					}
					Log.v("tag", str[0] + " " + str[1] + " " + str[2]);
					if(!str[0].equals(""))
						number.saveOutgoingCall(str[0], str[1], str[2]);
				}
				try {
					line = input.readLine();
				} catch (Exception ex) {
					break;
				}
			}
			input.close();
		} catch (IOException e) {}
	}
	
	/**
	 * Writes to the file opened by the constructor, so the instance must have been created with
	 * access_param 1.
	 */
	public void exportUserTable(String tableName) {			
		writer = new LineWriter(outputStream);
		try {						
			dumpUserTable(tableName);				
			writer.close();						
		} catch (IOException e) {}
	}

	public void exportOutgoingTable(String tableName) {
		writer = new LineWriter(outputStream);
		try {
			dumpOutgoingTable(tableName);
			writer.close();
		} catch (IOException e) {}
	}

	/**
	 * Wraps the possibly null output stream. Closing the BufferedOutputStream also flushes its
	 * buffer to the file.
	 */
	class LineWriter {	
		private BufferedOutputStream stream;
		public LineWriter(BufferedOutputStream os) {
			stream = os;
		}	
		public void close() throws IOException {
			if (stream != null) stream.close();
		}	
		public void write(String s) throws IOException {
			// Encodes with the platform default charset. FileReader on import uses the same
			// default. Without a stream (the file could not be opened) nothing is written.
			if (stream != null) stream.write(s.getBytes());
		}
	}
}
