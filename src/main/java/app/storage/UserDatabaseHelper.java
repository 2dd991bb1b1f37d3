/*
 * Creates and opens the single-table SQLite database Users.db at schema version 1, holding each
 * user's name, sex, birth date and time, and place with codes, coordinates and numeric time
 * fields.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class UserDatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper calls onCreate only when Users.db does not exist yet.
     */
    public UserDatabaseHelper(Context context) {
        super(context, "Users.db", null, 1);
    }

    /**
     * With ON CONFLICT REPLACE, a second insert with the same nom and prenom deletes the old row
     * and adds a new one, which gets a fresh id because AUTOINCREMENT never reuses ids.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // UNIQUE(nom,prenom) permet d'eviter les doublons
        sqLiteDatabase.execSQL("CREATE TABLE `users` ( `nom` TEXT, `prenom` TEXT, `sexe` TEXT, `date_naissance` TEXT, `heure_naissance` TEXT, `pays` TEXT, `etat` TEXT, `ville` TEXT, `code_pays` TEXT, `code_etat` TEXT, `dst` TEXT, `latitude` REAL, `longitude` REAL, `dtu` REAL, `ete` REAL, `id` INTEGER PRIMARY KEY AUTOINCREMENT, UNIQUE (nom, prenom) ON CONFLICT REPLACE);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        for (int i = oldVersion; i < newVersion; i++) {
        }
    }
}
