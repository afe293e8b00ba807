/*
 * Feeds a RecyclerView with one row per CallItem and supplies the first letter of a row's name as
 * fast-scroller bubble text. onCreateViewHolder inflates the row layout and wires long-press and
 * click handlers that start or clear a contextual action bar. onBindViewHolder fills the row with
 * a contact photo or a colored letter avatar, a formatted number, region, operator, duration,
 * split date and time, and operator, flag and call-type icons looked up by resource name. Tapping
 * the photo opens ContactShow or the system new-contact screen, and tapping the button area opens
 * WinOutcallActivity with a tel: URI.
 */
package mag.com.infotel.trial.calls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;

import mag.com.infotel.trial.ContactPhotoLoader;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.WinOutcallActivity;
import mag.com.infotel.trial.showcontact.ContactShow;
import mag.com.infotel.trial.showcontact.RecyclerViewFastScroller.BubbleTextProvider;

public class CallAdapter extends RecyclerView.Adapter implements BubbleTextProvider {

    Context context;
    /**
     * This is the list bound to rows. updateCalls swaps in a copy, while originalItems keeps the
     * list given to the constructor.
     */
    private List<CallItem> callItems;
    private List<CallItem> originalItems;
    public static String currentSection=null;

    /**
     * actionMode is filled in by onPrepareActionMode. A null actionModeCallback means no
     * contextual bar was started from a row. lastInflatedView is only the row most recently
     * created in inflateViewHolder, and its background is the one reset when a menu item is
     * chosen.
     */
    ActionMode actionMode;
    ActionModeCallback actionModeCallback;
    View lastInflatedView;
    String currentContactId;

    /**
     * Fourteen opaque ARGB colors. colorFor picks one by hash, so the same key always gets the
     * same color.
     */
    private static List<Integer> avatarColors = Arrays.asList(
            0xffDB4437,
            0xffE91E63,
            0xff9C27B0,
            0xff673AB7,
            0xff3F51B5,
            0xff4285F4,
            0xff039BE5,
            0xff0097A7,
            0xff009688,
            0xff0F9D58,
            0xff689F38,
            0xffEF6C00, //Fresh orange
            0xFFFF5722, /* Deep Orange */
            0xff757575);


    public static int colorFor(Object key) {
        // The hash modulo the palette size picks the slot. For example, the one-letter string "A"
        // has hash 65, and 65 % 14 = 9 selects 0xff0F9D58.
        int index = Math.abs(key.hashCode()) % avatarColors.size();
        return avatarColors.get(index);
    }

    /**
     * count only feeds a sorted list of random labels that is not kept. The calls list is stored
     * as given, and a null list leaves callItems null until updateCalls.
     */
    public CallAdapter(Activity activity, List<CallItem> calls, int count) {
        List<String> myList = new ArrayList<String>();
        Random r = new Random();
        for (int i = 0; i < count; i++) {
            // r.nextInt(25) adds 0 to 24 to 65, so each label starts with a letter from A to Y.
            myList.add((char)(r.nextInt(25) + 65)+" "+Integer.toString(i) );
        }
        Collections.sort(myList);

        if(calls != null)
        {
            this.callItems= calls;
            originalItems=calls;
        }
        // Kept as the Activity because the long-press handler casts it back to start the action
        // mode.
        context = activity;
    }

