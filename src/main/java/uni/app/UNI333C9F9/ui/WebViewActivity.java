/*
 * Builds a vertical layout in code, with a UiNavBar on top and a WebView filling the rest, then
 * loads the URL from the "url" intent extra. The nav bar's title is never set here.
 */
package uni.app.UNI333C9F9.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the page of the "url" extra under a nav bar. */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiNavBar navBar = new UiNavBar(this, null);
        WebView webView = new WebView(this);
        // With a plain WebViewClient, links open inside this WebView rather than being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(navBar);
        // Height 0 with weight 1 gives the WebView all the height left below the nav bar.
        root.addView(webView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
