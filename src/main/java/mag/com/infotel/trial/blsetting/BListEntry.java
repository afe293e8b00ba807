package mag.com.infotel.trial.blsetting;

/**
 * One row of the b_list table. PhoneNumberInfo fills number, name, bl and image from the row;
 * Frg_blist adds contactId from the Contacts provider (0 when the number has no contact).
 */
public class BListEntry {

    public String number = "";
    public String name = "";
    /**
     * The row's bl column. 1 means the call is blocked with no info window (only the widget shows
     * it, see PhoneStateBroadcastReceiver); 0 lets the normal window flow go on.
     */
    public int bl = 0;
    /**
     * Resource id of the row's icon, as stored in the image column.
     */
    public int image = 0;
    public int contactId = 0;

    public BListEntry() {
    }
}
