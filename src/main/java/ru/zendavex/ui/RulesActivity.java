/*
 * Shows the app rules as HTML read from an asset named after the current locale's language. It
 * falls back to English when that language is not in LPApplication.languages.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import ru.dom2.app.R;
import ru.zendavex.app.LPApplication;

public class RulesActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setContentView(R.layout.activity_rules);
        findViewById(R.id.btn_back).setOnClickListener(this);

        WebView viewById = (WebView) findViewById(R.id.txt_rules);
        try {
            String lang = "en";
            // For example, locale "de" loads rules_de.html only if "de" is listed; otherwise
            // rules_en.html is used.
            if (Arrays.asList(LPApplication.languages).contains(LPApplication.currentLocale.getLanguage())) {
                lang = LPApplication.currentLocale.getLanguage();
            }
            InputStream open = getAssets().open("rules_" + lang + ".html");
            byte[] buffer = new byte[open.available()];
            open.read(buffer);
            // The bytes are decoded with the platform default charset, then passed to the WebView
            // declared as UTF-8.
            viewById.loadData(new String(buffer), "text/html", "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * The reverse slide mirrors the one set in onCreate.
     */
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }

}
