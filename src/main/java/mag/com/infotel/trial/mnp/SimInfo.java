package mag.com.infotel.trial.mnp;

/**
 * Holds one SIM's details. The strings start empty rather than null.
 */
public class SimInfo {

    public String displayName = "";
    public String operator = "";
    public String code = "";
    public int simState = 0;
}
