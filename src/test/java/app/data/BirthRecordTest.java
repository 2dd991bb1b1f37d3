package app.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.storage.UserDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class BirthRecordTest {
    /**
     * Writes a row straight into the users table. The time is stored as four digits, HHMM.
     */
    private static void insert(SQLiteDatabase db, String first, String date, String time, String sex) {
        ContentValues v = new ContentValues();
        v.put("nom", "NAME" + first);
        v.put("prenom", first);
        v.put("date_naissance", date);
        v.put("heure_naissance", time);
        v.put("sexe", sex);
        db.insert("users", null, v);
    }

    @Test
    public void loadAllListsNewestFirstWithFormattedDate() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new UserDatabaseHelper(context).getWritableDatabase();
        insert(db, "Alice", "1980-01-05", "1230", "F");
        insert(db, "Bruno", "1975-11-21", "0805", "H");
        // Closed before loadAll, which opens the database on its own.
        db.close();

        List<BirthRecord> all = BirthRecord.loadAll(context);

        assertEquals(2, all.size());
        // Bruno was inserted last and comes first though born earlier, so newest means last saved.
        // "0805" is shown as 08:05.
        assertEquals("Bruno", all.get(0).getFirstName());
        assertEquals("H", all.get(0).getGender());
        assertEquals("November 21, 1975 (08:05)", all.get(0).getFormattedBirthDate());
        assertEquals("January 5, 1980 (12:30)", all.get(1).getFormattedBirthDate());
    }
}
