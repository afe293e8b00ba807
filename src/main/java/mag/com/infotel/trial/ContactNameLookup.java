/*
 * Returns the display name of the first contact whose number matches, or "" when nothing matches,
 * the name is null or the query throws.
 */
package mag.com.infotel.trial;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

public class ContactNameLookup {
	Context context;

	public ContactNameLookup(Context context1) {
		this.context = context1;
	}

	public String lookupDisplayName(String phoneNumber) {
		// A leading 8 becomes +7 before everything but digits, commas and plus is stripped, e.g.
		// "8 (900) 123" → "+7 (900) 123" → "+7900123".
		phoneNumber = phoneNumber.replaceAll("^8", "+7");
		phoneNumber = phoneNumber.replaceAll("[^0-9,+]", "");
		
		Cursor cursor=null;
		String result = "";
		try {
			String[] projection = {PhoneLookup.DISPLAY_NAME};
			cursor=context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)), projection, null, null, null);
			if (cursor != null){
				if (cursor.moveToFirst()){

					result = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));                		
				}
				cursor.close();
			}
			if (result == null) result = "";
		} catch(Exception e) {
			if (cursor!=null) cursor.close();
			result = "";
		}

		return result;
	}
}
