package geo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Countries, their states or departments and their cities with coordinates and time zone,
 * loaded from the asset geo.txt into the app's SQLite database.
 */
public class GeoDatabase extends SQLiteOpenHelper {
    private final Context context;
    public int stateCount;
    public String placeCode;
    public double latitude, longitude;
    public double gmtOffset, dstOffset;   // hours east of UT

    public GeoDatabase(Context context) {
        super(context, "geo.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE countries (code TEXT, name TEXT)");
        db.execSQL("CREATE TABLE states (country TEXT, code TEXT, name TEXT)");
        db.execSQL("CREATE TABLE cities (country TEXT, state TEXT, name TEXT, latitude REAL, longitude REAL, zone TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** (Re)loads the asset geo.txt. */
    public void upgrade() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("geo.txt"), StandardCharsets.UTF_8))) {
            for (String table : new String[]{"countries", "states", "cities"}) db.delete(table, null, null);
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split(";", -1);
                ContentValues v = new ContentValues();
                if (f[0].equals("country")) {
                    v.put("code", f[1]);
                    v.put("name", f[2]);
                    db.insert("countries", null, v);
                } else if (f[0].equals("state")) {
                    v.put("country", f[1]);
                    v.put("code", f[2]);
                    v.put("name", f[3]);
                    db.insert("states", null, v);
                } else if (f[0].equals("city")) {
                    v.put("country", f[1]);
                    v.put("state", f[2]);
                    v.put("name", f[3]);
                    v.put("latitude", Double.parseDouble(f[4]));
                    v.put("longitude", Double.parseDouble(f[5]));
                    v.put("zone", f[6]);
                    db.insert("cities", null, v);
                }
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new IllegalStateException("geo.txt", e);
        } finally {
            db.endTransaction();
        }
    }

    private List<String> names(String sql, String... args) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        }
        return names;
    }

    public String[] getCountryNames() {
        return names("SELECT name FROM countries ORDER BY name").toArray(new String[0]);
    }

    /** @return the country's code; sets stateCount to its number of states */
    public String getCountryCode(String name) {
        String code = DatabaseUtils.stringForQuery(getReadableDatabase(), "SELECT code FROM countries WHERE name = ?", new String[]{name});
        stateCount = (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "states", "country = ?", new String[]{code});
        return code;
    }

    public List<String> getStates(String countryCode) {
        return names("SELECT name FROM states WHERE country = ? ORDER BY name", countryCode);
    }

    public String getStateCode(String countryCode, String stateName) {
        List<String> codes = names("SELECT code FROM states WHERE country = ? AND name = ?", countryCode, stateName);
        return codes.isEmpty() ? "" : codes.get(0);
    }

    public List<String> getCities(String countryCode, String stateCode) {
        return names("SELECT name FROM cities WHERE country = ? AND state = ? ORDER BY name", countryCode, stateCode);
    }

    /** Sets placeCode (the city's time zone), latitude and longitude; false for a city not in the list. */
    public boolean findCity(String countryCode, String stateCode, String city) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT zone, latitude, longitude FROM cities WHERE country = ? AND state = ? AND name = ?",
                new String[]{countryCode, stateCode, city})) {
            if (!cursor.moveToFirst()) return false;
            placeCode = cursor.getString(0);
            latitude = cursor.getDouble(1);
            longitude = cursor.getDouble(2);
            return true;
        }
    }

    /**
     * Sets gmtOffset (standard offset) and dstOffset (daylight saving in force) at the local date and hour
     * "yyyyMMddHH", from the rules of the time zone placeCode; the rules already hold the hemisphere.
     */
    public void computeTimeOffsets(String placeCode, String localDateHour, double latitude) {
        TimeZone zone = TimeZone.getTimeZone(placeCode);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH", Locale.ENGLISH);
        format.setTimeZone(zone);
        try {
            Date date = format.parse(localDateHour);
            dstOffset = zone.inDaylightTime(date) ? zone.getDSTSavings() / 3600000.0 : 0.0;
            gmtOffset = zone.getOffset(date.getTime()) / 3600000.0 - dstOffset;
        } catch (ParseException e) {
            throw new IllegalArgumentException(localDateHour, e);
        }
    }
}
