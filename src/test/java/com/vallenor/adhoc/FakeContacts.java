/*
 * Answers phone-book queries from the static PEOPLE list of name and number pairs. A URI path
 * under /phone_lookup/ returns the display names whose digits match the looked-up number. Any
 * other URI returns every row as id, name and number. Insert, update and delete change nothing.
 */
package com.vallenor.adhoc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/** The phone book, in place of the device's contacts provider: phone rows and number look-ups. */
public class FakeContacts extends ContentProvider {

    /**
     * The list is static, so every provider instance and every test shares it; AdhocTestBase
     * clears it before each test.
     */
    static final List<String[]> PEOPLE = new ArrayList<>(); // {name, number}

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        if (uri.getPath().startsWith("/phone_lookup/")) {
            String wanted = uri.getLastPathSegment().replaceAll("\\D", "");
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            for (String[] p : PEOPLE) {
                String digits = p[1].replaceAll("\\D", "");
                // Digits match when either string ends with the other, so "+30 699 876 5432"
                // matches a look-up of 6998765432. An empty look-up matches nothing, since every
                // string ends with an empty one.
                if (!wanted.isEmpty() && (digits.endsWith(wanted) || wanted.endsWith(digits))) c.addRow(new Object[]{p[0]});
            }
            return c;
        }
        MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
        // Ids count from 1 in list order. Projection, selection and sort are ignored.
        for (int i = 0; i < PEOPLE.size(); i++) c.addRow(new Object[]{i + 1, PEOPLE.get(i)[0], PEOPLE.get(i)[1]});
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