    /**
     * Draws a filled circle of the given color on a transparent square bitmap and, for a non-empty
     * letter, centers that letter on it in white.
     */
    public static Bitmap createAvatar(Context context, int color, float density, String letter) {

        // The side length in pixels is densityDpi / 80 × density. With densityDpi 320 and the 80
        // that bindCallItem passes, that is 320 / 80 × 80 = 320 px.
        float sizePx = Resources.getSystem().getDisplayMetrics().densityDpi / 80.0F * density;
        final float radius = sizePx / 2;
        Bitmap image = Bitmap.createBitmap((int) sizePx,
                (int) sizePx,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        // Clears to fully transparent so the corners outside the circle show the row behind.
        canvas.drawARGB(0,0,0,0);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius, paint);
        if(letter!=null && letter.length()>0 )  {
            Paint text = new Paint();
            text.setColor(Color.WHITE);
            text.setAntiAlias(true);
            // Text size is tied to the radius, so the letter scales with the avatar.
            text.setTextSize(radius);
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Sans-serif.ttf");
            text.setTypeface(tf);
            Rect bounds = new Rect();
            text.getTextBounds(letter, 0, letter.length(), bounds);
            // Text bounds are measured from the baseline origin, so subtracting their center from
            // the circle's center puts the glyph's middle on the circle's middle.
            canvas.drawText(letter, radius-bounds.exactCenterX(), radius-bounds.exactCenterY(), text);
        }
        return image;
    }

    @Override
    public String getBubbleText(int position) {
        // Requires a non-empty name at that position; the bubble shows its first character.
        return String.valueOf(callItems.get(position).getName().charAt(0));

    }

    /**
     * Caches the row's child views once per inflated row, so binding does not search the layout
     * again.
     */
    public static class CallViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameText;
        public final TextView numberText;
        public final TextView regionText;
        public final TextView operatorText;
        public final TextView durationText;
        public final TextView timeText;
        public final TextView dateText;
        public final ImageView photoView;
        public final LinearLayout buttonLayout;
        public final ImageView operatorImage;
        public final ImageView mnpImage;
        public final ImageView callTypeImage;
        public final ImageView flagImage;

