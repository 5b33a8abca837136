/*
 * Checks whether a remote device's phone number matches any phone number in the local contacts.
 * Each check re-reads every phone row from the contacts provider, then compares with
 * PhoneNumberUtils.compare, which tolerates formatting differences, and reports only matches to
 * the listener.
 */
package com.garvivo.isharelite.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.garvivo.isharelite.listener.ContactSearchListener;
import com.garvivo.isharelite.model.DeviceInfo;

import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class ContactUtils {

    private Context context;

    public ContactUtils(Context context) {
        this.context = context;
    }

    /**
     * Exact duplicate strings collapse in the set; if the query fails, the error is logged and the
     * numbers read so far, possibly none, are returned.
     */
    private Set<String> getAllContacts(){

        Set<String> allContacts = new HashSet<>();

        Cursor cursor = null;

        try {

            ContentResolver cr = context.getContentResolver();
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    allContacts.add(number);

                }

            }

        } catch (Exception e) {

            Timber.e(e);

        } finally {

            // Closed in finally so the cursor is released even after an exception mid-read.
            if (cursor != null) {
                cursor.close();
            }

        }

        return allContacts;


    }


    private boolean isContactAvailable(String remoteContactNumber){

        boolean contactAvailable = false;

        Timber.d("Checking contact: %s", remoteContactNumber);

        for (String localContactNumber : getAllContacts()) {

                if (PhoneNumberUtils.compare(localContactNumber, remoteContactNumber)) {
                    contactAvailable = true;
                    break;
                }

        }

        Timber.d("Contact available: %b", contactAvailable);

        return contactAvailable;

    }


    /**
     * Runs the lookup on the calling thread; the listener is called only on a match, so null,
     * empty or unknown contacts produce no callback at all.
     */
    public void validateContactInBackground(DeviceInfo deviceInfo, ContactSearchListener contactSearchListener){

                if (deviceInfo.getContact() != null && !deviceInfo.getContact().isEmpty() && isContactAvailable(deviceInfo.getContact())) {
                    contactSearchListener.onContactAvailable(deviceInfo);
                }
    }

}
