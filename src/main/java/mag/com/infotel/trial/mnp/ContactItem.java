/*
 * Holds one row's number, name, operator, region and two flag codes; ContactAdapter shows
 * flagCode1 in its flag icon and flagCode2 in the old-operator icon.
 */
package mag.com.infotel.trial.mnp;

public class ContactItem {
    String region;
    String name;
    String number;
    String operator;
    String flagCode1;
    String flagCode2;

    /**
     * Region is not a constructor argument and stays null until setRegion is called; an empty name
     * makes ContactAdapter hide the name view.
     */
    public ContactItem(String number, String flagCode1, String flagCode2, String operator, String name) {
        this.number = number;
        this.operator = operator;
        this.flagCode2 = flagCode2;
        this.flagCode1 = flagCode1;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getName() {
        return name;
    }

    public void setFlagCode1(String flagCode1) {
        this.flagCode1 = flagCode1;
    }

    public void setFlagCode2(String flagCode2) {
        this.flagCode2 = flagCode2;
    }

    public String getOperator() {
        return operator;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFlagCode1() {
        return flagCode1;
    }

    public String getFlagCode2() {
        return flagCode2;
    }

    public String getRegion() {
        return region;
    }

}
