/*
 * Works out which SIM slot (0 or 1) is in use and which operators sit in the slots, trying several
 * telephony paths in turn. The static getSimSlot chains getMtkSlot, getSlotByDefault,
 * getSlotByTmBySlot and finally the intent's extras, stopping at the first non-negative answer.
 * The instance method detectSimOperators runs countSubscriptions, countMtkSims, fillSimOperators
 * and a getDefault fallback in that order. All four write the same sim1/sim2 fields, activeSim and
 * simCount, so a later step can overwrite an earlier one. Reflection plus caught exceptions let
 * each step fail quietly where a method does not exist.
 */
package mag.com.infotel.trial;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.mediatek.telephony.a;

import java.lang.reflect.Method;

public class SimSlotDetector {

    /**
     * getSimSlot compares these names exactly and case-sensitively against every key of the
     * intent's extras; because a key can equal only one entry, the order of this array does not
     * change the result.
     */
    public static final String[] SIM_SLOT_KEYS = {
            "com.android.phone.extra.slot", "sim_slot", "simSlot", "sim_id", "simId", "simid", "slotId", "slot_id", "subId", "sub_id", "slot", "Subscription", "simnum", "phone_type", "phone_id", "phone", "subscription", "icc_id", "sim"
    };

    /**
     * Operator display name and flag name per slot, null until some detection step fills that
     * slot; flags always come from getFlagName.
     */
    public String sim1Name;
    public String sim2Name;
    public String sim1Flag;
    public String sim2Flag;

    public String sim1Label = "";
    public String sim2Label = "";
    /**
     * Set to "sim1" or "sim2" by whichever step last found a SIM, so with both slots found it ends
     * as "sim2".
     */
    public String activeSim = "";

    boolean detected = false;
    /**
     * Shared SIM counter: countSubscriptions and countMtkSims reset it to 0 before counting, while
     * fillSimOperators and the getDefault fallback only add to it.
     */
    int simCount = 0;

