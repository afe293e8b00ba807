/*
 * Displays one contact, whose id arrives as the string extra "idcontact", with one inflated row
 * per phone number. onCreate prepares the database and calls loadContact, which reads the
 * contact's phones, resolves each through PhoneNumberInfo into operator, region, country, ported
 * flag and call statistics, and stores the results in parallel arrays indexed by row. It then
 * fills in the nickname, organization details, email, address, note and photo, and adds the rows
 * with operator and flag icons. onStart applies the optional "bcolor" status-bar color and sets
 * the display name. Tapping a row's call button leaves this screen and starts WinOutcallActivity
 * with a tel: URI for that row's number.
 */
package mag.com.infotel.trial.showcontact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources.NotFoundException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import mag.com.infotel.trial.ContactPhotoLoader;
import mag.com.infotel.trial.ContactReader;
import mag.com.infotel.trial.PhoneNumberInfo;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.WinOutcallActivity;
import mag.com.infotel.trial.database.DatabaseHelper;
import mag.com.infotel.trial.database.DatabaseInitializer;
import mag.com.infotel.trial.mnp.SimInfo;

@SuppressLint("InflateParams")
public class ContactShow  extends Activity implements View.OnClickListener {

	/**
	 * Parsed from the "idcontact" extra in onCreate and used for every contact query and for the
	 * edit URI.
	 */
	int contactId=0;
	private final int marker=17;
	/**
	 * These are parallel arrays indexed by phone row, each holding ten entries, or one per number
	 * when loadContact finds more.
	 */
	String[] phoneNumbers=new String[10];
	/**
	 * True only when findOperator returned an entry for the number; it makes the imageViewbdpn
	 * icon visible on that row.
	 */
	boolean[] found= new boolean[10];
	String[] phoneTypes=new String[10];
	String[] operators=new String[10];
	String[] regions=new String[10];
	String[] countries=new String[10];
	/**
	 * The logo code from the lookup; loadContact looks up a drawable named "i" followed by this
	 * code.
	 */
	int[] operatorCodes=new int[10];
	/**
	 * The country code from the lookup; loadContact looks up a drawable named "m" followed by this
	 * code.
	 */
	String[] countryCodes=new String[10];
	int[] reportCounts=new int[10];
	String[] lastCallTimes=new String[10];
	String[] lastCallDates=new String[10];
	int barColor=Color.WHITE;
	
	/**
	 * Holds the results of the last resolveNumber call in its fields, so loadContact reads them
	 * right after each call, before the next row overwrites them.
	 */
	PhoneNumberInfo phoneDb;
	
	// Formats a number as +CC(XXX)XXX-XX-XX
	private String formatPhone(String phone) {
		// Numbers shorter than 10 characters are returned unchanged; if slicing throws, the number
		// comes back with only the leading 8 replaced.
		if(phone.length() >= 10) {
			try {
				// prefixLength counts the '+' plus the country code left in phoneDb by the last
				// resolveNumber call. With code "7", "+79161234567" becomes "+7(916)123-45-67".
				int countryCodeLength=phoneDb.countryCode.length(), prefixLength=countryCodeLength+1;
				phone = phone.replaceAll("^8", "+7");
				int length = phone.length();
				String formatted = phone.substring(0, prefixLength);
				// For "+79161234567" with prefixLength 2 and length 12, i = 3 adds "(916)", i = 6
				// adds "123", i = 8 adds "-45" and i = 10 adds "-67"; a shorter number ends after
				// the last offset it reaches.
				for(int i=prefixLength+1; i<length; ++i) {
					if(i == prefixLength + 1) {
						formatted += "(" + phone.substring(prefixLength, prefixLength+3) + ")";
					}
					if(i == prefixLength + 4) {
						formatted += phone.substring(prefixLength + 3, prefixLength + 6);
					}
					if (i == prefixLength+6) {
						formatted += "-" + phone.substring(prefixLength + 6, prefixLength + 8);
					}
					if (i==prefixLength+8) {
						formatted += "-" + phone.substring(prefixLength + 8);
					}
				}
				phone = formatted;
			} catch (Exception e) {
			}
		}
		return phone;
	}
	
	
	
