package mag.com.infotel.trial.mnp;

/**
 * One bdpn_oper row: a ported number, its operator and its logo. The strings start empty rather than null.
 */
public class SimInfo {

    public String number = "";
    public String operator = "";
    public String code = "";
    public int logo = 0;
}
