package mag.com.infotel.trial;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.InputStream;

/**
 * BitmapFactory as on a device for a contact without a photo: a null stream decodes to null
 * (Robolectric's legacy shadow throws there). Other streams go to Robolectric's shadow.
 */
@Implements(BitmapFactory.class)
public class DeviceBitmapFactory extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeStream(InputStream is) {
        return is == null ? null : ShadowBitmapFactory.decodeStream(is);
    }
}
