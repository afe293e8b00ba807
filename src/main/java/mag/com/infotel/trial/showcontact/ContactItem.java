/*
 * Holds one contact's id, display name, phone number and a "-"-separated string of icon drawable
 * names, with setters for the number and the icons only.
 */
package mag.com.infotel.trial.showcontact;

public class ContactItem {

    String id;
    String name;
    String number;
    String icons;

    public ContactItem(String id, String name,String number,String icons) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.icons = icons;
    }

    public String getName(){
        return name;
    }

    public void setNumber(String number){
        this.number = number;
    }
    public String getNumber(){
        return number;
    }

    public void setIcons(String icons){
        this.icons = icons;
    }

    public String getId(){
        return id;
    }
    public String getIcons(){
        return icons;
    }
}
