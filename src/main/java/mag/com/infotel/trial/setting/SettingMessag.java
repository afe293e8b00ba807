/*
 * Runs a settings screen that previews the caller-info popup as a floating system window while the
 * user changes its colours, fonts, sizes and visible fields. The static windowMode picks between
 * the number layout built by showNumberWindow and the contact layout built by showContactWindow.
 * Each builder calls loadPreferences, binds its controls and inflates a fresh overlayView, which
 * showOverlay then attaches through the WindowManager. Control handlers either write a field,
 * persist it with savePreferences and rebuild the overlay, or resize the overlay's text in place.
 * The static useDbPrefs switches every read and write between plain keys and keys prefixed with
 * db.
 */
package mag.com.infotel.trial.setting;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import mag.com.infotel.trial.ContactReader;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.preference.LogoSize;
import mag.com.infotel.trial.preference.SelectFont;

@SuppressLint("NewApi")
public class SettingMessag extends Activity implements OnClickListener,
		OnTouchListener {

	/**
	 * Chooses the key set. False uses keys such as colorWin, and true uses their db-prefixed twins
	 * such as dbcolorWin. It is also copied into LogoSize.dbMode and decides which range of
	 * SelectFont.fontIndex the font buttons write.
	 */
	public static boolean useDbPrefs;

	/**
	 * A value of 0 makes showOverlay build the number preview with showNumberWindow; any other
	 * value builds the contact preview with showContactWindow. onTouch branches on it but does the
	 * same thing in both arms.
	 */
	public static int windowMode = 1;
	/**
	 * When true, onResume shows the preview and onPause tears it down. onPause then clears it, and
	 * the font buttons clear it before leaving the screen, so later pauses and resumes leave the
	 * overlay alone.
	 */
	public static boolean restoreOverlay = true;

	/**
	 * Display size in pixels, filled by readScreenSize; loadPreferences copies these values into
	 * posX and posY.
	 */
	int screenWidth;
	int widthPixel;
	int screenHeight;
	/**
	 * Kept after showOverlay so that onTouch can call updateViewLayout with the same window
	 * parameters.
	 */
	WindowManager.LayoutParams layoutParams;

	boolean showPhoto;
	boolean showAddress;
	boolean showFirm;
	boolean showPosition;
	boolean showNote;
	boolean showNumber;
	boolean showContactNumber;
	boolean showOperatorInfo;

	boolean showFio;
	boolean showNik;

	boolean showFlag;
	boolean showTime;

	boolean showOperatorData;
	boolean showGraph;
	boolean showScreenOverlay;
	boolean showScrollCon;
	boolean showCountInCall;

	boolean use3d;

	/**
	 * Corner radius in pixels for the preview background, read from winRadius or dbwinRadius with
	 * a default of 5. This class only reads it and never writes it back.
	 */
	int cornerRadius;

	/**
	 * Base text size in pixels for the number preview. Its lines are drawn at multiples of it,
	 * such as 0.6, 0.9 and 1.2.
	 */
	int winFontSize;
	/**
	 * Base text size in pixels for the contact preview. The contact number uses 1.4 times it and
	 * the address 0.9 times it.
	 */
	int contactFontSize;
	/**
	 * Pixel size of the name and nickname lines. showContactWindow pulls values above 230 back to
	 * 80 and values below 10 up to 20.
	 */
	int fioFontSize;
	/**
	 * Colours are packed ARGB ints, as read from preferences and as returned by the colour picker.
	 */
	int winColor;
	int textColor;
	int borderColor;
	int fioColor;

	/**
	 * Side length in pixels of the square sample photo. onDown and onUp change it in steps of 10.
	 */
	int photoZoom;
	int contactColor;

	// colour edited by the picker: 1 window, 2 border, 3 text, 4 name, 5 contact
	int colorTarget = 0;

	/**
	 * Scale for the flag or graph image: the image's measured size is multiplied by this and
	 * rounded.
	 */
	float imageZoom = 1.0f;

	/**
	 * Background alpha from 0 to 255, passed to GradientDrawable.setAlpha; 255 leaves the fill
	 * opaque.
	 */
	int alphaLevel;

	/**
	 * Overlay position handed to layoutParams.x and y. Every loadPreferences call resets it to the
	 * last read screen width and height.
	 */
	int posX = 0;
	int posY = 0;

	/**
	 * Holds either LayoutParams.FILL_PARENT or WRAP_CONTENT. showOverlay sets it from the
	 * full-width option of the current mode.
	 */
	int windowWidth;

	/**
	 * Font names for the number, name and other text. The value Default selects the system
	 * typeface; any other name loads assets/fonts/<name>.ttf.
	 */
	String numberFontName;
	String nameFontName;
	String textFontName;

	LayoutInflater inflater;
	/**
	 * Replaced by every call to showNumberWindow or showContactWindow, and set to null by onPause
	 * and finishActivity.
	 */
	View overlayView;
	/**
	 * Set in showOverlay and cleared by onPause and finishActivity. Handlers test it for null
	 * before removing the view.
	 */
	WindowManager windowManager;
	SeekBar alphaSeek;

	SeekBar winFontSeek;
	SeekBar fioFontSeek;
	SeekBar contactFontSeek;

	/**
	 * Both layouts share these ids, so whichever window mode was built last is the one that bound
	 * them.
	 */
	TextView reportView;
	TextView dateView;
	TextView timeOfDayView;

	TextView countryView;
	TextView timeView;
	TextView areaView;
	TextView cityView;
	TextView numberView;
	TextView operatorView;
	CheckBox flagCheck;
	CheckBox scrollConCheck;
	CheckBox screenCheck;
	CheckBox graphCheck;

	CheckBox timeCheck;
	CheckBox numberCheck;
	CheckBox operatorDataCheck;
	CheckBox operatorCheck;

	LinearLayout graphTable;

	CheckBox photoCheck;
	CheckBox addressCheck;
	CheckBox firmCheck;
	CheckBox positionCheck;
	CheckBox noteCheck;
	CheckBox fioCheck;
	CheckBox nikCheck;

	TextView familyView;
	TextView nikView;
	TextView firmView;
	TextView positionView;
	TextView postView;
	TextView noteView;

	TextView numberContactView;
	TextView regionView;


	/**
	 * Builds the contact settings screen and its preview. Preferences are reloaded first so the
	 * sliders and boxes start from stored values. The preview is filled with sample text from
	 * string resources and fixed sample numbers, and the finished view is left in overlayView for
	 * showOverlay to attach.
	 */
	@SuppressLint("InflateParams")
	private void showContactWindow(String uri) {

		loadPreferences();

		setContentView(R.layout.setting_contact_win);

		((Button) findViewById(R.id.BtnContact)).setOnClickListener(this);
		((Button) findViewById(R.id.BtnFIO)).setOnClickListener(this);

		contactFontSeek = (SeekBar) findViewById(R.id.fontsizeContact);
		contactFontSeek.setProgress(contactFontSize);
		contactFontSeek.setOnTouchListener(this);

		fioFontSeek = (SeekBar) findViewById(R.id.fontsizeFIO);

		// Keeps the name size in a usable range before it sets the slider: above 230 falls back to
		// 80, and below 10 rises to 20.
		if (fioFontSize > 230)
			fioFontSize = 80;

		if (fioFontSize < 10)
			fioFontSize = 20;

		// The slider runs to three times the start size. At density 3 the default 28*3 = 84 gives
		// a range of 0 to 252, with the thumb at one third.
		fioFontSeek.setMax(fioFontSize * 3);

		fioFontSeek.setProgress(fioFontSize);
		fioFontSeek.setOnTouchListener(this);

		graphCheck = (CheckBox) findViewById(R.id.CheckGraf);
		graphCheck.setChecked(showGraph);
		graphCheck.setOnClickListener(this);

		operatorCheck = (CheckBox) findViewById(R.id.CheckBoxoperdata);
		operatorCheck.setChecked(showOperatorData);
		operatorCheck.setOnClickListener(this);

		scrollConCheck = (CheckBox) findViewById(R.id.ollScrcon);
		scrollConCheck.setChecked(showScrollCon);
		scrollConCheck.setOnClickListener(this);

		photoCheck = (CheckBox) findViewById(R.id.checkBoxFoto);
		photoCheck.setChecked(showPhoto);
		photoCheck.setOnClickListener(this);

		addressCheck = (CheckBox) findViewById(R.id.checkBoxAdres);
		addressCheck.setChecked(showAddress);
		addressCheck.setOnClickListener(this);

		firmCheck = (CheckBox) findViewById(R.id.checkBoxFirma);
		firmCheck.setChecked(showFirm);
		firmCheck.setOnClickListener(this);

		positionCheck = (CheckBox) findViewById(R.id.checkBoxDolchnost);
		positionCheck.setChecked(showPosition);
		positionCheck.setOnClickListener(this);

		noteCheck = (CheckBox) findViewById(R.id.checkBoxPrim);
		noteCheck.setChecked(showNote);
		noteCheck.setOnClickListener(this);

		 timeCheck = (CheckBox) findViewById(R.id.CheckTimeContact);
		 timeCheck.setChecked(showTime);
		 timeCheck.setOnClickListener(this);

		numberCheck = (CheckBox) findViewById(R.id.checkNumContact);
		numberCheck.setChecked(showContactNumber);
		numberCheck.setOnClickListener(this);

		fioCheck = (CheckBox) findViewById(R.id.CheckBoxFIO);
		fioCheck.setChecked(showFio);
		fioCheck.setOnClickListener(this);

		nikCheck = (CheckBox) findViewById(R.id.CheckBoxNIK);
		nikCheck.setChecked(showNik);
		nikCheck.setOnClickListener(this);

		// Inflated with no parent because the view goes into its own window rather than this
		// activity's layout.
		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		overlayView = inflater.inflate(R.layout.win_contact, null);

		// Tapping the preview removes it. This relies on windowManager, which showOverlay sets
		// only after this method returns.
		overlayView.findViewById(R.id.toast_layout_root).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						windowManager.removeView(overlayView);
					}
				});

		// Sample contact data built from fixed resource strings, so every optional line has text
		// to show.
		ContactReader contactData = new ContactReader();

		contactData.phoneType = "mobile";

		contactData.name = getString(R.string.winname);

		contactData.nickname = getString(R.string.winnike);

		contactData.company = getString(R.string.winfirma);

		contactData.title = getString(R.string.windolvh);

		contactData.address = getString(R.string.winadress);

		contactData.note = (getString(R.string.winnote));

		// Call-counter line with fixed sample values. The second colour adds 0x550000 to the text
		// colour, so black 0xff000000 becomes 0xff550000.
		if (showCountInCall) {
			reportView = ((TextView) overlayView.findViewById(R.id.textReportwin));
			reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 1.1f);

			reportView.setText("123");

			dateView = ((TextView) overlayView.findViewById(R.id.textVDate));
			dateView.setTextColor(textColor);
			dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 0.7f);

			dateView.setText("22:14:05");

			timeOfDayView = ((TextView) overlayView.findViewById(R.id.textVtime));
			timeOfDayView.setTextColor(textColor + 0x550000);
			timeOfDayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 0.8f);

			timeOfDayView.setText("1.03.2015");
		}

		// The stored default Sans-serif is not Default, so unless a font was chosen the typeface
		// is still loaded from assets/fonts.
		Typeface fontTypeface;
		if (nameFontName.equals("Default")) {
			fontTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		} else {
			fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/"
					+ nameFontName + ".ttf");
		}

		Typeface textTypeface;
		if (textFontName.equals("Default")) {
			textTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		} else {
			textTypeface = Typeface.createFromAsset(getAssets(), "fonts/"
					+ textFontName + ".ttf");
		}

		// The contact number is drawn at 1.4 times the contact size. For example, a base of 18*2 =
		// 36 px gives 50.4 px.
		if (showContactNumber) {

			numberContactView = ((TextView) overlayView.findViewById(R.id.txNumberContact));

			numberContactView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 1.4f);
			numberContactView.setTextColor(contactColor);
			numberContactView.setTypeface(textTypeface);

			numberContactView.setText("+7(903)000-00-00");
		}

		// The non-short-circuit & evaluates both sides. With this sample data the name is never
		// null, so showFio alone decides whether the line is shown.
		if (contactData.name != null & showFio) {

			familyView = ((TextView) overlayView.findViewById(R.id.textfamil));

			familyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fioFontSize);

			familyView.setTextColor(fioColor);
			familyView.setTypeface(fontTypeface);

			familyView.setText(contactData.name);
		}

		if (contactData.nickname != null & showNik) {

			nikView = ((TextView) overlayView.findViewById(R.id.textNIK));

			nikView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fioFontSize);

			nikView.setTextColor(fioColor);
			nikView.setTypeface(fontTypeface);

			nikView.setText(contactData.nickname);
		}

		// With operator data off, both the region line and the operator line are removed from the
		// layout. regionView is bound only in the else branch.
		if (!(showOperatorData)) {
			((TextView) overlayView.findViewById(R.id.textinforegion)).setVisibility(TextView.GONE);
			((TextView) overlayView.findViewById(R.id.textOperContact)).setVisibility(TextView.GONE);

		} else {

			regionView = ((TextView) overlayView.findViewById(R.id.textinforegion));

			regionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);
			regionView.setTextColor(contactColor);
			regionView.setTypeface(textTypeface);

			regionView.setText(R.string.win1);

			TextView operator = ((TextView) overlayView.findViewById(R.id.textOperContact));

			operator.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);
			operator.setTextColor(contactColor);
			operator.setTypeface(textTypeface);

			operator.setText(R.string.win2);
		}

		if (contactData.company != null & showFirm) {

			firmView = ((TextView) overlayView.findViewById(R.id.txtfirma));

			firmView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);

			firmView.setTypeface(textTypeface);

			firmView.setTextColor(contactColor);
			firmView.setText(contactData.company);
		}

		if (contactData.title != null & showPosition) {

			positionView = ((TextView) overlayView
					.findViewById(R.id.txtdolchnoost));

			positionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);

			positionView.setTypeface(textTypeface);

			positionView.setTextColor(contactColor);
			positionView.setText(contactData.title);
		}

		if (contactData.address != null & showAddress) {

			postView = ((TextView) overlayView.findViewById(R.id.txtpost));

			postView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 0.9f);

			postView.setTypeface(textTypeface);
			postView.setTextColor(contactColor);

			postView.setText(contactData.address);
		}

		if (contactData.note != null & showNote) {

			noteView = ((TextView) overlayView.findViewById(R.id.txtnote));

			noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);

			noteView.setTypeface(textTypeface);
			noteView.setTextColor(contactColor);

			noteView.setText(contactData.note);
		}


		if (showTime) {

			timeView = ((TextView) overlayView.findViewById(R.id.texttimecont));

			timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize *0.8f);

			timeView.setTypeface(textTypeface);
			timeView.setTextColor(contactColor);

			timeView.setText(R.string.winset5);
		}



		// Without the graph option the whole row is hidden. Otherwise the image is measured at its
		// natural size and scaled by imageZoom; for example, 48 by 32 px at zoom 1.5 becomes 72 by
		// 48.
		if (!(showGraph)) {
			graphTable = ((LinearLayout) overlayView
					.findViewById(R.id.tableRoGraf));
			graphTable.setVisibility(LinearLayout.GONE);

		} else {

			ImageView imageView = ((ImageView) overlayView
					.findViewById(R.id.imgoper));
			imageView.setImageResource(R.drawable.i22);

			imageView.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED);

			int imgWidth = Math.round(imageView.getMeasuredWidth() * imageZoom);
			int imgHeight = Math.round(imageView.getMeasuredHeight()
					* imageZoom);

			imageView.setLayoutParams(new LinearLayout.LayoutParams(imgWidth,
					imgHeight));
		}

		// Reads the checkbox rather than showPhoto; the two agree because the box was set from
		// showPhoto earlier in this method.
		if (this.photoCheck.isChecked()) {

			// Square target side: 120 px at density 1 with the loadPreferences default.
			int photoWidth = this.photoZoom;
			int photoHeight = this.photoZoom;

			ImageView photoView = ((ImageView) overlayView
					.findViewById(R.id.photocontact));

			// createScaledBitmap requires width and height above 0, so photoZoom must stay
			// positive; onDown lowers it by 10 per press down to 10. A failure here propagates
			// to showOverlay's catch and no preview appears.
			photoView.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory
					.decodeResource(getResources(), R.drawable.foto120),
					photoWidth, photoHeight, true));
		}

		// The cast requires the preview root's background to be a shape drawable; any other
		// drawable type throws ClassCastException here.
		GradientDrawable layoutBack = (GradientDrawable) overlayView
				.getBackground();

		// The 3D style is a three-stop gradient of window colour, white, window colour. setColors
		// exists only from API 16, so on older releases this branch keeps the shape's own fill.
		if (use3d) {
			int[] colors = new int[] { winColor, 0xffffffff, winColor };
			if (Build.VERSION.SDK_INT > 15) {
				layoutBack.setColors(colors);
			}

		} else {
			layoutBack.setColor(winColor);
		}

		// Radius, alpha and a 2 px border apply to both the flat and the 3D style.
		layoutBack.setCornerRadius(cornerRadius);
		layoutBack.setAlpha(alphaLevel);
		layoutBack.setStroke(2, borderColor);

		TextView phoneTypeImage = (TextView) overlayView
				.findViewById(R.id.imgPhonetype);

		// Looks up a drawable named after the phone type, here mobile. getIdentifier returns 0
		// when no such drawable exists, and the type is then shown as text instead.
		try {
			int resID = getResources().getIdentifier(contactData.phoneType,
					"drawable", "mag.com.infotel.trial");
			if (resID == 0) {
				phoneTypeImage.setText(contactData.phoneType);
			} else {
				phoneTypeImage.setBackgroundResource(resID);
			}
		} catch (Resources.NotFoundException ex) {
		}

	}

	/**
	 * onCreate calls this after loadPreferences, so posX and posY hold the screen size only from
	 * the next loadPreferences call, such as the one in onResume.
	 */
	public void readScreenSize() {

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;

	}

	/**
	 * Opens the colour dialog for one target. Preferences are reloaded first so the dialog starts
	 * from the stored colour. A target outside 1 to 5 starts the dialog at opaque blue, and the
	 * chosen colour then changes no field.
	 */
	public void openColorPicker(int target) {

		colorTarget = target;

		int targetColor = 0xff0000ff;
		loadPreferences();

		switch (colorTarget) {
		case 1:
			targetColor = winColor;
			break;
		case 2:
			targetColor = borderColor;
			break;
		case 3:
			targetColor = textColor;
			break;
		case 4:
			targetColor = fioColor;
			break;
		case 5:
			targetColor = contactColor;
			break;
		}

		ColorPickerDialog dialog = new ColorPickerDialog(this, targetColor,
				new ColorPickerDialog.OnColorPickListener() {

					@Override
					public void onColorSelected(ColorPickerDialog dialog,
							int color) {

						// colorTarget is read when the user picks, not when the dialog opened, so
						// it routes the result to whichever target was set last.
						switch (colorTarget) {
						case 1:
							winColor = color;
							break;
						case 2:
							borderColor = color;
							break;
						case 3:
							textColor = color;
							break;
						case 4:
							fioColor = color;
							break;
						case 5:
							contactColor = color;
							break;
						}

						// Saves first and then reloads so the in-memory fields match what is
						// stored. readScreenSize refreshes the size that the next load copies into
						// posX and posY.
						savePreferences();
						loadPreferences();
						readScreenSize();

					}

					@Override
					public void onCancel(ColorPickerDialog dialog) {
						// Cancel writes nothing. The reload resets the fields to their stored
						// values before the dialog is cancelled and dismissed.
						loadPreferences();
						readScreenSize();
						dialog.dialog.cancel();
						dialog.dialog.dismiss();

					}

				});

		dialog.show();

	}



	/**
	 * Builds the number settings screen and its preview from win_number, using sample text from
	 * resources and fixed sample strings, and leaves the preview in overlayView for showOverlay.
	 * The typeface is resolved once up front and shared by every text line.
	 */
	@SuppressLint("InflateParams")
	public void showNumberWindow(String uri) {

		loadPreferences();

		Typeface fontTypeface;
		if (numberFontName.equals("Default")) {
			fontTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		} else {
			fontTypeface = Typeface.createFromAsset(getAssets(), "fonts/"
					+ numberFontName + ".ttf");
		}

		setContentView(R.layout.seting_num_win);

		((Button) findViewById(R.id.BtnWin)).setOnClickListener(this);
		((Button) findViewById(R.id.BtnBorder)).setOnClickListener(this);
		((Button) findViewById(R.id.BtnText)).setOnClickListener(this);

		alphaSeek = (SeekBar) findViewById(R.id.levelAlfa);
		alphaSeek.setProgress(alphaLevel);
		alphaSeek.setOnTouchListener(this);

		winFontSeek = (SeekBar) findViewById(R.id.fontsizebasa);

		// Sizes under 8 px restart at 16. The slider runs to three times the start size, so the
		// default 22*2 = 44 gives a range of 0 to 132.
		if (winFontSize < 8)
			winFontSize = 16;

		winFontSeek.setMax(winFontSize * 3);
		winFontSeek.setProgress(winFontSize);
		winFontSeek.setOnTouchListener(this);

		flagCheck = (CheckBox) findViewById(R.id.checkFlag);
		flagCheck.setChecked(showFlag);
		flagCheck.setOnClickListener(this);

		screenCheck = (CheckBox) findViewById(R.id.ollScren);
		screenCheck.setChecked(showScreenOverlay);
		screenCheck.setOnClickListener(this);

		 timeCheck = (CheckBox) findViewById(R.id.checkTimeNum);
		 timeCheck.setChecked(showTime);
		 timeCheck.setOnClickListener(this);

		numberCheck = (CheckBox) findViewById(R.id.checkNumberon);
		numberCheck.setChecked(showNumber);
		numberCheck.setOnClickListener(this);

		operatorDataCheck = (CheckBox) findViewById(R.id.checkOperData);
		operatorDataCheck.setChecked(showOperatorInfo);
		operatorDataCheck.setOnClickListener(this);

		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		overlayView = inflater.inflate(R.layout.win_number, null);

		overlayView.findViewById(R.id.toast_layout_root).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						windowManager.removeView(overlayView);
					}
				});

		// Unlike the optional lines below, the country line is always bound and sized, so the font
		// handlers resize it without a guard.
		countryView = (TextView) overlayView.findViewById(R.id.acounrtytxt);
		countryView.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize * 0.6f);
		countryView.setTextColor(textColor);

		if (showTime) {

			timeView = (TextView) overlayView.findViewById(R.id.textTimeNumer);
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,winFontSize*0.7f);
			timeView.setTextColor(textColor);
			timeView.setTypeface(fontTypeface);

			timeView.setText(R.string.winseting);
		}

		// The number is drawn at 1.2 times the base, so a 44 px base gives 52.8 px.
		if (showNumber) {

			numberView = (TextView) overlayView.findViewById(R.id.txNumber);

			numberView.setVisibility(TextView.VISIBLE);
			numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize *1.2f);

			numberView.setTextColor(textColor);
			numberView.setTypeface(fontTypeface);

			numberView.setText(R.string.winsetting);

		}

		// The operator, city and area lines share 0.9 times the base size, and they are bound only
		// when this option is on.
		if (showOperatorInfo) {
			operatorView = (TextView) overlayView.findViewById(R.id.operview);

			operatorView
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize * 0.9f);
			operatorView.setTypeface(fontTypeface);
			operatorView.setTextColor(textColor);

			operatorView.setText("МТС");

			cityView = (TextView) overlayView.findViewById(R.id.acitytxt);

			cityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize * 0.9f);
			cityView.setTypeface(fontTypeface);
			cityView.setTextColor(textColor);

			areaView = (TextView) overlayView.findViewById(R.id.aregtxt);

			areaView.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize * 0.9f);
			areaView.setTypeface(fontTypeface);
			areaView.setTextColor(textColor);

			areaView.setText(R.string.winset2);
			cityView.setText(R.string.winset3);

		}

		// Same sample counter as in the contact preview, sized here at 0.9 and 0.5 of the base.
		if (showCountInCall) {

			reportView = ((TextView) overlayView.findViewById(R.id.textReportwin));
			reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize * 0.9f);
			reportView.setText("123");

			dateView = ((TextView) overlayView.findViewById(R.id.textVDate));
			dateView.setTextColor(textColor);
			dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize * 0.5f);
			dateView.setText("1.03.2015");

			timeOfDayView = ((TextView) overlayView.findViewById(R.id.textVtime));
			timeOfDayView.setTextColor(textColor + 0x550000);
			timeOfDayView.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize * 0.5f);
			timeOfDayView.setText("22:14:05");
		}

		countryView.setText("Россия");

		// Without the flag option its row is hidden. Otherwise the image is scaled by imageZoom,
		// just as the graph image is in the contact preview.
		if (!(showFlag)) {
			LinearLayout flagRow = (LinearLayout) overlayView
					.findViewById(R.id.tableRowGraf);
			flagRow.setVisibility(LinearLayout.GONE);
		} else {

			ImageView imageView = (ImageView) overlayView
					.findViewById(R.id.image);
			imageView.setImageResource(R.drawable.i22);

			imageView.measure(View.MeasureSpec.UNSPECIFIED,
					View.MeasureSpec.UNSPECIFIED);

			int imgWidth = Math.round(imageView.getMeasuredWidth() * imageZoom);

			int imgHeight = Math.round(imageView.getMeasuredHeight()
					* imageZoom);

			imageView.setLayoutParams(new LinearLayout.LayoutParams(imgWidth,
					imgHeight));
		}

		// Background styling mirrors showContactWindow: a gradient or flat fill, then radius,
		// alpha and a 2 px border.
		GradientDrawable layoutBack = (GradientDrawable) overlayView
				.getBackground();

		if (use3d) {
			int[] colors = new int[] { winColor, 0xffffffff, winColor };
			if (Build.VERSION.SDK_INT > 15) {
				layoutBack.setColors(colors);
			}

		} else {
			layoutBack.setColor(winColor);
		}

		layoutBack.setCornerRadius(cornerRadius);
		layoutBack.setAlpha(alphaLevel);
		layoutBack.setStroke(2, borderColor);

	}

	/**
	 * Writes every user-editable field under the key set chosen by useDbPrefs and commits before
	 * returning. Values the screen only reads, such as imageZoom, use3d, cornerRadius, widthPixel
	 * and the font names, are not written here.
	 */
	protected void savePreferences() {

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();

		if (!(useDbPrefs)) {
			editor.putInt("colorWin", winColor);
			editor.putInt("colorText", textColor);
			editor.putInt("colorBorder", borderColor);
			editor.putInt("colorFIO", fioColor);
			editor.putInt("colorContact", contactColor);

			editor.putInt("fontSizeWin", winFontSize);
			editor.putInt("alfaLevel", alphaLevel);
			editor.putInt("fontSizeCont", contactFontSize);
			editor.putInt("fontSizeFIO", fioFontSize);

			editor.putBoolean("chFoto", showPhoto);
			editor.putBoolean("chAdres", showAddress);
			// This key ends in a space, and loadPreferences reads the same spelling, so the two
			// must change together.
			editor.putBoolean("chFirma ", showFirm);

			editor.putBoolean("chDolchnost", showPosition);

			editor.putBoolean("chPrim", showNote);
			editor.putBoolean("chNumberon", showNumber);

			editor.putBoolean("chNumContact", showContactNumber);
			editor.putBoolean("chOperContact", showOperatorInfo);



			editor.putBoolean("bcheckFIO", showFio);
			editor.putBoolean("bcheckNIK", showNik);

			// The key is spelled bchackTime, matching the key loadPreferences reads.
			editor.putBoolean("bchackTime", showTime);
			editor.putBoolean("bcheckOperData", showOperatorData);
			editor.putBoolean("bcheckGraf", showGraph);
			editor.putBoolean("bcheckFlag", showFlag);
			editor.putBoolean("bcheckOllScreen", showScreenOverlay);
			editor.putBoolean("bcheckOllScrcon", showScrollCon);

			editor.putInt("zoomPhoto", photoZoom);

			// commit finishes before returning, so a loadPreferences call that follows sees these
			// values.
			editor.commit();

		} else {

			editor.putInt("dbzoomPhoto", photoZoom);
			editor.putInt("dbcolorWin", winColor);
			editor.putInt("dbcolorText", textColor);
			editor.putInt("dbcolorBorder", borderColor);
			editor.putInt("dbcolorFIO", fioColor);
			editor.putInt("dbcolorContact", contactColor);

			editor.putInt("dbfontSizeWin", winFontSize);
			editor.putInt("dbalfaLevel", alphaLevel);
			editor.putInt("dbfontSizeCont", contactFontSize);
			editor.putInt("dbfontSizeFIO", fioFontSize);

			editor.putBoolean("dbchFoto", showPhoto);
			editor.putBoolean("dbchAdres", showAddress);
			editor.putBoolean("dbchFirma ", showFirm);

			editor.putBoolean("dbchDolchnost", showPosition);

			editor.putBoolean("dbchPrim", showNote);
			editor.putBoolean("dbchNumberon", showNumber);

			editor.putBoolean("dbchNumContact", showContactNumber);
			editor.putBoolean("dbchOperContact", showOperatorInfo);



			editor.putBoolean("dbbcheckFIO", showFio);
			editor.putBoolean("dbbcheckNIK", showNik);

			editor.putBoolean("dbbchackTime", showTime);
			editor.putBoolean("dbbcheckOperData", showOperatorData);
			editor.putBoolean("dbbcheckGraf", showGraph);
			editor.putBoolean("dbbcheckFlag", showFlag);
			editor.putBoolean("dbbcheckOllScreen", showScreenOverlay);
			editor.putBoolean("dbbcheckOllScrcon", showScrollCon);

			editor.commit();

		}

	}

	/**
	 * Builds the preview for the current windowMode and adds it to the screen as a window of its
	 * own. The width follows the full-width option of that mode, and the height always wraps its
	 * content. Only showNumberWindow receives the uri; the contact preview gets a fixed sample
	 * number.
	 */
	public void showOverlay(String uri) {

		if (windowMode == 0) {
			if (showScreenOverlay) {
				windowWidth = LayoutParams.FILL_PARENT;
			} else {
				windowWidth = LayoutParams.WRAP_CONTENT;
			}

			showNumberWindow(uri);

		} else {

			if (showScrollCon) {
				windowWidth = LayoutParams.FILL_PARENT;
			} else {
				windowWidth = LayoutParams.WRAP_CONTENT;
			}
			showContactWindow("+7(903)555-01-23");
		}

		try {
			// Before Android O the window uses the system error type, with flags that wake the
			// screen, show it over the lock screen and keep it on. From O onward apps must use
			// TYPE_APPLICATION_OVERLAY, and only the not-touch-modal flag is kept, so touches
			// outside the preview still reach other windows.
			if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
				layoutParams = new WindowManager.LayoutParams(
						windowWidth,
						LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
						WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
						PixelFormat.TRANSLUCENT);

			} else {
				layoutParams = new WindowManager.LayoutParams(
						windowWidth,
						LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSPARENT);

			}

			layoutParams.x = posX;
			layoutParams.y = posY;
			// Removing an attached view before adding avoids adding the same view twice, which
			// WindowManager rejects.
			if (windowManager!=null && overlayView.getParent() != null) {

				windowManager.removeView(overlayView);

			}

			windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);

			// Both branches add the view the same way. Any failure, such as the system refusing
			// the overlay window, lands in the empty catch and no preview appears.
			if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {

				windowManager.addView(overlayView, layoutParams);

			}

			else {
				windowManager.addView(overlayView, layoutParams);
			}

		} catch (Exception e) {

		}

	}

	/**
	 * Fills every setting field from the key set chosen by useDbPrefs, using defaults scaled by
	 * density. The density is truncated to an int, so 2.625 becomes 2, giving a default number
	 * size of 22*2 = 44 px and a photo of 240 px.
	 */
	public void loadPreferences() {

		int dencity = (int) getResources().getDisplayMetrics().density;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		if (!(useDbPrefs)) {
			imageZoom = preferences.getFloat("zoomImage", 1.0f);

			photoZoom = preferences.getInt("zoomPhoto", 120 * dencity);

			// Every load resets the position to the last read screen size.
			posX = screenWidth;
			posY = screenHeight;

			winColor = preferences.getInt("colorWin", 0xee444444);
			textColor = preferences.getInt("colorText", 0xff000000);
			borderColor = preferences.getInt("colorBorder", 0xee777777);
			fioColor = preferences.getInt("colorFIO", 0xff000000);
			contactColor = preferences.getInt("colorContact", 0xff000000);

			alphaLevel = preferences.getInt("alfaLevel", 255);

			winFontSize = preferences.getInt("fontSizeWin", 22 * dencity);
			contactFontSize = preferences.getInt("fontSizeCont", 18 * dencity);
			fioFontSize = preferences.getInt("fontSizeFIO", 28 * dencity);

			showPhoto = preferences.getBoolean("chFoto", false);
			showAddress = preferences.getBoolean("chAdres", false);
			showFirm = preferences.getBoolean("chFirma ", false);
			showPosition = preferences.getBoolean("chDolchnost", false);

			showNote = preferences.getBoolean("chPrim", false);
			showNumber = preferences.getBoolean("chNumberon", true);

			showContactNumber = preferences.getBoolean("chNumContact", true);
			showOperatorInfo = preferences.getBoolean("chOperContact", true);


			widthPixel = preferences.getInt("widthPixel", 240);

			showFio = preferences.getBoolean("bcheckFIO", true);
			showNik = preferences.getBoolean("bcheckNIK", false);

			showTime = preferences.getBoolean("bchackTime", true);
			showOperatorData = preferences.getBoolean("bcheckOperData", true);
			showGraph = preferences.getBoolean("bcheckGraf", true);
			showFlag = preferences.getBoolean("bcheckFlag", true);
			use3d = preferences.getBoolean("win3d", true);
			showScreenOverlay = preferences.getBoolean("bcheckOllScreen", false);
			showScrollCon = preferences.getBoolean("bcheckOllScrcon", false);
			// countInCall has no db variant, so both branches read the same key.
			showCountInCall = preferences.getBoolean("countInCall", true);

			// Keys fontname0 to fontname2 serve the plain set and fontname3 to fontname5 the db
			// set, the same numbers onClick writes to SelectFont.fontIndex.
			numberFontName = preferences.getString("fontname0", "Sans-serif");
			nameFontName = preferences.getString("fontname1", "Sans-serif");
			textFontName = preferences.getString("fontname2", "Sans-serif");

			cornerRadius = preferences.getInt("winRadius", 5);

		} else {

			imageZoom = preferences.getFloat("dbzoomImage", 1.0f);

			photoZoom = preferences.getInt("dbzoomPhoto", 120 * dencity);

			posX = screenWidth;
			posY = screenHeight;

			cornerRadius = preferences.getInt("dbwinRadius", 5);

			winColor = preferences.getInt("dbcolorWin", 0xee444444);
			textColor = preferences.getInt("dbcolorText", 0xff000000);
			borderColor = preferences.getInt("dbcolorBorder", 0xee777777);
			fioColor = preferences.getInt("dbcolorFIO", 0xff000000);
			contactColor = preferences.getInt("dbcolorContact", 0xff000000);

			alphaLevel = preferences.getInt("dbalfaLevel", 255);

			winFontSize = preferences.getInt("dbfontSizeWin", 22 * dencity);
			contactFontSize = preferences
					.getInt("dbfontSizeCont", 18 * dencity);
			fioFontSize = preferences.getInt("dbfontSizeFIO", 28 * dencity);

			showPhoto = preferences.getBoolean("dbchFoto", false);
			showAddress = preferences.getBoolean("dbchAdres", false);
			showFirm = preferences.getBoolean("dbchFirma ", false);

			showPosition = preferences.getBoolean("dbchDolchnost", false);

			showNote = preferences.getBoolean("dbchPrim", false);
			showNumber = preferences.getBoolean("dbchNumberon", true);

			showContactNumber = preferences.getBoolean("dbchNumContact", true);
			showOperatorInfo = preferences.getBoolean("dbchOperContact", true);


			widthPixel = preferences.getInt("dbwidthPixel", 240);

			showFio = preferences.getBoolean("dbbcheckFIO", true);
			showNik = preferences.getBoolean("dbbcheckNIK", false);

			showTime = preferences.getBoolean("dbbchackTime", true);
			showOperatorData = preferences
					.getBoolean("dbbcheckOperData", true);
			showGraph = preferences.getBoolean("dbbcheckGraf", true);
			showFlag = preferences.getBoolean("dbbcheckFlag", true);
			use3d = preferences.getBoolean("dbwin3d", true);
			showScreenOverlay = preferences.getBoolean("dbbcheckOllScreen",
					false);
			showScrollCon = preferences.getBoolean("dbbcheckOllScrcon", false);
			showCountInCall = preferences.getBoolean("countInCall", true);

			numberFontName = preferences.getString("fontname3", "Sans-serif");
			nameFontName = preferences.getString("fontname4", "Sans-serif");
			textFontName = preferences.getString("fontname5", "Sans-serif");

		}

	}

	/**
	 * Saves settings and removes the preview when a child activity started by this screen is
	 * finished. It then drops both overlay references, so the preview stays gone until showOverlay
	 * runs again.
	 */
	@Override
	public void finishActivity(int requestCode) {

		savePreferences();
		if (windowManager!=null) {
			windowManager.removeView(overlayView);
		}
		windowManager = null;
		overlayView = null;
		super.finishActivity(requestCode);
	}

	/**
	 * Lowers the number text size by 1 px, moves the slider to match and resizes each line with
	 * the same ratios the slider handler uses; for example, 44 becomes 43 and the number line
	 * becomes 51.6 px. A null view ends the update in the catch, skipping the lines after it. The
	 * new size is not saved here, so a rebuild before the next save reloads the stored size.
	 */
	public void fontSizeminus(View v) {

		try {

			winFontSize = winFontSize - 1;

			// setProgress clamps to the slider range, so the thumb stops at the ends while the
			// field keeps moving.
			winFontSeek.setProgress(winFontSize);

			if (showCountInCall) {
				reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize * 0.8f);

				dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize * 0.5f);

				timeOfDayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize * 0.5f);
			}

			if (showNumber) {
				numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize * 1.2f);
			}

			if (timeView != null) {
				timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize*0.8f);
			}

			countryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					winFontSize * 0.6f);

			areaView
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize * 0.9f);

			cityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize * 0.9f);

			if (showOperatorInfo) {
				operatorView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize * 0.9f);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Works like fontSizeminus but on the contact base size. The optional lines are null-checked,
	 * while regionView is bound only when operator data is shown.
	 */
	public void fontSizeminusContact(View v) {

		try {

			contactFontSize = contactFontSize - 1;

			contactFontSeek.setProgress(contactFontSize);

			if (showCountInCall) {
				reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize * 1.0f);

				dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize * 0.5f);

				timeOfDayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize * 0.6f);
			}

			if (showContactNumber) {

				numberContactView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 1.4f);
			}

			if (firmView != null) {

				firmView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize);
			}
			if (positionView != null) {

				positionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize);
			}
			if (postView != null) {

				postView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize * 0.9f);
			}
			if (noteView != null) {

				noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize);
			}

			if (showTime){
				timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize*0.8f);
			}

			regionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);

		} catch (Exception e) {
		}
	}

	/**
	 * Lowers the name size by 1 px and resizes only the full-name line; the nickname keeps its
	 * size until the preview is rebuilt.
	 */
	public void fontSizeminusFio(View v) {

		try {

			fioFontSize = fioFontSize - 1;

			fioFontSeek.setProgress(fioFontSize);

			familyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fioFontSize);

		} catch (Exception e) {
		}
	}

	public void fontSizeplus(View v) {

		try {

			winFontSize = winFontSize + 1;

			winFontSeek.setProgress(winFontSize);

			if (showCountInCall) {
				reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize * 0.8f);

				dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize * 0.5f);

				timeOfDayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize * 0.5f);
			}

			if (showNumber) {
				numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize * 1.2f);
			}
			if (timeView != null) {
				timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize*0.8f);
			}


			countryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					winFontSize * 0.6f);

			areaView
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize * 0.9f);

			cityView.setTextSize(TypedValue.COMPLEX_UNIT_PX, winFontSize * 0.9f);

			if (showOperatorInfo) {
				operatorView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						winFontSize * 0.9f);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Mirror of fontSizeminusContact, one pixel up, with the same ratios and null checks.
	 */
	public void fontSizeplusContact(View v) {

		try {

			contactFontSize = contactFontSize + 1;

			contactFontSeek.setProgress(contactFontSize);

			if (showCountInCall) {
				reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize * 1.0f);

				dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize * 0.5f);

				timeOfDayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize * 0.6f);
			}

			if (showContactNumber) {

				numberContactView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 1.4f);
			}

			if (firmView != null) {

				firmView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize);
			}
			if (positionView != null) {

				positionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize);
			}
			if (postView != null) {

				postView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize * 0.9f);
			}
			if (noteView != null) {

				noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						contactFontSize);
			}

			if (showTime){
				timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize*0.8f);
			}

			regionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize);

		} catch (Exception e) {
		}
	}

	/**
	 * Raises the name size by 1 px and resizes only the full-name line.
	 */
	public void fontSizeplusFio(View v) {

		try {

			fioFontSize = fioFontSize + 1;

			fioFontSeek.setProgress(fioFontSize);

			familyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fioFontSize);

		} catch (Exception e) {
		}
	}

	/**
	 * Dispatches every button and checkbox of both settings layouts by view id. Checkbox handlers
	 * copy their box into a field, save, remove any attached preview and show it again. The colour
	 * buttons remove the preview and open the picker, and some also launch a font or logo screen.
	 * The whole body shares one catch, so a failure anywhere silently stops the remaining steps.
	 */
	@Override
	public void onClick(View v) {

		try {

			// Shows the preview only when it is not already attached, so repeated taps do not add
			// it twice.
			if (v.getId() == R.id.imgShowWin) {

				if (overlayView.getParent() == null) {
					showOverlay("1234567890");
				}

			}

			if (v.getId() == R.id.imgShowWinB) {

				if (overlayView.getParent() == null) {

					showOverlay("1234567890");
				}

			}

			if (v.getId() == R.id.BtnWin) {

				if (windowManager!=null && overlayView.getParent() != null) {

					windowManager.removeView(overlayView);

				}
				openColorPicker(1);
			}

			// This test and the next form an if/else chain, unlike the separate ifs around them;
			// only one id can match in any case.
			if (v.getId() == R.id.BtnBorder) {
				if (windowManager!=null && overlayView.getParent() != null) {

					windowManager.removeView(overlayView);

				}

				// A border pick opens the colour dialog and also starts LogoSize in a new task,
				// passing the key set through its static dbMode.
				openColorPicker(2);

				Intent sizeActivity = new Intent();

				LogoSize.dbMode = useDbPrefs;
				sizeActivity.setClass(this, LogoSize.class);
				sizeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(sizeActivity);

			} else if (v.getId() == R.id.BtnText) {

				if (windowManager!=null && overlayView.getParent() != null) {

					windowManager.removeView(overlayView);

				}
				// Clearing restoreOverlay makes onPause leave the overlay state alone while the
				// font screen is in front, and stops onResume from showing the preview on return.
				restoreOverlay = false;
				// Font index 0 to 2 addresses the plain number, name and text fonts; 3 to 5
				// address their db counterparts.
				if (!useDbPrefs) {
					SelectFont.fontIndex = 0;
				} else {
					SelectFont.fontIndex = 3;
				}

				openColorPicker(3);

				Intent selectFont = new Intent();

				selectFont.setClass(this, SelectFont.class);
				selectFont.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				this.startActivity(selectFont);

			}

				if (v.getId() == R.id.checkFlag) {

					showFlag = flagCheck.isChecked();
					// Saving comes before the rebuild because showOverlay reloads preferences,
					// which would otherwise restore the old value. The other checkbox handlers
					// follow the same order.
					savePreferences();

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}

					showOverlay("1234567890");

				}

				if (v.getId() == R.id.CheckGraf) {

					showGraph = graphCheck.isChecked();
					savePreferences();

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}

					showOverlay("1234567890");

				}

				if (v.getId() == R.id.ollScrcon) {

					showScrollCon = scrollConCheck.isChecked();
					savePreferences();

					if (windowManager != null
							&& overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}

					showOverlay("1234567890");

				}

				if (v.getId() == R.id.ollScren) {

					showScreenOverlay = screenCheck.isChecked();
					savePreferences();

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}

					showOverlay("1234567890");

				}

				if (v.getId() == R.id.CheckBoxoperdata) {

					showOperatorData = operatorCheck.isChecked();
					savePreferences();

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}

					showOverlay("1234567890");

				}

				if (v.getId() == R.id.BtnFIO) {

					if (windowManager!=null && overlayView.getParent() != null) {

						windowManager.removeView(overlayView);

					}
					restoreOverlay = false;

					if (!useDbPrefs) {
						SelectFont.fontIndex = 1;
					} else {
						SelectFont.fontIndex = 4;
					}

					// Unlike BtnText, this starts the font screen before the colour dialog and
					// without the new-task flag.
					Intent selectFont = new Intent();

					selectFont.setClass(this, SelectFont.class);
					this.startActivity(selectFont);

					openColorPicker(4);
				}

				if (v.getId() == R.id.BtnContact) {

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}
					restoreOverlay = false;

					if (!useDbPrefs) {
						SelectFont.fontIndex = 2;
					} else {
						SelectFont.fontIndex = 5;
					}

					Intent selectFont = new Intent();

					selectFont.setClass(this, SelectFont.class);
					this.startActivity(selectFont);

					openColorPicker(5);

				}

				if (v.getId() == R.id.checkNumberon) {

					showNumber = numberCheck.isChecked();
					savePreferences();

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}
					showOverlay("1234567890");

				}

				if (v.getId() == R.id.checkOperData) {

					showOperatorInfo = operatorDataCheck.isChecked();
					savePreferences();

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}

					showOverlay("1234567890");

				}

				if (v.getId() == R.id.checkNumContact) {

					// Reads numberCheck, which the contact layout binds to checkNumContact; in the
					// number layout the same field is bound to checkNumberon.
					showContactNumber = numberCheck.isChecked();
					savePreferences();

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}

					showOverlay("1234567890");

				}

				if (v.getId() == R.id.CheckBoxFIO) {

					showFio = fioCheck.isChecked();
					savePreferences();

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}

					showOverlay("1234567890");

				}

				if (v.getId() == R.id.CheckBoxNIK) {

					showNik = nikCheck.isChecked();
					savePreferences();

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}

					showOverlay("1234567890");

				}


				if (v.getId() == R.id.checkTimeNum) {

					showTime = timeCheck.isChecked();
					savePreferences();

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}
					showOverlay("1234567890");

				}

				// The non-short-circuit | runs every id comparison. Any of the six contact boxes
				// reloads all six fields at once, keeping each field in step with its box.
				if (v.getId() == R.id.checkBoxFoto | v.getId() == R.id.checkBoxAdres
						| v.getId() == R.id.checkBoxFirma | v.getId() == R.id.checkBoxDolchnost
						| v.getId() == R.id.checkBoxPrim | v.getId() == R.id.CheckTimeContact)

				{

					showPhoto = photoCheck.isChecked();
					showAddress = addressCheck.isChecked();
					showFirm = firmCheck.isChecked();
					showPosition = positionCheck.isChecked();
					showNote = noteCheck.isChecked();
					showTime = timeCheck.isChecked();
					savePreferences();

					if (windowManager!=null && overlayView.getParent() != null) {
						windowManager.removeView(overlayView);

					}
					showOverlay("1234567890");

				}

		} catch (Exception e) {

		}
	}

	/**
	 * Registers this screen as ColorPickerDialog.settingsScreen. Settings load before the screen
	 * size is read, so posX and posY stay 0 until the next load.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ColorPickerDialog.settingsScreen = this;

		loadPreferences();
		readScreenSize();

	}

	@Override
	protected void onDestroy() {

		// Persists settings on the way out, as onStop and finishActivity also do.
		savePreferences();
		// A preview that onPause left up goes with the screen.
		if (windowManager!=null && overlayView.getParent() != null) {
			windowManager.removeView(overlayView);
		}

		super.onDestroy();
	}

	/**
	 * Shrinks the preview photo by 10 px per press, down to 10 px, and redraws the overlay. The
	 * photo only shows when its box is ticked.
	 */
	public void onDown(View view) {
		// For example, 120 becomes 110, and 15 stops at 10.
		photoZoom = Math.max(10, photoZoom - 10);
		// Saved before the rebuild because showOverlay reloads preferences and would otherwise
		// bring back the old size.
		savePreferences();

		try {

			// Removal goes through a freshly fetched manager, so it works even after onPause
			// cleared the field; showOverlay then fetches its own.
			WindowManager windowManager = (WindowManager) this
					.getSystemService(WINDOW_SERVICE);
			if (overlayView.getParent() != null) {
				windowManager.removeView(overlayView);
			}
			showOverlay("1234567890");

		} catch (Exception e) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a key-down of HOME finishes the screen; every other key goes to the default
		// handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
				finish();
				return true;
			default:
				break;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = false;

		switch (item.getItemId())

		{
		// The action bar's up arrow, enabled in onStart, closes the screen.
		case android.R.id.home:

			finish();

			result = true;
			break;

		default:

			result = super.onOptionsItemSelected(item);

			break;

		}

		return result;

	}

	@Override
	protected void onPause() {
		super.onPause();
		try {

			// When the flag is set, the preview is removed through the stored manager, and again
			// through a freshly fetched one if it is still attached. Both references are then
			// dropped and the flag cleared, so onResume will not show the preview again.
			if (restoreOverlay) {
				if (windowManager!=null && overlayView.getParent() != null) {
					windowManager.removeView(overlayView);
				}
				WindowManager windowManager = (WindowManager) this
						.getSystemService(WINDOW_SERVICE);
				if (overlayView.getParent() != null) {
					windowManager.removeView(overlayView);
				}
				overlayView = null;
				this.windowManager = null;
				restoreOverlay = false;

			}

		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads settings every time the screen returns, picking up anything stored while it was
		// away.
		loadPreferences();

		if (restoreOverlay) {
			try {

				showOverlay("1234567890");

			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// getActionBar exists from API 11. The bar shows the title and an up arrow on a
		// colorPrimaryDark background.
		if (Build.VERSION.SDK_INT > 10) {

			ActionBar customActionBar = getActionBar();
			customActionBar.setDisplayShowHomeEnabled(false);
			customActionBar.setDisplayShowTitleEnabled(true);
			customActionBar.setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(
					new ColorDrawable(getResources().getColor(
							R.color.colorPrimaryDark)));

		}

	}

	@Override
	protected void onStop() {
		// Persists settings whenever the screen leaves view.
		savePreferences();
		super.onStop();
	}

	/**
	 * Live preview for the four sliders: on down and move it reads the slider, stores the value
	 * and applies it to the preview, and on up it saves. Returning false lets the SeekBar handle
	 * the same event, so its thumb still moves.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		if (view.getId() == R.id.levelAlfa) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {

					// The 0 to 255 slider range matches setAlpha, and setting the background again
					// pushes the change to the view.
					alphaLevel = alphaSeek.getProgress();
					GradientDrawable layoutBack = (GradientDrawable) overlayView
							.getBackground();
					layoutBack.setAlpha(alphaLevel);
					overlayView.setBackgroundDrawable(layoutBack);

				} catch (Exception e) {
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				try {

					alphaLevel = alphaSeek.getProgress();
					GradientDrawable layoutBack = (GradientDrawable) overlayView
							.getBackground();
					layoutBack.setAlpha(alphaLevel);
					overlayView.setBackgroundDrawable(layoutBack);

				} catch (Exception e) {
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				savePreferences();
			}

		}

		if (view.getId() == R.id.fontsizebasa) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {

					// Uses the same ratios as the font buttons: 0.8, 0.5, 1.2, 0.8, 0.6 and 0.9 of
					// the base.
					winFontSize = winFontSeek.getProgress();

					if (showCountInCall) {
						reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize * 0.8f);

						dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize * 0.5f);

						timeOfDayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize * 0.5f);
					}

					if (showNumber) {
						numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize * 1.2f);
					}

					if (timeView != null) {
						timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize*0.8f);
					}

					countryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							winFontSize * 0.6f);

					areaView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							winFontSize * 0.9f);

					cityView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							winFontSize * 0.9f);

					if (showOperatorInfo) {
						operatorView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize * 0.9f);
					}

				} catch (Exception e) {
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				try {

					winFontSize = winFontSeek.getProgress();

					if (showCountInCall) {
						reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize * 0.8f);

						dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize * 0.5f);

						timeOfDayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize * 0.5f);

					}

					if (showNumber) {
						numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize * 1.2f);
					}
					if (timeView != null) {
						timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize*0.8f);
					}


					countryView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							winFontSize * 0.6f);

					areaView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							winFontSize * 0.9f);

					cityView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							winFontSize * 0.9f);

					if (showOperatorInfo) {
						operatorView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								winFontSize * 0.9f);
					}

				} catch (Exception e) {
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				savePreferences();

			}

		}

		if (view.getId() == R.id.fontsizeContact) {

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				try {

					// Uses the contact ratios: 1.0, 0.5 and 0.6 for the counter, 1.4 for the
					// number, 0.9 for the address and 0.8 for the time.
					contactFontSize = contactFontSeek.getProgress();

					if (showCountInCall) {
						reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize * 1.0f);

						dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize * 0.5f);

						timeOfDayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize * 0.6f);
					}

					if (showContactNumber) {

						numberContactView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 1.4f);
					}

					if (firmView != null) {
						firmView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize);
					}

					if (positionView != null) {
						positionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize);
					}

					if (postView != null) {
						postView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize * 0.9f);
					}

					if (noteView != null) {
						noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize);
					}

					if (showTime){
						timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize*0.8f);
					}


					regionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							contactFontSize);

				} catch (Exception e) {
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

				try {

					contactFontSize = contactFontSeek.getProgress();

					if (showCountInCall) {
						reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize * 1.0f);
						dateView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize * 0.5f);

						timeOfDayView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize * 0.6f);
					}

					if (showContactNumber) {

						numberContactView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize * 1.4f);
					}

					if (firmView != null) {
						firmView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize);
					}

					if (positionView != null) {
						positionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize);
					}

					if (postView != null) {
						postView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize * 0.9f);
					}

					if (noteView != null) {
						noteView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								contactFontSize);
					}

					if (showTime){
						timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contactFontSize*0.8f);
					}


					regionView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
							contactFontSize);

				} catch (Exception e) {
				}

			} else if (event.getAction() == MotionEvent.ACTION_UP) {

				savePreferences();

			}

		}

		if (view.getId() == R.id.fontsizeFIO) {

			// With both name and nickname hidden, the event is passed straight back and the layout
			// update below is skipped.
			if (showFio | showNik) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					try {

						fioFontSize = fioFontSeek.getProgress();

						familyView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								fioFontSize);
						// Measuring refreshes the view's measured size at the new text size.
						familyView.measure(View.MeasureSpec.UNSPECIFIED,
								View.MeasureSpec.UNSPECIFIED);

					} catch (Exception e) {
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

					try {

						fioFontSize = fioFontSeek.getProgress();

						familyView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
								fioFontSize);

					} catch (Exception e) {
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					savePreferences();

				}

			} else {
				return false;
			}
		}

		// Re-applies the stored layoutParams so the window resizes to fit the new text. The call
		// throws while the preview is not attached, and the catch absorbs that.
		try {
			if (windowMode == 0) {

				windowManager.updateViewLayout(overlayView, layoutParams);

			} else {

				windowManager.updateViewLayout(overlayView, layoutParams);

			}
		} catch (Exception e) {

		}

		return false;

	}

	/**
	 * Enlarges the sample photo by 10 px per press with no upper bound, so 120 becomes 130. The
	 * size is saved before the rebuild so that showOverlay's reload keeps it.
	 */
	public void onUp(View view) {
		photoZoom = photoZoom + 10;
		savePreferences();

		try {

			// A local manager is used for the removal, as in onDown, so this still works after
			// onPause has cleared the field.
			WindowManager windowManager = (WindowManager) this
					.getSystemService(WINDOW_SERVICE);

			if (overlayView.getParent() != null) {
				windowManager.removeView(overlayView);
			}

			showOverlay("1234567890");

		} catch (Exception e) {
		}
	}

}
