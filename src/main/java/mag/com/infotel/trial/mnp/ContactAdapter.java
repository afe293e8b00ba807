/*
 * Shows ContactItem rows in a RecyclerView: name (hidden when empty), number, region, operator and
 * two flag icons resolved from drawable names. Tapping a row's container sends its number to
 * Frg_mpn.uiHandler. A long press starts a contextual action mode and greys the pressed row;
 * tapping a row or choosing any action item clears that state.
 */
package mag.com.infotel.trial.mnp;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Message;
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

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.showcontact.RecyclerViewFastScroller;
import mag.com.infotel.trial.ui.Frg_mpn;

public class ContactAdapter extends RecyclerView.Adapter
        implements RecyclerViewFastScroller.BubbleTextProvider {


    public static String selectedTitle=null;
    /**
     * Non-null while a long-press action mode is treated as active; further long presses are
     * ignored until a row tap or an action item click sets it back to null.
     */
    ActionModeCallback actionCallback;
    ActionMode actionMode;
    /**
     * The row view most recently inflated by createContactHolder, which is the view
     * onActionItemClicked un-greys.
     */
    View selectedView;

    private static List<Integer> COLORS = Arrays.asList(
            0xFFDB4437,
            0xFFE91E63,
            0xFF9C27B0,
            0xFF673AB7,
            0xFF3F51B5,
            0xFF4285F4,
            0xFF039BE5,
            0xFF0097A7,
            0xFF009688,
            0xFF0F9D58,
            0xFF689F38,
            0xFFEF6C00,
            0xFFFF5722,
            0xFF757575);
    private List<ContactItem> items;
    private List<ContactItem> filteredItems;
    Context context;

    /**
     * items and filteredItems both refer to the caller's list itself until updateItems replaces
     * items. The Activity serves as context for the action mode, toasts and resource lookups.
     */
    public ContactAdapter(Activity activity, List<ContactItem> contacts, int count) {
        List<String> list = new ArrayList<>();
        // fill array with letters and numbers
        Random r = new Random();
        for (int j = 0; j < count; j++) {
            list.add((char) (r.nextInt(25) + 'A') + " " + Integer.toString(j));
        }
        Collections.sort(list);
        if (contacts != null) {
            items = contacts;
            filteredItems = contacts;
        }
        context = activity;
    }

    /**
     * Fast-scroll bubble text is empty for every position.
     */
    @Override
    public String getBubbleText(int position) {
        return "";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactHolder(parent, viewType);
    }

    /**
     * Listeners are attached once per inflated view, not per bind, so they act on whichever row
     * the holder currently shows.
     */
    public ContactViewHolder createContactHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bdpn_adapter, parent, false);
        selectedView=view;
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                boolean value =false;
                // Returns false for long presses made while a mode is active, leaving those events
                // unconsumed.
                if(actionCallback==null) {

                    actionCallback = new ActionModeCallback();
                    ((Activity) context).startActionMode(actionCallback);

                    v.setBackgroundColor(Color.GRAY);
                    Toast.makeText(context, "select bl_item", Toast.LENGTH_SHORT).show();
                    value=true;

                }
                return value;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the flag and this row's background so the next long press can start an
                // action mode again.
                actionCallback=null;
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        });
        return new ContactViewHolder(view);
    }

    /**
     * Copies tempItems into a new list, so later edits to the caller's list do not show here;
     * filteredItems keeps the list given to the constructor.
     */
    public void updateItems(List<ContactItem> tempItems) {
        items = new ArrayList<>();
        items.addAll(tempItems);
        this.notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContact((ContactViewHolder) holder, position);
    }

    public void bindContact(ContactViewHolder holder, int position) {
        final ContactItem item = items.get(position);
        // A recycled row may carry another row's long-press mark.
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        if (item.getName().equals("")) {
            holder.nameView.setVisibility(View.GONE);
        } else {
            holder.nameView.setVisibility(View.VISIBLE);
            holder.nameView.setText(item.getName());
        }
        holder.numberView.setText(item.getNumber());
        holder.regionView.setText(item.getRegion());
        holder.operatorView.setText(item.getOperator());
        String newFlag = item.getFlagCode1();
        try {
            // A flag code becomes a drawable name by prefixing "i": code "22" looks up "i22" in
            // this package. getIdentifier returns 0 for an unknown name rather than throwing.
            int newCode = context.getResources().getIdentifier("i" + newFlag, "drawable",
                    "mag.com.infotel.trial");
            holder.flagIcon.setImageResource(newCode);
        } catch (Resources.NotFoundException e) {
        }
        String oldFlag = item.getFlagCode2();
        try {
            int oldCode = context.getResources().getIdentifier("i" + oldFlag, "drawable",
                    "mag.com.infotel.trial");
            holder.oldFlagIcon.setImageResource(oldCode);
        } catch (Resources.NotFoundException e) {
        }
        // Set on every bind so the click sends the number of the item currently bound, captured in
        // the final local.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler receives arg1 27 with the row's number as obj.
                Message msg = new Message();
                msg.arg1 = 27;
                msg.obj = item.getNumber();
                Frg_mpn.uiHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the row's child views, looked up once per inflated layout.
     */
    public static class ContactViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameView;
        public final TextView numberView;
        public final TextView operatorView;
        public final TextView regionView;
        public final LinearLayout container;
        public final ImageView oldFlagIcon;
        public final ImageView flagIcon;


        public ContactViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.tvcontactbdn);
            numberView = (TextView) view.findViewById(R.id.tvNumber);
            regionView = (TextView) view.findViewById(R.id.txtRegion);
            operatorView = (TextView) view.findViewById(R.id.textViewOper);
            container = (LinearLayout) view.findViewById(R.id.mpn_linear);
            flagIcon = (ImageView) view.findViewById(R.id.img_blistadap);
            oldFlagIcon = (ImageView) view.findViewById(R.id.img_oldoper);
        }
    }

    /**
     * onPrepareActionMode records the mode and returns false since the menu needs no update;
     * clicking any action item finishes the mode and clears the long-press state.
     */
    class ActionModeCallback implements ActionMode.Callback {



        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.contextual_list_view, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;

            return false;
        }



        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            mode.finish();
            actionCallback=null;
            selectedView.setBackgroundColor(Color.TRANSPARENT);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    }

}
