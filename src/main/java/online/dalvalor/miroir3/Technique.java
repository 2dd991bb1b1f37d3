package online.dalvalor.miroir3;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.HtmlStyles;

/** The technical data of the chart: the "Technique" report Main stored. */
public class Technique extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textes);
        setTitle(getIntent().getStringExtra("title"));
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        String report = getSharedPreferences("miroir3", MODE_PRIVATE).getString("Technique", "");
        String html = new HtmlStyles(getApplication(), dm).getScreenPageStart() + report + "</div></body></html>";
        WebView web = findViewById(R.id.web_texte);
        web.loadDataWithBaseURL("file://" + getFilesDir().getAbsolutePath() + "/", html, "text/html", "UTF-8", null);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra("last_choice", 9).putExtra("returnCode", 3));
        finish();
        super.onBackPressed();
    }
}
