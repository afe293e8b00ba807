package mag.com.infotel.trial.blsetting;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mag.com.infotel.trial.ContactPhotoLoader;
import mag.com.infotel.trial.R;
import mag.com.infotel.trial.ui.Frg_blist;

/**
 * Shows the block list entries with icon, name and number. Tapping a row sends its number to
 * Frg_blist.messageHandler with arg1 27, which opens the action dialog.
 */
public class BListAdapter extends BaseAdapter {

    /**
     * Set by Frg_blist before each new adapter.
     */
    public static Context context;
    private ArrayList<BListEntry> entries;

    public BListAdapter(Context context, ArrayList<BListEntry> entries) {
        BListAdapter.context = context;
        this.entries = entries;
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A number with a contact shows the contact's photo when it has one; otherwise the row shows
     * the entry's stored icon.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(context).inflate(R.layout.blist_item, parent, false);
        final BListEntry entry = entries.get(position);
        ImageView imageView = (ImageView) view.findViewById(R.id.imgBlistItem);
        Bitmap photo = null;
        if (entry.contactId != 0)
            photo = ContactPhotoLoader.loadContactPhoto(context.getContentResolver(), entry.contactId, context);
        if (photo != null)
            imageView.setImageBitmap(photo);
        else
            imageView.setImageResource(entry.image);
        ((TextView) view.findViewById(R.id.txtBlistName)).setText(entry.name);
        ((TextView) view.findViewById(R.id.txtBlistNumber)).setText(entry.number);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.arg1 = 27;
                msg.obj = entry.number;
                Frg_blist.messageHandler.sendMessage(msg);
            }
        });
        return view;
    }
}
