/*
 * Collects the details of the contact matching a phone number into public string fields: the
 * display name split one word per line, postal address, email, nickname, note, company, job title,
 * and a label for the number's phone type. loadContact drives the process. A PhoneLookup query
 * gives the display name and contact _ID, and that _ID keys the email, nickname and phone-type
 * queries. Address, note and organization each run their own PhoneLookup for the lookup key and
 * then read Data rows of one MIME type. Every step except the email one catches its own
 * exceptions, leaving its field at the default when it fails.
 */
package mag.com.infotel.trial;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactReader {
    
    /**
     * These defaults are what callers see for any detail the contact lacks. loadContact appends to
     * name rather than assigning it, so name builds on whatever it already holds.
     */
    public String name = "";
    public String address = "";
    public String note = "";
    public String company = "";
    public String title = "";
    /**
     * Stays "mobile" unless a phone row of the contact matches the number and has a type that the
     * switch in loadContact handles.
     */
    public String phoneType = "mobile";
    public String nickname = "";
    public String email = "";
    public String displayName = "";
    
    /**
     * Resets the same fields as the initializers; email and displayName keep their initializer
     * values.
     */
    public ContactReader () {

        name = "";
        address = "";
        note = "";
        company = "";
        title = "";
        phoneType = "mobile";  
        nickname = "";
        
    }
    
    /**
     * Finds the first PhoneLookup match for thenum, takes its LOOKUP_KEY, then reads the first
     * Data row with that key and the Note MIME type. It returns "" when no contact or no non-empty
     * note is found, or when any query throws. Otherwise it returns the note with its first
     * HTCData block removed.
     */
    public static String getNote(Context ctx, String thenum) {            
        
		String [] projection = {ContactsContract.PhoneLookup.LOOKUP_KEY};
		Cursor cursor;
		String Result = "";
		String l_key = "";
		String note = "";
		try {
		    cursor = ctx.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(thenum)), projection, null, null, null);
			if (cursor.moveToFirst()) {

				l_key = cursor.getString(0);
				String [] projection2 = {ContactsContract.CommonDataKinds.Note.NOTE};
				String where = ContactsContract.Data.LOOKUP_KEY + " = ? AND mimetype = ?";
				String [] whereParameters = {l_key, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE};
				Cursor c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection2, where, whereParameters, null);
				note = "";
				if (c.moveToFirst()) {
					// An empty or null note leaves note as "", so the HTCData strip below is not run.
					if (c.getString(0) != null && c.getString(0).length() != 0){
						note = c.getString(0);
					}
				}
				c.close();
				// This reference comparison holds because note is still the "" literal assigned
				// above, unless a non-empty cursor string replaced it.
				if (note == "") {

				} else {
					Result = stripHtcData( note );
				}
			} else {
				Result = "";
			}
			cursor.close();
		} catch(Exception e) {
			Result = "";
        }
		return Result;
		
	}
	/**
	 * Removes only the first <HTCData …>…</HTCData> block. Without DOTALL the dot does not match
	 * line breaks, so a block spanning lines is left in place. For example, "call back<HTCData
	 * v=1>x</HTCData>" gives "call back".
	 */
	private static String stripHtcData( String s)
	{
		String text = s.replaceFirst( "<HTCData\\b[^>]*>(.*?)</HTCData>" , "");
		if (text.length() == 0 )
		{
			text = "";
		}
		return text;
	}
    
	/**
	 * Returns DATA1 (the nickname) of the first Data row with this contact id and the Nickname
	 * MIME type, or "" when there is no such row, the value is null or the query throws.
	 */
	public static String getNickname(Context ctx, String Id) {
        String result = "";
        try{
        	Cursor cursor = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, 
        			ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", 
        			new String[] { String.valueOf(Id), ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE }, null);
        	
    		if (cursor.getCount() > 0) { 
    			cursor.moveToFirst();
    			result = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.DATA1));
    			if (result == null) result = "";
    		}     
    		cursor.close();
        }catch(Exception e){
        	result = "";
        }
    	return result;
  	}

    /**
     * Loads contact data using the display_name (_id)
     *
     */
    public void loadContact(Context ctx, String thenum) {
        // Step 1 resolves the number to the first PhoneLookup match's display name and contact
        // _ID; s_id stays "" when no contact matches.
        String [] projection = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
        Cursor cursor;
        String [] s_contact;
        String s_id = "";
        
        try{
            // перевод контакта в имя, id
            cursor = ctx.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(thenum)), projection, null, null, null);
            if (cursor != null){
                if (cursor.moveToFirst()){
                    try {
                        // If reading the columns throws, both values fall back to "", so the
                        // no-contact return below is taken.
                        displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        s_id = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    } 
                    catch (Exception e1) {
                    	cursor.close();
                        displayName = "";
                        s_id = "";
                    }
                    
                }
                cursor.close();
            }
            // The cursor may yield nulls; turning them into "" lets the equals checks below run.
            // The no-contact return ends loadContact entirely, so for an unknown number every
            // later step is skipped and all fields keep their defaults.
            if (s_id == null) s_id = "";
            if (displayName == null) displayName = ""; 

            if (s_id.equals("")) return;             // no contact for this number
            else {                              
                // An empty name becomes two spaces, whose split yields no words, so name is left
                // unchanged.
                if (displayName.equals("")) displayName = "  ";
                // Each space-separated word goes on its own line, and the empty pieces left by
                // repeated spaces are skipped, e.g. "Anna  Maria Lee" gives "Anna\nMaria\nLee".
                s_contact = displayName.split(" ");
                int i = s_contact.length;
                // i counts down from the word count while p counts up, so p covers indexes 0 to
                // length-1.
                for(int p=0;i>0;p++,i--){
                
                    if (s_contact[p].equals("") || s_contact[p].equals(" ")) continue;
                    if (p == 0)
                        name += s_contact[p];
                    else 
                        name += "\n" + s_contact[p];
                }
            }
            
        } catch(Exception e) {
        }
        
        // Step 2 takes the address from DATA1 (the formatted address) of the first
        // StructuredPostal row for the contact's lookup key, with line breaks turned into spaces,
        // e.g. "1 Main St\nTown" gives "1 Main St Town". A failure leaves address as "", but the
        // later steps still run.
        try{
            String l_key = "";
        
            /*  Get address    */     
            
            String [] projection2 = {ContactsContract.PhoneLookup.LOOKUP_KEY};
            Cursor cursor2 = ctx.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(thenum)), projection2, null, null, null);
            if (cursor2.moveToFirst()) {

                l_key = cursor2.getString(0);         
                String where = ContactsContract.Data.LOOKUP_KEY + " = ? AND mimetype = ?";
                String [] whereParameters = {l_key, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                Cursor c = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);
                
                if (c.moveToFirst()) {
                    
                    try {
                        address = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA1));  
                        c.close();
                    } 
                    catch (Exception e1) {
                        address = "";   
                    }
                }             
                c.close();
                if (address == null) address = "";
                if (!address.equals("")) address = address.replaceAll("\n", " ");
            }
            cursor2.close();
            
        }catch (Exception e){}
        
        //get email
        Cursor cursor1 = ctx.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Email.DATA},ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] {String.valueOf(s_id)}, null);
        // Keeps the last email row's address for the contact _ID; with no rows, email stays "".
        // Exceptions from this step propagate to the caller and skip the steps after it.
        try {
            final int emailColumn = cursor1.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA);  
            while (cursor1.moveToNext()) {
                this.email = cursor1.getString(emailColumn);
            }
        }
        finally {
            cursor1.close();
        }
        
        // Nickname is keyed by contact _ID, while getNote repeats its own PhoneLookup by number.
        nickname = getNickname(ctx, s_id);
        note = getNote(ctx,thenum);
        
        //get company and title
        try {
            // Step 4 takes company from Organization DATA1 and title from DATA4 of the first
            // Organization row for the lookup key; null values become "".
            String l_key = "";
            
            /*  Get company and title    */     
            String [] projection2 = {ContactsContract.PhoneLookup.LOOKUP_KEY};
            Cursor cursor2 = ctx.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(thenum)), projection2, null, null, null);
            if (cursor2.moveToFirst()) {

                l_key = cursor2.getString(0);
                String where2 = ContactsContract.Data.LOOKUP_KEY + " = ? AND mimetype = ?";
                String [] whereParameters2 = {l_key, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
                Cursor c2 = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where2, whereParameters2, null);
                if(c2.moveToFirst()) {
                    company = c2.getString(c2.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA1));
                    if(company == null) company = "";
                    title = c2.getString(c2.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA4));
                    if(title == null) title = "";
                }
                c2.close();
            }
            cursor2.close();  
            
       } catch (Exception e){}
  
       
        /*  Get number type   */
        Cursor phones = null;
        // Step 5 scans every phone row of the contact (data/phones is the Phone content URI) and
        // compares each row's number with thenum after normalizing both. Here non-digits are
        // stripped before a leading 8 becomes +7, so "8 (900) 123" gives "+7900123" on both sides.
        try { 
                phones = ctx.getContentResolver().query(Uri.parse("content://com.android.contacts/data/phones"), null, "contact_id = ?", new String[] { 
                        s_id }, null);
                while (phones.moveToNext()) {
                    int type = 0;
                    String typeText = phones.getString(phones.getColumnIndex("data2"));
                    String rowNumber = phones.getString(phones.getColumnIndex("data1")).replaceAll("[^0-9,+]", "").replaceAll("^8", "+7");
                    // normalize the looked-up number the same way before comparing
                    thenum = thenum.replaceAll("[^0-9,+]", "").replaceAll("^8", "+7"); 
                    // When several rows match, the last one sets phoneType. A null or non-numeric
                    // data2 makes parseInt throw, which ends the scan through the catch and keeps
                    // phoneType as set so far.
                    if (rowNumber.equals(thenum)){
                         type = Integer.parseInt( typeText );
                         // Some labels come from string resources and others are literals. A
                         // TYPE_CUSTOM row uses its own data3 label, and any type not listed
                         // leaves phoneType unchanged.
                         switch (type){
                               case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                phoneType = "home";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                phoneType = "mobile";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                phoneType = "work";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                phoneType = "MAIN";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                                phoneType = "ASSISTANT";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                                phoneType = ctx.getString(R.string.ContactData5);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                                phoneType = "АВТО";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                                phoneType = "COMPANY\nMAIN";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                phoneType = ctx.getString(R.string.ContactData1);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                phoneType = ctx.getString(R.string.ContactData2);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                                phoneType = "ISDN";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                                phoneType = "MMS";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                phoneType = "OTHER\nFAX";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                                phoneType = "RADIO";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                                phoneType = "TELEX";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                                phoneType = "TTY\nTDD";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                phoneType = "WORK\nMOBILE";
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                                phoneType = "WORK\nPAGER";
                                break;                                
                            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                phoneType = phones.getString(phones.getColumnIndex("data3"));
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                                phoneType = ctx.getString(R.string.ContactData3);
                                break;                                
                            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
                                phoneType = ctx.getString(R.string.ContactData4);
                                break;
                        }
                    }
                }
                phones.close();

        } catch (Exception e) {
            if (phones != null) phones.close();
        }

        
    }

}
