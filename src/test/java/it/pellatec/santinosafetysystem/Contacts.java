/*
 * Serves phone numbers to code that queries contacts in a Robolectric test. install() registers
 * the provider under the ContactsContract authority, add() appends rows, and query() builds a
 * cursor of the matching rows. Only the first selection argument is read, and it is compared to
 * each stored name ignoring case. The selection string, URI and sort order are ignored, and
 * insert, delete and update throw.
 */
package it.pellatec.santinosafetysystem;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts, as ContactsContract's provider: answers a query for the phone numbers
 * whose display name matches the selection argument, case aside.
 */
public class Contacts extends ContentProvider {

    /**
     * Each row is {name, number, type}, kept in the order add() received them; a duplicate is kept
     * too and yields its own cursor row.
     */
    private final List<Object[]> rows = new ArrayList<>();

    public static Contacts install() {
        return Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    public Contacts add(String name, String number, int type) {
        rows.add(new Object[] {name, number, type});
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Object[] row : rows) {
            if (((String) row[0]).equalsIgnoreCase(selectionArgs[0])) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // Only the number and type columns get values, so any other projected column,
                    // such as a display name, comes back as null.
                    values[i] = projection[i].equals(Phone.NUMBER) ? row[1] : projection[i].equals(Phone.TYPE) ? row[2] : null;
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
