/*
 * Lists the stored birth records and returns the tapped one to the activity that started this
 * screen. onCreate loads all records through BirthRecord.loadAll and binds them with
 * PersonAdapter. A tap saves the choice to the "miroir3" preferences and puts name, date and id
 * into the result, then finishes.
 */
package online.dalvalor.miroir3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.BirthRecord;

import java.util.List;

public class ListeNatifs extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Record id of the last tapped person; reset to 0 in onCreate.
     */
    private long id;
    private ListView listNatif;

    private List<BirthRecord> loadNatifs() {
        return BirthRecord.loadAll(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.liste_natifs);
        id = 0;
        listNatif = findViewById(R.id.listNatif);
        List<BirthRecord> natifs = loadNatifs();
        listNatif.setAdapter(new PersonAdapter(this, natifs, R.layout.row_natif));
        listNatif.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BirthRecord person = (BirthRecord) listNatif.getAdapter().getItem(position);
        String na = person.getLastName();
        String pr = person.getFirstName();
        String dn = person.getFormattedBirthDate();
        this.id = person.getRecordId();
        SharedPreferences preferences = getSharedPreferences("miroir3", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Stored as "last:first:date:id", joined by colons, with type_natif set to 1.
        editor.putString("natif", person.getLastName() + ":" + person.getFirstName() + ":" + person.getFormattedBirthDate() + ":" + person.getRecordId());
        editor.putInt("type_natif", 1);
        editor.apply();
        // The launching intent is reused as the result, so any extras it already carried travel
        // back with these.
        Intent intent = getIntent();
        intent.putExtra("nom", na);
        intent.putExtra("prenom", pr);
        intent.putExtra("date_naissance", dn);
        intent.putExtra("id", this.id);
        intent.putExtra("type_natif", 1);
        intent.putExtra("returnCode", 2);
        // From API 26 the URI read and write grant flags are removed from the reused intent before
        // it is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
