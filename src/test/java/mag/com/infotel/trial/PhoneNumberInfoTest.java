/*
 * Resolves sample numbers through PhoneNumberInfo against the prepared reference database. resolve
 * first asserts that resolveNumber succeeded, then joins country, region, city, operator, logo,
 * country code, utc and dst with "|". One string comparison therefore covers every field, and an
 * empty field shows as two adjacent bars.
 */
package mag.com.infotel.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mag.com.infotel.trial.database.DatabaseHelper;
import mag.com.infotel.trial.database.DatabaseInitializer;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberInfoTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The reference data must be in place before PhoneNumberInfo opens it.
        DatabaseInitializer.prepareDatabase(context, DatabaseHelper.DATABASE_NAME);
    }

    private String resolve(PhoneNumberInfo info, String number) {
        // The number is the assertion message, so a failure names the number that did not resolve.
        assertTrue(number, info.resolveNumber(number));
        return info.country + "|" + info.region + "|" + info.city + "|" + info.operator + "|" + info.logo + "|"
                + info.countryCode + "|" + info.utc + "|" + info.dst;
    }

    @Test
    public void resolvesRenumberedMoscowExchangesAbcRangesAndForeignNetworks() {
        PhoneNumberInfo info = new PhoneNumberInfo(context);
        // (499) 73x is the renumbered Zelenograd exchange (095) 53x.
        assertEquals("Россия| Москва |Зеленоград (ЗелАО)|МГТС|6|7|180|0", resolve(info, "84997311234"));
        // A 495 range outside the city of Moscow goes on to abc_stat.
        assertEquals("Россия|Московская область|Балашиха|Ростелеком|35|7|180|0", resolve(info, "+74955211234"));
        assertEquals("Россия|Ленинградская область|Гатчина|Ростелеком|35|7|180|0", resolve(info, "+78137112345"));
        // For this foreign mobile number the operator is given in the city slot and the operator
        // field stays empty.
        assertEquals("Украина|Мобильная связь|Киевстар||44|380|120|180", resolve(info, "+380671234567"));
    }

    @Test
    public void rejectsShortNumbersServiceCodesAndUnknownCountryCodes() {
        PhoneNumberInfo info = new PhoneNumberInfo(context);
        // Too few digits, a service code and an unassigned country code each give false.
        assertFalse(info.resolveNumber("+791612"));
        assertFalse(info.resolveNumber("*100#1234"));
        assertFalse(info.resolveNumber("+2101234567"));
    }
}
