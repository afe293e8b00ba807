package mag.com.infotel.trial.blsetting;

/**
 * One number read by ContactReader, with the name shown next to it ("" when there is none).
 */
public class ContactEntry {

    public String name = "";
    public String number = "";

    public ContactEntry(String name, String number) {
        this.name = name == null ? "" : name;
        this.number = number;
    }
}