	@SuppressLint("InlinedApi")
	private void loadContact(int contactId) {
		Cursor people = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{Contacts.DISPLAY_NAME}, "_id = ?", new String[]{String.valueOf(contactId)}, null);
		if(people.moveToFirst()) {
				int colIndex=people.getColumnIndex(Contacts.DISPLAY_NAME);
				people.getString(colIndex);
		}
		people.close();
		phoneDb=new PhoneNumberInfo(this);
		Cursor cursor =getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[] { this.contactId + "" }, null);
		// The arrays are rebuilt with at least ten slots and more when the contact has more
		// numbers; index later counts the rows actually read.
		int size=Math.max(cursor.getCount(), 10);
		phoneNumbers=new String[size]; found=new boolean[size]; phoneTypes=new String[size]; operators=new String[size];
		regions=new String[size]; countries=new String[size]; operatorCodes=new int[size]; countryCodes=new String[size];
		reportCounts=new int[size]; lastCallTimes=new String[size]; lastCallDates=new String[size];
		// For a contact with no numbers, isAfterLast is true at once, the loop is skipped and
		// index stays 0, so no rows are shown.
		cursor.moveToFirst();
		int index=0;
		while (!cursor.isAfterLast()) {
			phoneNumbers[index] = cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER));
			// Removes everything but digits, commas and '+', so "+7 (916) 123-45-67" becomes
			// "+79161234567".
			phoneNumbers[index]=phoneNumbers[index].replaceAll("[^0-9,+]", "");
			// Types not listed below leave phoneTypes null for that row; a custom type shows the
			// user's label.
			switch (cursor.getInt(cursor.getColumnIndexOrThrow(Phone.TYPE))) {
            case Phone.TYPE_ASSISTANT:
            	phoneTypes[index] ="ASSISTANT";
                break;
            case Phone.TYPE_CALLBACK:
            	phoneTypes[index] =getString(R.string.ContactShow8);
                break;
            case Phone.TYPE_CAR:
            	phoneTypes[index] =getString(R.string.ContactShow9);
                break;
            case Phone.TYPE_COMPANY_MAIN:
            	phoneTypes[index] ="COMPANY MAIN";
                break;
            case Phone.TYPE_FAX_HOME:
            	phoneTypes[index] =getString(R.string.ContactShow5);
                break;
            case Phone.TYPE_FAX_WORK:
            	phoneTypes[index] =getString(R.string.ContactShow4);
                break;
            case Phone.TYPE_HOME:
            	phoneTypes[index] =getString(R.string.ContactShow1);
                break;
            case Phone.TYPE_ISDN:
            	phoneTypes[index] ="ISDN";
                break;
            case Phone.TYPE_MAIN:
            	phoneTypes[index] ="MAIN";
                break;
            case Phone.TYPE_MMS:
            	phoneTypes[index] ="MMS";
                break;
            case Phone.TYPE_MOBILE:
            	phoneTypes[index] =getString(R.string.ContactShow2);
                break;
            case Phone.TYPE_OTHER:
            	phoneTypes[index] =getString(R.string.ContactShow7);
                break;
            case Phone.TYPE_OTHER_FAX:
            	phoneTypes[index] ="OTHER FAX";
                break;
            case Phone.TYPE_PAGER:
            	phoneTypes[index] =getString(R.string.ContactShow6);
                break;
            case Phone.TYPE_RADIO:
            	phoneTypes[index] ="RADIO";
                break;
            case Phone.TYPE_TELEX:
            	phoneTypes[index] ="TELEX";
                break;
            case Phone.TYPE_TTY_TDD:
            	phoneTypes[index] ="TTY TDD";
                break;
            case Phone.TYPE_WORK:
            	phoneTypes[index] =getString(R.string.ContactShow3);
                break;
            case Phone.TYPE_WORK_MOBILE:
            	phoneTypes[index] ="WORK MOBILE";
                break;
            case Phone.TYPE_WORK_PAGER:
            	phoneTypes[index] ="WORK PAGER";
                break;
            case Phone.TYPE_CUSTOM:
                int colLabel = cursor.getColumnIndex(Phone.LABEL);
                phoneTypes[index] =cursor.getString(colLabel);
                break;
        }
			found[index]=false;
			// When resolveNumber fails, the row keeps the raw number, null operator, region and
			// country, and a report count of 0.
			if(phoneDb.resolveNumber(phoneNumbers[index])) {
				// Turns a leading 8 into +7 and then removes every "+7", so "89161234567" becomes
				// "9161234567" for the findOperator lookup.
				String phoneWioPl=phoneNumbers[index].replaceAll("^8", "+7").replaceAll("\\+7", "");
				SimInfo portedEntry=phoneDb.findOperator(phoneWioPl);
				if (portedEntry!=null) {
					found[index]=true;
					operators[index]=portedEntry.operator;
					operatorCodes[index]=portedEntry.logo;
				}
				else {
					found[index]=false;
					operators[index]=phoneDb.operator;
					operatorCodes[index]=phoneDb.logo;
				}
				countryCodes[index]=phoneDb.countryCode;
				countries[index]=phoneDb.country;
				regions[index]=phoneDb.region+" "+phoneDb.city;
				// The formatted number is the key for the call-count and last-date lookups, and it
				// replaces the displayed number.
				String numerBD=formatPhone(phoneNumbers[index]);
				reportCounts[index]=phoneDb.getCallCount(numerBD);
				// textVDate shows the last-call date and textVtime shows callTime.
				lastCallDates[index]=phoneDb.getLastCallDate(numerBD);
				lastCallTimes[index]=phoneDb.callTime;
				phoneNumbers[index]=numerBD;
			}
			cursor.moveToNext();
			index++;
		}
		cursor.close();
		
		// Get nickname
		String nickname = "";
        try {
            Uri nickUri = ContactsContract.Data.CONTENT_URI;
            Cursor nickurCursor = getContentResolver().query(
                    nickUri,
                    null,
                    ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                    new String[]{String.valueOf(contactId), ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE},
                    null);

            // Only the first nickname row is read; a null name becomes "" so the check below hides
            // the section, and any exception also leaves it empty.
            Integer index1 = null;
            if ((nickurCursor != null) && (nickurCursor.getCount() > 0)) {
                nickurCursor.moveToFirst();
                index1 = nickurCursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME);
                nickname = nickurCursor.getString(index1);
                if (nickname == null) {nickname = "";}
            }
            if (nickurCursor != null) nickurCursor.close();
        } catch (Exception ex) {}
        if (!nickname.equals("")) {
        	LinearLayout lNick=(LinearLayout)findViewById(R.id.LinearLayoutNick);
        	lNick.setVisibility(View.VISIBLE);
        	TextView tNick=(TextView)findViewById(R.id.TextViewNick);
        	tNick.setText(nickname);
        }
		// Organization details are loaded for the first number, formatted if it resolved; any
		// exception keeps these sections as the layout defines them.
		if (phoneNumbers[0]!=null) {
			try {
				ContactReader contactRd=new ContactReader();
				contactRd.loadContact(this, phoneNumbers[0]);
				TextView dolgn=(TextView)findViewById(R.id.textViewDolgn);
				dolgn.setText(contactRd.title);
				TextView orgName=(TextView)findViewById(R.id.textViewOrgname);
				orgName.setText(contactRd.company);
				
				// Each section stays hidden unless its text is non-empty.
				if (contactRd.email.equals("")==false) {
					LinearLayout lMail=(LinearLayout)findViewById(R.id.addEmail_layout);
					lMail.setVisibility(View.VISIBLE);
					TextView tvMail=(TextView)findViewById(R.id.textViewEmail);
					tvMail.setText(contactRd.email);
				}
				if (contactRd.address.equals("")==false) {
					LinearLayout lAdres=(LinearLayout)findViewById(R.id.LinearLayoutAdres);
					lAdres.setVisibility(View.VISIBLE);
					TextView tvAdres=(TextView)findViewById(R.id.textVAdress);
					tvAdres.setText(contactRd.address);
				}
				if (contactRd.note.equals("")==false) {
					LinearLayout lNote=(LinearLayout)findViewById(R.id.LinearLayoutNote);
					lNote.setVisibility(View.VISIBLE);
					TextView tvNote=(TextView)findViewById(R.id.textVNote);
					tvNote.setText(contactRd.note);
				}
				
			} catch (Exception e) {	}
		}
		
		ImageView foto=(ImageView)findViewById(R.id.imagefoto);
		// loadContactPhoto is tried only when loadDisplayPhoto finds nothing; with a photo, the
		// photo box height is set to getPopupSize.
		Bitmap bitmap = ContactPhotoLoader.loadDisplayPhoto(getContentResolver(), this.contactId);
		if (bitmap == null) {
			bitmap = ContactPhotoLoader.loadContactPhoto(getContentResolver(), this.contactId, this);
		}
		if (bitmap != null) {
				LinearLayout lFoto=(LinearLayout)findViewById(R.id.linfoto);
				lFoto.getLayoutParams().height=getPopupSize();
				lFoto.requestLayout();
				foto.setImageBitmap(bitmap);
		}
		
		ViewGroup llayout = (ViewGroup)findViewById(R.id.addContact_layout);
		RelativeLayout.LayoutParams paramsRelative=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		paramsRelative.setMargins(1,1,1,1);
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Sized by index, so only rows read from the cursor are inflated, not the spare array
		// slots.
		View[] blockPhones=new View[index];
		for (int i2 = 0; i2 < index; i2++) {
			blockPhones[i2] = inflate.inflate(R.layout.contact_phone, null);
			TextView tv=(TextView)blockPhones[i2].findViewById(R.id.numer_contact);
			tv.setText(phoneNumbers[i2]);
			tv=(TextView)blockPhones[i2].findViewById(R.id.type_contact);
			tv.setText(phoneTypes[i2]);
			tv=(TextView)blockPhones[i2].findViewById(R.id.textViewOper);
			tv.setText(operators[i2]);
			tv=(TextView)blockPhones[i2].findViewById(R.id.textViewRegion);
			tv.setText(regions[i2]);
			tv=(TextView)blockPhones[i2].findViewById(R.id.acounrtytxt);
			tv.setText(countries[i2]);
			tv=(TextView)blockPhones[i2].findViewById(R.id.textReportwin);
			tv.setText(String.valueOf(reportCounts[i2]));
			tv=(TextView)blockPhones[i2].findViewById(R.id.textVDate);
			tv.setText(lastCallDates[i2]);
			tv=(TextView)blockPhones[i2].findViewById(R.id.textVtime);
			tv.setText(lastCallTimes[i2]);
			if (found[i2]) {
				ImageView bdpnIcon=(ImageView)blockPhones[i2].findViewById(R.id.imageViewbdpn);
				bdpnIcon.setVisibility(View.VISIBLE);
			}
			
						LinearLayout callButton=(LinearLayout)blockPhones[i2].findViewById(R.id.contactButton_layout);
						// The tag holds the row index, which onClick parses back to pick the
						// number.
						callButton.setTag(i2);
						callButton.setOnClickListener(this);
		
			int avaResurs = 0;
			try {
				// getIdentifier returns 0 when no drawable has that name, so an unknown logo code
				// gives an empty icon instead of an exception.
				avaResurs = getResources().getIdentifier("i" + String.valueOf(operatorCodes[i2]),"drawable", "mag.com.infotel.trial");
			} catch (NotFoundException e) {
			}
			ImageView iconView = (ImageView)blockPhones[i2].findViewById(R.id.image_oper);
			try {
				iconView.setImageResource(avaResurs);
			} catch (NotFoundException e) {}
			avaResurs = 7;
			try {
				// An unresolved row has a null country code, so the name looked up is "mnull".
				avaResurs = getResources().getIdentifier("m" + countryCodes[i2],"drawable", "mag.com.infotel.trial");
			} catch (NotFoundException e) {
			}
			iconView = (ImageView)blockPhones[i2].findViewById(R.id.img_flag);
			try {
				iconView.setImageResource(avaResurs);
			} catch (NotFoundException e) {}
			// Rows are appended in cursor order, which is also the index order the call buttons
			// use.
			llayout.addView(blockPhones[i2], paramsRelative);
		}
		
	}

	/**
	 * If no contact row matches, the TextView is set to null and shows nothing.
	 */
	private void setDisplayName(Context context, TextView tv, long personId) {
		String contactName=null;
		Cursor people = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{Contacts.DISPLAY_NAME}, "_id = ?", new String[]{String.valueOf(personId)}, null);
		if(people.moveToFirst()) {
				int colIndex=people.getColumnIndex(Contacts.DISPLAY_NAME);
				contactName= people.getString(colIndex);
		}
		people.close();
		tv.setText(contactName);
	}

    /**
     * Returns the smaller screen dimension minus 50 pixels; a 1080 by 1920 screen gives 1030.
     */
    public int getPopupSize() {
	    DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int size = metrics.widthPixels - 50;
	    int height = metrics.heightPixels - 50;
	    if (size >= height) size = height;
	    return size;
	}	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	@Override
	public void onClick(View v) {
		// super.onBackPressed finishes this screen before the call activity is started, so
		// returning from the call does not come back here.
		super.onBackPressed();
		int position = Integer.parseInt(v.getTag().toString());
		try {
			// The number may be in the formatted +CC(XXX)XXX-XX-XX form when it resolved.
			String uri = "tel:" + phoneNumbers[position];
			Intent myIntent = new Intent(this, WinOutcallActivity.class);
			myIntent.setData(Uri.parse(uri));
			startActivity(myIntent);
		} catch (Exception e) {
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT<11) {
			Toast.makeText(this, "minimum API>11", Toast.LENGTH_LONG).show();
			finish();
		}
		setContentView(R.layout.contact_layout);
		Intent intent=getIntent();
		String idExtra=intent.getStringExtra("idcontact");
		barColor=intent.getIntExtra("bcolor", Color.WHITE);
		// Throws NumberFormatException if "idcontact" is missing or not numeric.
		contactId=Integer.parseInt(idExtra);
		// The database is prepared before loadContact, which creates PhoneNumberInfo and runs its
		// lookups.
		DatabaseInitializer.prepareDatabase(getApplicationContext(), DatabaseHelper.DATABASE_NAME);
		loadContact(contactId);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	public void onEditContact(View v) {
		Intent editIntent = new Intent(Intent.ACTION_EDIT);
		Uri contactUri = Uri.parse(Contacts.CONTENT_URI + "/" + String.valueOf(contactId));
		editIntent.setData(contactUri);
		// Asks the contacts editor to close after saving, so the user returns to this screen.
		editIntent.putExtra("finishActivityOnSaveCompleted", true);
		startActivity(editIntent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		// White is the default when no "bcolor" extra is passed and means no tint; the status bar
		// is only recolored on API 21 and above.
		if (barColor!=Color.WHITE) {
			if (android.os.Build.VERSION.SDK_INT>20) {
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(barColor);
			}
			ImageView fotov=(ImageView)findViewById(R.id.imagefoto);
			fotov.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout linl=(LinearLayout)findViewById(R.id.linfoto);
			linl.setBackgroundColor(barColor);
		}
		TextView fio = (TextView) findViewById(R.id.textFIO);
		// The name is reloaded on every start, so a name change made in the editor shows on
		// return, while the phone rows are built only once in onCreate.
		setDisplayName(this, fio, contactId);
	}
	public void oncloseContact(View v) {
		finish();
	}
	
}
