/*
 * Holds one call-log entry shown by CallAdapter. The constructor fills contact id, number, name,
 * operator data, date, duration, network and call type. Region, the MNP flag and country code come
 * from their setters, with defaults of false for the flag and "7" for the country code.
 * getOperatorCode maps an empty code to "1", so the adapter's operator icon lookup never gets a
 * bare "i".
 */
package mag.com.infotel.trial.calls;

import java.util.Date;

public class CallItem {
    /**
     * "0" here means the call has no linked contact. CallAdapter then shows the default image and
     * offers to add a contact.
     */
    String contactId;
    String number;
    String name;
    String region;
    String carrierName;
    String operator;
    String operatorCode="0";
    Boolean mnp=false;
    String countryCode="7";
    String lineType;
    Date date;
    String duration;
    String network;
    /**
     * CallAdapter compares this against the call-log incoming, outgoing and missed types to pick
     * the call-type icon.
     */
    int callType;


    public CallItem( String contactId, String number, String carrierName, String lineType, Date date,
                    String duration, String network, int callType, String operatorCode, String operator, String name) {
        this.contactId = contactId;
        this.number = number;
        this.carrierName = carrierName;
        this.lineType = lineType;
        this.date = date;
        this.duration = duration;
        this.network = network;
        this.callType=callType;
        this.operator=operator;
        this.operatorCode=operatorCode;
        this.name=name;
    }


    public String getContactId() {
        return contactId;
    }

    public void setMnp(Boolean mnp) {
        this.mnp = mnp;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public Date getDate() {
        return date;
    }

    public void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    public String getNumber() {
        return number;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getName() {
        return name;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getDuration() {
        return duration;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperatorCode() {
        if (!operatorCode.equals("")  ) return operatorCode; else return "1";

    }

    public Boolean getMnp() {
        return mnp;
    }

    public String getCountryCode() {

        return countryCode;
    }

    public String getRegion() {
        return region;
    }

    public int getCallType() { return  callType;}
}
