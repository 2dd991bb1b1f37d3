package storage;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The interpretation texts of the chapter keys, loaded from the asset texts.txt into the app's
 * SQLite database. A text's {N} is the native's first name and {masculine|feminine} a choice by gender.
 */
public class ChapterStore extends SQLiteOpenHelper {
    private static final Pattern CHOICE = Pattern.compile("\\{([^|}]*)\\|([^}]*)\\}");
    private final Application application;

    public ChapterStore(Application application) {
        super(application, "texts.db", null, 1);
        this.application = application;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE texts (key TEXT PRIMARY KEY, text TEXT)");
        load(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** (Re)loads the asset texts.txt. */
    public void migrate() {
        load(getWritableDatabase());
    }

    private void load(SQLiteDatabase db) {
        db.beginTransaction();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(application.getAssets().open("texts.txt"), StandardCharsets.UTF_8))) {
            db.delete("texts", null, null);
            String line;
            while ((line = reader.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab < 0) continue;
                ContentValues values = new ContentValues();
                values.put("key", line.substring(0, tab));
                values.put("text", line.substring(tab + 1));
                db.insert("texts", null, values);
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new IllegalStateException("texts.txt", e);
        } finally {
            db.endTransaction();
        }
    }

    /** @return the text of a key such as "SO1.H" (its gender suffix dropped), or null for a key not held */
    public String getChapterText(String key, String sex, String firstName) {
        int suffix = key.lastIndexOf('.');
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT text FROM texts WHERE key = ?",
                new String[]{suffix < 0 ? key : key.substring(0, suffix)})) {
            if (!cursor.moveToFirst()) return null;
            Matcher choice = CHOICE.matcher(cursor.getString(0).replace("{N}", String.valueOf(firstName)));
            return choice.replaceAll("F".equals(sex) ? "$2" : "$1");
        }
    }
}
