package app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Locale;

import app.storage.UserDatabaseHelper;

/**
 * Holds one row of the "users" table. The date is kept as dd/MM/yyyy and the time as HH:mm.
 */
public class BirthRecord { // User Class

    private long recordId;
    private String lastName;
    private String firstName;
    private String birthDate;
    private String birthTime;
    private String gender;

    public BirthRecord() {
        this.firstName = "";
        this.lastName = "";
        this.birthDate = "";
        this. recordId = 0L;
    }

    /**
     * Reads the row at the cursor's current position. The column names must be in the loadAll
     * projection, or getColumnIndexOrThrow throws.
     */
    private BirthRecord(Cursor cursor) {

        recordId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        lastName = cursor.getString(cursor.getColumnIndexOrThrow("nom"));
        firstName = cursor.getString(cursor.getColumnIndexOrThrow("prenom"));
        gender = cursor.getString(cursor.getColumnIndexOrThrow("sexe"));
        String dbDate = cursor.getString(cursor.getColumnIndexOrThrow("date_naissance"));
        // The stored date is year first. For example, "1984-07-21" becomes "21/07/1984". Anything
        // shorter than 10 characters becomes "".
        if (dbDate.length() >= 10) {
            birthDate = dbDate.substring(8, 10) + "/" + dbDate.substring(5, 7) + "/" + dbDate.substring(0, 4);
        } else {
            birthDate = "";
        }
        String dbTime = cursor.getString(cursor.getColumnIndexOrThrow("heure_naissance"));
        // The time is kept only when it has exactly four characters. For example, "0930" becomes
        // "09:30"; any other length becomes "".
        if (dbTime.length() == 4) {
            birthTime = dbTime.substring(0, 2) + ":" + dbTime.substring(2);
        } else {
            birthTime = "";
        }
    }

    /**
     * Returns null, not an empty list, when the query yields no cursor. The database and helper
     * are closed on both paths.
     */
    public static ArrayList<BirthRecord> loadAll(Context context) {

        ArrayList<BirthRecord> result = new ArrayList<BirthRecord>();

        UserDatabaseHelper dbHelper = new UserDatabaseHelper(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query("users",
                new String[]{"id", "nom", "prenom", "date_naissance", "sexe", "heure_naissance"},
                null, null, null, null,"id DESC" );

        if (cursor != null) {
            // Records are returned in DESC 'id' order ( the latest record first)
            while (cursor.moveToNext()) {
                result.add(new BirthRecord(cursor));
            }
            cursor.close();
            db.close();
            dbHelper.close();
            return result;
        } else {
            db.close();
            dbHelper.close();
            return null;
        }
    }

    private int parseIntOrZero(String ds) {
        int d;
        try {
            d = Integer.parseInt(ds);
        } catch (Exception e) {
            d = 0;
        }
        return d;
    }

    public String getFormattedBirthDate() {

        final String[] myMonths = {"January", "February", "March", "April", "May", "June",
                                   "July", "August", "September", "October", "November", "December"};
        // Expects the dd/MM/yyyy layout built by the cursor constructor. For example, "21/07/1984"
        // with time "09:30" gives "July 21, 1984 (09:30)".
        if (birthDate.length() < 10) return "";
        int day = parseIntOrZero(birthDate.substring(0, 2));
        int month = parseIntOrZero(birthDate.substring(3, 5));
        int year = parseIntOrZero(birthDate.substring(6, 10));

        // The month range check keeps myMonths[month - 1] in bounds. The day is not checked
        // against the length of the month.
        if (day <= 0 || month <= 0 || month >12 || year <= 0) {
            return "";
        }
        return String.format(Locale.ENGLISH, "%s %d, %d (%s)", myMonths[month - 1], day, year, birthTime );
    }

    public long getRecordId() {
        return recordId;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGender() {
        return gender;
    }
}
