/*
 * Shows the help layout and closes when its close view is tapped. The activity returns RESULT_OK
 * with a "returnCode" extra of 1000, and on Android O and later the URI grant flags are removed
 * from the result intent.
 */
package online.dalvalor.miroir3;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

public class Help extends androidx.appcompat.app.AppCompatActivity {

    private void help_fin (View view) {
        Intent i = new Intent();
        // Replaced by the RESULT_OK call below, which is the result code the caller receives.
        setResult(1000, i);
        i.putExtra("returnCode", 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            i.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        setResult(RESULT_OK,i);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        View hlp = findViewById(R.id.id_close);
        hlp.setOnClickListener(view -> help_fin(view));
    }
}