    /**
     * Returns the slot index or -1. Each source is asked only when all earlier ones gave a
     * negative value; the two reflective probes return -1 or -2 when they find nothing, and both
     * count as a miss. The intent is read only in the last branch.
     */
    @SuppressLint("NewApi")
    public static int getSimSlot(Intent intent, Context context) {
        String slot = "";
        int param = getMtkSlot(context);
        if (param >= 0) {

        } else {
            param = getSlotByDefault(context);
            Log.d("tag", "[param =" + param + "]");
            if (param >= 0) {

            } else {
                param = getSlotByTmBySlot(context);
                Log.d("tag", "[param =" + param + "]");
                if (param >= 0) {

                } else {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            // Every extra value is compared as text, so numeric and string extras
                            // behave alike; a null value yields null and is skipped.
                            String str = extras.get(key) == null ? null : extras.get(key).toString();
                            for (String keyC : SIM_SLOT_KEYS) {
                                if (key.equals(keyC)) {
                                    if (str != null) {
                                        // The text "2147483647" (Integer.MAX_VALUE) means no slot
                                        // and clears any slot taken from an earlier key.
                                        if (!str.equals(String.valueOf(Integer.MAX_VALUE))) {
                                            // This extra counts from 1, so it is shifted down and
                                            // clamped at 0: "2" gives slot 1, "0" gives -1 and
                                            // then 0, and text that does not parse leaves i at 0.
                                            if (keyC.equals("subscription")) {
                                                int i = 0;
                                                try {
                                                    i = Integer.parseInt(str) - 1;
                                                } catch (Exception e) {
                                                }
                                                if (i < 0) {
                                                    i = 0;
                                                }
                                                slot = String.valueOf(i);
                                            } else {
                                                slot = str;
                                            }
                                            // Leaves only the loop over SIM_SLOT_KEYS; the outer
                                            // loop goes on through the remaining extras, so a
                                            // later matching key replaces the slot.
                                            break;
                                        } else {
                                            slot = "";
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An empty or non-numeric slot string, such as "abc", leaves param at -1.
                    param = -1;
                    try {
                        if (!slot.equals("")) {
                            param = Integer.parseInt(slot);
                        } else {
                            param = -1;
                        }
                    } catch (Exception e) {

                    }
                }
            }
        }

        return param;
    }

    /**
     * Returns 0 if d(0) on the a object is non-zero, otherwise 1 if d(1) is, otherwise -1; any
     * Exception also yields -1.
     */
    public static int getMtkSlot(Context context) {
        try {
            a simOperatorInfo = new a(context);
            if (simOperatorInfo.d(0) != 0)
                return 0;
            else if (simOperatorInfo.d(1) != 0)
                return 1;
            else
                return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Finds getDefault(int) on the runtime TelephonyManager class by reflection and reads each
     * slot's call state. Returns 0 if slot 0 is not idle, else 1 if slot 1 is not idle, -2 when
     * the method exists but neither qualifies or slot 1 cannot be read, and -1 when the method is
     * missing.
     */
    public static int getSlotByDefault(Context context) {
        int simSlot = -1;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method method = telephonyClass.getMethod("getDefault", int.class);
            try {
                TelephonyManager telephonyManagerSim1 = (TelephonyManager) method.invoke(telephonyManager, 0);
                int callStateSim1 = telephonyManagerSim1.getCallState();
                if (callStateSim1 != TelephonyManager.CALL_STATE_IDLE) {
                    simSlot = 0;
                    return 0;
                }
            } catch (Exception e) {

            }
            // A failure on slot 0 is swallowed above so that slot 1 is still tried.
            try {
                TelephonyManager telephonyManagerSim2 = (TelephonyManager) method.invoke(telephonyManager, 1);
                int callStateSim2 = telephonyManagerSim2.getCallState();
                if (callStateSim2 != TelephonyManager.CALL_STATE_IDLE) {
                    simSlot = 1;
                    return 1;
                } else
                    simSlot = -2;
                Log.d("tag", "[simstat2=" + callStateSim2 + "]");
            } catch (Exception e) {
                simSlot = -2;
            }
        } catch (Exception e) {
            simSlot = -1;
        }
        return simSlot;
    }

    /**
     * Same probe and return values as getSlotByDefault, through a getTmBySlot(int) method instead.
     */
    public static int getSlotByTmBySlot(Context context) {
        int simSlot = -1;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method method = telephonyClass.getMethod("getTmBySlot", int.class);
            try {
                TelephonyManager telephonyManagerSim1 = (TelephonyManager) method.invoke(telephonyManager, 0);
                int callStateSim1 = telephonyManagerSim1.getCallState();
                if (callStateSim1 != TelephonyManager.CALL_STATE_IDLE) {
                    simSlot = 0;
                    return 0;
                }
            } catch (Exception e) {

            }

            try {
                TelephonyManager telephonyManagerSim2 = (TelephonyManager) method.invoke(telephonyManager, 1);
                int callStateSim2 = telephonyManagerSim2.getCallState();
                if (callStateSim2 != TelephonyManager.CALL_STATE_IDLE) {
                    simSlot = 1;
                    return 1;
                } else
                    simSlot = -2;
                Log.d("tag", "[simstat2=" + callStateSim2 + "]");
            } catch (Exception e) {
                simSlot = -2;
            }
        } catch (Exception e) {
            simSlot = -1;
        }
        return simSlot;
    }

    /**
     * Fills name and flag for each slot whose getTmBySlot manager is non-null, using the SIM
     * operator code. Returns 1 whenever getTmBySlot exists, even if no slot was filled, and 0 only
     * when it is missing, so detectSimOperators reaches its last fallback only without that
     * method.
     */
    private int fillSimOperators(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method method = telephonyClass.getMethod("getTmBySlot", int.class);
            try {
                TelephonyManager telephonyManagerSim1 = (TelephonyManager) method.invoke(telephonyManager, 0);
                if (telephonyManagerSim1 != null) {
                    sim1Name = telephonyManagerSim1.getSimOperatorName();
                    String sim1NumericNameNum = telephonyManagerSim1.getSimOperator();
                    // The operator string, e.g. "25001", parses to 25001 for getFlagName; if
                    // parsing fails the name is already set but the flag keeps its old value and
                    // the slot is not counted.
                    int code1 = Integer.parseInt(sim1NumericNameNum);
                    sim1Flag = getFlagName(code1);
                    simCount++;
                }
            } catch (Exception e) {
            }

            try {
                TelephonyManager telephonyManagerSim2 = (TelephonyManager) method.invoke(telephonyManager, 1);
                if (telephonyManagerSim2 != null) {
                    sim2Name = telephonyManagerSim2.getSimOperatorName();
                    String sim2NumericNameNum = telephonyManagerSim2.getSimOperator();
                    int code2 = Integer.parseInt(sim2NumericNameNum);
                    sim2Flag = getFlagName(code2);
                    simCount++;
                }
            } catch (Exception e) {
            }
            return 1;
        } catch (Exception e) {
        }
        return 0;
    }


    /**
     * Maps an operator code to a drawable-style name "i" plus digits. Several codes share a name,
     * and both digit forms used by the callers are listed: the string "25001" from
     * fillSimOperators gives 25001, countSubscriptions builds 250001, and both return "i22".
     */
    public String getFlagName(int code) {
        switch (code) {
            case 24603:
                return "i31";
            case 24702:
                return "i31";
            case 24803:
                return "i31";
            case 25001:
                return "i22";
            case 25002:
                return "i20";
            case 25003:
                return "i38";
            case 25005:
                return "i15";
            case 25006:
                return "i27";
            case 25007:
                return "i28";
            case 25009:
                return "i27";
            case 25014:
                return "i28";
            case 25015:
                return "i28";
            case 25017:
                return "i35";
            case 25020:
                return "i31";
            case 25028:
                return "i12";
            case 25035:
                return "i21";
            case 25039:
                return "i35";
            case 25099:
                return "i12";
            case 25501:
                return "i22";
            case 25502:
                return "i12";
            case 25503:
                return "i44";
            case 25504:
                return "i49";
            case 25505:
                return "i43";
            case 25506:
                return "i19";
            case 25507:
                return "i45";
            case 25521:
                return "i46";
            case 25701:
                return "i66";
            case 25702:
                return "i22";
            case 25704:
                return "i19";
            case 28204:
                return "i12";
            case 28301:
                return "i12";
            case 28305:
                return "i22";
            case 28967:
                return "i69";
            case 40101:
                return "i12";
            case 43404:
                return "i12";
            case 43407:
                return "i22";
            case 43701:
                return "i12";
            case 46000:
                return "i378";
            case 250001:
                return "i22";
            case 250002:
                return "i20";
            case 250099:
                return "i12";
            // Any unlisted code, including 0, gives "i1".
            default:
                return "i1";
        }
    }

    public void detectSimOperators(Context context) {
        // each source is only queried when the previous ones found no SIM
        if (countSubscriptions(context) <= 0 && countMtkSims(context) <= 0 && fillSimOperators(context) <= 0) {
            // Last resort: a static getDefault(int) call with a null receiver, made accessible,
            // reading the network operator rather than the SIM operator for each slot whose SIM
            // state is not absent.
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            Class<?> telephonyClass;
            try {
                telephonyClass = Class.forName(telephonyManager.getClass().getName());
                Method method2 = telephonyClass.getMethod("getDefault", int.class);
                method2.setAccessible(true);
                try {
                    TelephonyManager telephonyManagerSim1 = (TelephonyManager) method2.invoke(null, 0);
                    int simStateSim1 = telephonyManagerSim1.getSimState();
                    if (simStateSim1 != TelephonyManager.SIM_STATE_ABSENT) {
                        sim1Name = telephonyManagerSim1.getNetworkOperatorName();
                        String sim1NumericNameNum = telephonyManagerSim1.getNetworkOperator();
                        int code1 = Integer.parseInt(sim1NumericNameNum);
                        sim1Flag = getFlagName(code1);
                        activeSim = "sim1";
                        simCount++;
                    }
                } catch (Exception e) {
                    // Any failure on slot 0, such as a null manager or a non-numeric operator,
                    // still counts one SIM; a failure on slot 1 is not counted.
                    simCount++;
                }
                try {
                    TelephonyManager telephonyManagerSim2 = (TelephonyManager) method2.invoke(null, 1);
                    int simStateSim2 = telephonyManagerSim2.getSimState();
                    if (simStateSim2 != TelephonyManager.SIM_STATE_ABSENT) {
                        sim2Name = telephonyManagerSim2.getNetworkOperatorName();
                        String sim2NumericNameNum = telephonyManagerSim2.getNetworkOperator();
                        int code2 = Integer.parseInt(sim2NumericNameNum);
                        sim2Flag = getFlagName(code2);
                        activeSim = "sim2";
                        simCount++;
                    }
                } catch (Exception e) {
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Slot i is used only when a(i) is non-zero; its name then comes from c(i) and its flag from
     * parsing b(i). Returns the count found, or 0 on any exception, though fields written before
     * the exception keep their values.
     */
    public int countMtkSims(Context context) {

        try {
            a info = new a(context);
            simCount = 0;
            int status = info.a(0);
            if (status != 0) {
                sim1Name = info.c(0);
                int code1 = Integer.parseInt(info.b(0));
                sim1Flag = getFlagName(code1);
                activeSim = "sim1";
                simCount++;
            }


            int status2 = info.a(1);
            if (status2 != 0) {
                sim2Name = info.c(1);
                int code2 = Integer.parseInt(info.b(1));
                sim2Flag = getFlagName(code2);
                activeSim = "sim2";
                simCount++;
            }

            return simCount;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Uses SubscriptionManager on API levels above LOLLIPOP, probing slot indexes 0 to 3. Returns
     * -1 without READ_PHONE_STATE, 0 on older releases or if the manager cannot be obtained,
     * otherwise the number of active subscriptions.
     */
    @SuppressLint("NewApi")
    public int countSubscriptions(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            try {
                SubscriptionManager manager = SubscriptionManager.from(context);

                simCount = 0;
                for (int i = 0; i < 4; i++) {
                    try {
                        // A missing permission returns -1 before any lookup; -1 is not positive,
                        // so detectSimOperators moves on to the next source.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            return -1;
                        }
                        SubscriptionInfo info = manager.getActiveSubscriptionInfoForSimSlotIndex(i);

                        if (info != null) {
                            simCount++;
                        }

                        // The first and second active subscriptions, in slot order, fill sim1 and
                        // sim2; a third or fourth is only counted. On a pass with an empty slot
                        // these checks can still match the running count, but reading the null
                        // info throws and the catch skips that pass untouched.
                        if (simCount == 1) {
                            sim1Name = (String) info.getDisplayName();
                            // MCC 250 and MNC 1 give 250 * 1000 + 1 = 250001, which getFlagName
                            // maps to "i22".
                            int sim1NumericNameNum = (info.getMcc() * 1000) + info.getMnc();
                            sim1Flag = getFlagName(sim1NumericNameNum);
                            activeSim = "sim1";
                        }

                        if (simCount == 2) {
                            sim2Name = (String) info.getDisplayName();
                            int sim2NumericNameNum = (info.getMcc() * 1000) + info.getMnc();
                            sim2Flag = getFlagName(sim2NumericNameNum);
                            activeSim = "sim2";
                        }
                    } catch (Exception e) {
                    }

                }


                return simCount;
            } catch (Exception e) {

            }
        }
        return 0;
    }


}
