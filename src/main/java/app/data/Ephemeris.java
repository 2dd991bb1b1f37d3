package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.storage.UserDatabaseHelper;

/**
 * One native and its birth data, stored in the users table of UserDatabaseHelper.
 * Offsets are in hours east of UT; the type of native (1) is not stored, the table holds one type.
 */
public class Ephemeris {
    public long id;
    public int type;
    public String lastName, firstName, gender;
    public String birthDate;   // yyyy-MM-dd
    public String birthTime;   // HHmm
    public int day, month, year, hour, minute;
    public double latitude, longitude, timeZone, summerTime;
    public String placeCode, countryName, countryCode, stateName, stateCode, birthPlace;

    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("nom", lastName);
        values.put("prenom", firstName);
        values.put("sexe", gender);
        values.put("date_naissance", birthDate);
        values.put("heure_naissance", birthTime);
        values.put("pays", countryName);
        values.put("etat", stateName);
        values.put("ville", birthPlace);
        values.put("code_pays", countryCode);
        values.put("code_etat", stateCode);
        values.put("dst", placeCode);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("dtu", timeZone);
        values.put("ete", summerTime);
        return values;
    }

    public long insert(Context context) {
        try (SQLiteDatabase db = new UserDatabaseHelper(context).getWritableDatabase()) {
            id = db.insert("users", null, values());
        }
        return id;
    }

    public void update(Context context) {
        try (SQLiteDatabase db = new UserDatabaseHelper(context).getWritableDatabase()) {
            db.update("users", values(), "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public static int countNatives(Context context, int type) {
        try (SQLiteDatabase db = new UserDatabaseHelper(context).getReadableDatabase()) {
            return (int) DatabaseUtils.queryNumEntries(db, "users");
        }
    }

    /** @return the native of that id, or null when there is none */
    public static Ephemeris load(Context context, long id, int type) {
        try (SQLiteDatabase db = new UserDatabaseHelper(context).getReadableDatabase();
             Cursor cursor = db.query("users", null, "id = ?", new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            Ephemeris ephemeris = new Ephemeris();
            ephemeris.id = id;
            ephemeris.type = type;
            ephemeris.lastName = cursor.getString(cursor.getColumnIndexOrThrow("nom"));
            ephemeris.firstName = cursor.getString(cursor.getColumnIndexOrThrow("prenom"));
            ephemeris.gender = cursor.getString(cursor.getColumnIndexOrThrow("sexe"));
            ephemeris.birthDate = cursor.getString(cursor.getColumnIndexOrThrow("date_naissance"));
            ephemeris.birthTime = cursor.getString(cursor.getColumnIndexOrThrow("heure_naissance"));
            ephemeris.countryName = cursor.getString(cursor.getColumnIndexOrThrow("pays"));
            ephemeris.stateName = cursor.getString(cursor.getColumnIndexOrThrow("etat"));
            ephemeris.birthPlace = cursor.getString(cursor.getColumnIndexOrThrow("ville"));
            ephemeris.countryCode = cursor.getString(cursor.getColumnIndexOrThrow("code_pays"));
            ephemeris.stateCode = cursor.getString(cursor.getColumnIndexOrThrow("code_etat"));
            ephemeris.placeCode = cursor.getString(cursor.getColumnIndexOrThrow("dst"));
            ephemeris.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
            ephemeris.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
            ephemeris.timeZone = cursor.getDouble(cursor.getColumnIndexOrThrow("dtu"));
            ephemeris.summerTime = cursor.getDouble(cursor.getColumnIndexOrThrow("ete"));
            ephemeris.year = Integer.parseInt(ephemeris.birthDate.substring(0, 4));
            ephemeris.month = Integer.parseInt(ephemeris.birthDate.substring(5, 7));
            ephemeris.day = Integer.parseInt(ephemeris.birthDate.substring(8, 10));
            ephemeris.hour = Integer.parseInt(ephemeris.birthTime.substring(0, 2));
            ephemeris.minute = Integer.parseInt(ephemeris.birthTime.substring(2, 4));
            return ephemeris;
        }
    }
}
