/*
 * Binds a list of ContactItem rows into a RecyclerView and supplies the first letter of each name
 * to RecyclerViewFastScroller's bubble. Each bound row shows the contact's photo or, when there is
 * none, a coloured circle with the name's initial. It also shows the number and a strip of
 * drawable icons named in the item's icon string. Tapping the call area opens ContactShow with the
 * contact id and the avatar colour. A long press starts one contextual action mode at a time, and
 * a plain tap clears that state.
 */
package mag.com.infotel.trial.showcontact;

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
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import mag.com.infotel.trial.ContactPhotoLoader;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.ui.Frg_contact;

public class ContactAdapter extends RecyclerView.Adapter
        implements RecyclerViewFastScroller.BubbleTextProvider
{
    /**
     * contacts is the list shown and counted; setContacts replaces it with a copy, while
     * sourceContacts keeps the list passed to the constructor.
     */
    private List<ContactItem> sourceContacts;
    private List<ContactItem> contacts;

    /**
     * Palette indexed by pickColor; it holds the same fourteen values as
     * RecyclerViewFastScroller.colors, so a given letter gets the same colour in the avatar and in
     * the scroll bubble.
     */
    private static List<Integer> avatarColors = Arrays.asList(
            0xffdb4437, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5,
            0xff4285f4, 0xff039be5, 0xff0097a7, 0xff009688, 0xff0f9d58,
            0xff689f38, 0xffef6c00, 0xffff5722, 0xff757575
    );
    /**
     * Overwritten on every bind, so it holds the id of whichever row was bound last, not the one
     * on screen or selected.
     */
    String lastContactId;

    Context context;

    ActionModeCallback actionCallback;
    ActionMode actionMode;

    View selectedView;

    public static String selectedContactId = null;

    /**
     * When contacts is null, both lists stay null, and getItemCount cannot run until setContacts
     * supplies a list.
     */
    public ContactAdapter(Activity activity, List<ContactItem> contacts,int size) {
        List<String> list = new ArrayList<>();
        Random random = new Random();
        for(int i = 0; i < size; i++) {
            list.add((char) (random.nextInt(25) + 65) + " " + Integer.toString(i));
        }
        Collections.sort(list);
        if(contacts != null) {
            this.contacts = contacts;
            this.sourceContacts = contacts;
        }
        this.context = activity;
    }

    public static int pickColor(Object o) {
        // For example, "A".hashCode() is 65, and 65 % 14 = 9, so the letter A picks index 9,
        // 0xff0f9d58.
        int index = Math.abs(o.hashCode()) % avatarColors.size();
        return avatarColors.get(index);
    }

    public static Bitmap createAvatarBitmap(Context context, int backgroundColor, float dp, String text) {
        // The size scales with screen density; at densityDpi 160 and dp 80, pxs = 160 / 80 * 80 =
        // 160, giving a 160×160 bitmap with radius 80.
        float pxs = Resources.getSystem().getDisplayMetrics().densityDpi / 80f * dp;
        float radius = pxs / 2f;
        Bitmap output = Bitmap.createBitmap((int) pxs, (int) pxs, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();

        // Clearing to fully transparent keeps the corners outside the circle see-through.
        canvas.drawARGB(0, 0, 0, 0);

        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        canvas.drawCircle(radius, radius, radius, paint);

        if (text != null && text.length() > 0) {
            final Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(radius);
            textPaint.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Sans-serif.ttf"));

            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);

            // Text bounds are measured from the baseline origin, so subtracting their centre from
            // the radius puts the glyph's centre on the circle's centre; the text size equals the
            // radius.
            float left = radius - bounds.exactCenterX();
            float top = radius - bounds.exactCenterY();

            canvas.drawText(text, left, top, textPaint);
        }

        return output;
    }

    @Override
    public String getBubbleText(int position) {
        // Requires a non-empty name, since charAt(0) throws on an empty string.
        return String.valueOf(contacts.get(position).getName().charAt(0));
    }


    public ContactViewHolder createHolder(ViewGroup parent, int viewType) {
        View contactView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_adapter, parent, false);
        // Holds the most recently inflated row, which is the view ActionModeCallback resets to
        // transparent.
        this.selectedView = contactView;

        contactView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Starts an action mode only when none is recorded; otherwise returning false
                // leaves the long press unconsumed.
                if (actionCallback == null) {
                    actionCallback = new ActionModeCallback();
                    ((Activity) context).startActionMode(actionCallback);
                    v.setBackgroundColor(Color.GRAY);
                    Toast.makeText(context,"select bl_item",Toast.LENGTH_SHORT).show();
                } else {

                    return false;
                }
                return true;
            }
        });

        contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing actionCallback lets the next long press start a new action mode.
                actionCallback = null;
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        return new ContactViewHolder((contactView));
    }

    public static class ContactViewHolder extends RecyclerView.ViewHolder {


        public final TextView nameView;
        public final TextView numberView;
        public final ImageView imageView;
        public final LinearLayout callLayout;
        public final LinearLayout operatorLayout;

        public ContactViewHolder(View v) {
            super(v);

            nameView = (TextView) v.findViewById(R.id.contactsname);
            numberView = (TextView) v.findViewById(R.id.contactnumber);
            imageView = (ImageView) v.findViewById(R.id.contactimage);
            callLayout = (LinearLayout)  v.findViewById(R.id.adap_call);
            operatorLayout = (LinearLayout) v.findViewById(R.id.layimg_operat);

        }
    }

    public void setContacts(List<ContactItem> list){
        // Copying into a new list means later changes to the caller's list do not reach the
        // adapter.
        contacts = new ArrayList<>();
        this.contacts.addAll(list);
        notifyDataSetChanged();
    }


    public void bindHolder(ContactViewHolder holder, int position) {

        final ContactItem item = contacts.get(position);
        // A recycled row may carry another contact's long-press mark.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        lastContactId = item.getId();
        final int color;

        // The contact id must parse as an int, or Integer.parseInt throws here.
        Bitmap bitmapFromContact = ContactPhotoLoader.loadContactPhoto(context.getContentResolver(),
                Integer.parseInt(lastContactId), context);

        if (bitmapFromContact != null) {
            holder.imageView.setImageBitmap(bitmapFromContact);
            // White is sent to ContactShow as "bcolor" when a photo exists; otherwise the avatar
            // colour is sent.
            color = Color.WHITE;

        } else {
            String avatarText = String.valueOf(item.getName().charAt(0));
            color = ContactAdapter.pickColor(avatarText);
            // Builds an 80 dp avatar whose colour comes from the initial, so every name starting
            // with the same letter shares a colour.
            Bitmap bmp = ContactAdapter.createAvatarBitmap(context, ContactAdapter.pickColor(avatarText), 80, avatarText);
            holder.imageView.setImageBitmap(bmp);
        }

        holder.nameView.setText(item.getName());
        String number;
        number = item.getNumber();
        // Numbers shorter than three characters are shown blank.
        if (number.length() < 3)
            number = "";
        holder.numberView.setText(number);
        // Rows are recycled, so icons from the previous binding must be removed before new ones
        // are added.
        holder.operatorLayout.removeAllViews();

        // Icon names are separated by "-"; "-sim1-sim2" splits into "", "sim1" and "sim2", and the
        // empty token is skipped below.
        String listIcon[] = item.getIcons().split("-");
        ImageView img;
        for (String anIcon : listIcon) {
            if (!anIcon.equals("")) {
                img = new ImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 0.5f;
                img.setLayoutParams(params);
                try {
                    // Looks up each name as a drawable in the app package; getIdentifier returns 0
                    // when no drawable has that name.
                    int id = context.getResources().getIdentifier(anIcon, "drawable", "mag.com.infotel.trial");
                    img.setImageResource(id);
                    holder.operatorLayout.addView(img);
                } catch (Resources.NotFoundException e) {
                }
            }
        }

        holder.callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets the shared busy flag before ContactShow is launched.
                Frg_contact.busy = true;

                String id = item.getId();

                Intent intent = new Intent(context, ContactShow.class);

                intent.putExtra("idcontact", id);
                intent.putExtra("bcolor", color);

                context.startActivity(intent);

            }
        });


    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,int position) {
        // The adapter is declared without a type parameter, so each holder is cast to
        // ContactViewHolder here.
        bindHolder((ContactViewHolder) holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning true after inflating the contextual menu lets the action mode start.
            mode.getMenuInflater().inflate(R.menu.contextual_list_view, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Any menu choice ends the mode and clears the grey highlight, so a new long press can
            // start again.
            mode.finish();
            actionCallback = null;
            selectedView.setBackgroundColor(Color.TRANSPARENT);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Keeps the current mode; returning false reports that the menu was not changed.
            actionMode = mode;
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }
}
