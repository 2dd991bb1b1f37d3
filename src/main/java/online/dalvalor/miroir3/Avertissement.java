/*
 * Shows a caution text followed by an error text built from the "message" extra, and hands
 * returnCode 10 back to the caller when the close button is pressed.
 */
package online.dalvalor.miroir3;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Avertissement extends AppCompatActivity
{
    /**
     * Code the caller receives when this screen closes.
     */
    private final int returnCode = 10;

    private void closeWithCode(View ignored)
    {
        // The launching Intent goes back as the result and keeps its extras; on API 26 and later
        // its URI grant flags are cleared.
        Intent retour = getIntent();
        retour.putExtra("returnCode", returnCode);
        if(Build.VERSION.SDK_INT >= 26)
        {
            retour.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            retour.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        setResult(Activity.RESULT_OK, retour);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceStates)
    {
        super.onCreate(savedInstanceStates);
        setContentView(R.layout.avertissement);
        Intent intent = getIntent();
        // If the "message" extra is absent, string concatenation appends the text "null".
        final String message = getResources().getString(R.string.error_info) + intent.getStringExtra("message");
        final String txt = getResources().getString(R.string.caution_fin) + "\n\n" + message;
        final TextView avertir = findViewById(R.id.message_avertissement);
        avertir.setText(txt);
        final Button closeButton = findViewById(R.id.id_bt_fermer);
        closeButton.setOnClickListener(this::closeWithCode);
    }
}