        public CallViewHolder(final View call_item) {
            super(call_item);
            nameText = (TextView) call_item.findViewById(R.id.txt_name_call);
            numberText = (TextView) call_item.findViewById(R.id.txt_numer_call);
            regionText = (TextView) call_item.findViewById(R.id.textViewRegion);
            operatorText = (TextView) call_item.findViewById(R.id.textViewOper);
            durationText = (TextView) call_item.findViewById(R.id.txtDuration);
            timeText = (TextView) call_item.findViewById(R.id.textVtime);
            dateText = (TextView) call_item.findViewById(R.id.textVDate);
            photoView = (ImageView) call_item.findViewById(R.id.callPhoto);
            buttonLayout = (LinearLayout) call_item.findViewById(R.id.callButton_layout);
            operatorImage = (ImageView) call_item.findViewById(R.id.image_oper);
            mnpImage = (ImageView) call_item.findViewById(R.id.imgMnp);
            callTypeImage = (ImageView) call_item.findViewById(R.id.img_call_type);
            flagImage = (ImageView) call_item.findViewById(R.id.img_flag);
        }
    }

    public void updateCalls(final List<CallItem> calls) {
        // A fresh list is filled, so later changes to the caller's list do not reach the adapter
        // until the next call. notifyDataSetChanged then rebinds every visible row.
        this.callItems = new ArrayList<CallItem>();
        this.callItems.addAll(calls);
        notifyDataSetChanged();
    }

    /**
     * Returns numbers shorter than 10 characters unchanged; longer ones have the digits after the
     * country code grouped as (XXX)XXX-XX-XX. The slicing assumes the number begins with "+" and
     * the country code once a leading 8 becomes +7. For example, "89161234567" with code "7"
     * becomes "+79161234567" with a start of 2 and a prefix of "+7". The loop then appends "(916)"
     * at i 3, "123" at 6, "-45" at 8 and "-67" at 10, giving "+7(916)123-45-67".
     */
    private String formatPhone(String number, String countryCode) {
        if (number.length() < 10) return number;
        String numberPhone=number;
        try {
            int startCodePosistion = countryCode.length() + 1;
            numberPhone = number.replaceAll("^8", "+7");
            int length = numberPhone.length();
            String paternedPhoneNumber = numberPhone.substring(0, startCodePosistion);
            for (int i = startCodePosistion + 1; i < length; i++) {

                if (i == startCodePosistion + 1)
                    paternedPhoneNumber += "(" + numberPhone.substring(startCodePosistion, startCodePosistion + 3) + ")";
                if (i == startCodePosistion + 4)
                    paternedPhoneNumber += numberPhone.substring(startCodePosistion + 3, startCodePosistion + 6);
                if (i == startCodePosistion + 6)
                    paternedPhoneNumber += "-" + numberPhone.substring(startCodePosistion + 6, startCodePosistion + 8);
                if (i == startCodePosistion + 8)
                    paternedPhoneNumber += "-" + numberPhone.substring(startCodePosistion + 8);
            }
            return paternedPhoneNumber;
        } catch (Exception ex) { }
        // If a substring runs past the end, the number is returned with the 8-to-+7 change but
        // without grouping.
        return numberPhone;
    }

    public CallViewHolder  inflateViewHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.call_adapter, parent, false);
        lastInflatedView = view;
        lastInflatedView.setOnLongClickListener(new View.OnLongClickListener() {
            // Called when the user long-clicks on someView
            @Override
            public boolean onLongClick(View view) {
                boolean result = false;
                // A long click starts the contextual bar and grays the row. A plain click clears
                // the callback and the gray again.
                if (actionModeCallback == null) {
                    // to start CAB if not started
                    actionModeCallback = new ActionModeCallback();
                    ((Activity) context).startActionMode(actionModeCallback);
                    // The listener returns true only when it started the action mode, so a long
                    // press while a bar is active is not consumed.
                    result = true;
                    view.setBackgroundColor(Color.GRAY);
                    Toast.makeText(context,  "select bl_item", Toast.LENGTH_SHORT).show();
                }
                return result;
            }
        });
        lastInflatedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // to close CAB
                actionModeCallback=null;
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        return new CallViewHolder(view);

    }

    public void bindCallItem(final CallViewHolder holder, int position) {
        final CallItem item = callItems.get(position);
        // A recycled row may carry another call's long-press mark.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        // A contact id of "0" marks a call with no linked contact. Such rows keep the default
        // person image, and tapping the photo opens the new-contact screen instead.
        currentContactId=item.getContactId();
        int idColor=-1;
        // Set before any lookup so a recycled row never keeps the previous call's photo.
        holder.photoView.setImageResource(R.mipmap.callperson);

        if (!currentContactId.equals("0")) {
            Bitmap bmap = null;
            try {
                // A non-numeric id or a loader failure is swallowed and leaves bmap null, which
                // falls through to the letter avatar.
                bmap = ContactPhotoLoader.loadContactPhoto(context.getContentResolver(), Integer.parseInt(currentContactId), context);
            } catch (Exception e) { }
            if (bmap != null)
                holder.photoView.setImageBitmap(bmap);
            else {
                try {
                    String name = item.getName();
                    String letter = String.valueOf(name.charAt(0));
                    // idColor is set only on the letter-avatar path. With a real photo or no
                    // contact it stays -1, and that value is sent as "bcolor".
                    idColor = colorFor(letter);
                    holder.photoView.setImageBitmap(createAvatar(context, colorFor(letter), 80, letter));
                } catch (Exception e) {

                }
            }

        }
        holder.nameText.setText(item.getName());
        String number = formatPhone(item.getNumber(), item.getCountryCode());
        holder.numberText.setText(number);
        holder.regionText.setText(item.getRegion());
        holder.operatorText.setText(item.getOperator());
        holder.durationText.setText(item.getDuration());
        Date date = item.getDate();
        String stringdate = "";
        // Formatting and then splitting on the single space yields the day-month-year part at
        // index 0 and the time at index 1.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
        try {
            stringdate = simpleDateFormat.format(date);
        } catch (Exception e) {

        }
        String[] dateSeries = stringdate.split(" ");
        holder.timeText.setText(dateSeries[1]);
        holder.dateText.setText(dateSeries[0]);
        String operatorCode = item.getOperatorCode();
        try {
            // getIdentifier returns 0 when no drawable has that name, so unknown codes fall back
            // to i1. An empty operator code already comes back as "1" from CallItem, which also
            // resolves to i1.
            int resID = context.getResources().getIdentifier("i" + operatorCode, "drawable", "mag.com.infotel.trial");
            holder.operatorImage.setImageResource(resID != 0 ? resID : R.drawable.i1);
        } catch (Resources.NotFoundException ex) { holder.operatorImage.setImageResource(R.drawable.i1); }

        // Visibility is set on both branches, so a recycled row does not carry the previous call's
        // badge.
        if (item.getMnp()) holder.mnpImage.setVisibility(View.VISIBLE);
        else holder.mnpImage.setVisibility(View.GONE);

        String countryCode = item.getCountryCode();
        try {
            // The flag drawable name is "m" plus the country code, for example "m7" for the
            // default code.
            int resID = context.getResources().getIdentifier("m" + countryCode, "drawable", "mag.com.infotel.trial");
            holder.flagImage.setImageResource(resID);
        } catch (Resources.NotFoundException ex) { };
        // 1, 2 and 3 are the call-log incoming, outgoing and missed types. Any other value shows
        // no image.
        switch (item.getCallType() ) {
            case CallLog.Calls.INCOMING_TYPE:
                try {
                    int resID = context.getResources().getIdentifier("sym_call_incoming", "drawable", "mag.com.infotel.trial");
                    holder.callTypeImage.setImageResource(resID); }
                catch (Resources.NotFoundException ex) { }
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                try {
                    int resID = context.getResources().getIdentifier("sym_call_outgoing", "drawable", "mag.com.infotel.trial");
                    holder.callTypeImage.setImageResource(resID); }
                catch (Resources.NotFoundException ex) { }
                break;
            case CallLog.Calls.MISSED_TYPE:
                try {
                    int resID = context.getResources().getIdentifier("sym_call_missed", "drawable", "mag.com.infotel.trial");
                    holder.callTypeImage.setImageResource(resID); }
                catch (Resources.NotFoundException ex) { }
                break;
            default:
                holder.callTypeImage.setImageDrawable(null);
        }
        final int color = idColor;
        holder.photoView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                String idcontact = item.getContactId();
                // Read again from the item at tap time. A linked contact opens ContactShow with
                // its id and avatar color.
                if (!idcontact.equals("0")) {
                    Intent intent = new Intent(context, ContactShow.class);
                    intent.putExtra("idcontact", idcontact);
                    intent.putExtra("bcolor", color);
                    context.startActivity(intent);
                } else {
                    // ACTION_INSERT on the contacts URI opens the system editor for a new contact
                    // with the call's number already filled in.
                    Intent insertIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                    insertIntent.putExtra(ContactsContract.Intents.Insert.PHONE, item.getNumber());
                    context.startActivity(insertIntent);
                }
            }
        });

        holder.buttonLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View view) {
                // The raw stored number, not the display form from formatPhone, goes into the tel:
                // URI handed to WinOutcallActivity.
                String phoneNumberUri = "tel:" + item.getNumber();
                Intent callIntent = new Intent(context, WinOutcallActivity.class);
                callIntent.setData(Uri.parse(phoneNumberUri));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // callItems must be set by then, either from a non-null constructor list or by
        // updateCalls.
        return callItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns CallViewHolder instances.
        bindCallItem((CallViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent,viewType);
    }

    class ActionModeCallback implements ActionMode.Callback {

        // Called when the action bar is created
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contextual_list_view, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Any menu item simply closes the bar. Clearing actionModeCallback lets the next long
            // press start a new one.
            mode.finish();
            actionModeCallback = null;
            lastInflatedView.setBackgroundColor(Color.TRANSPARENT);
            return true;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }
}
