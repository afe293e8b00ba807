/*
 * Decodes a contact's photo into a Bitmap from its contact id. It reads either the full-size
 * display photo through an asset file descriptor or the photo stream that ContactsContract
 * provides.
 */
package mag.com.infotel.trial;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

public class ContactPhotoLoader {

    @SuppressLint("InlinedApi")
    public static Bitmap loadDisplayPhoto(ContentResolver contentResolver, long contactId) {
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

        Uri displayPhotoUri = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
         
        try {
            AssetFileDescriptor fd = contentResolver.openAssetFileDescriptor(displayPhotoUri, "r");
            Bitmap photo = BitmapFactory.decodeStream(fd.createInputStream());
            fd.close();
            return photo;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * openContactPhotoInputStream returns null when the contact has no photo.
     */
    public static Bitmap loadContactPhoto(ContentResolver contentResolver, long contactId, Context ctx) {
        Uri photoUri =  ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, photoUri);
        return BitmapFactory.decodeStream(inputStream);
    }
}
