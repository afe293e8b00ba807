package mag.com.infotel.trial;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The addresses of the online lookup services. The setting "lookupServer" (empty: the real
 * services) sends every lookup to another server instead, e.g. "http://127.0.0.1:8080"; the path
 * and query of the address stay.
 */
public class LookupAddress {

    public static String of(Context context, String address) {
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("lookupServer", "");
        return server.isEmpty() ? address : address.replaceFirst("^https?://[^/]+", server);
    }
}
