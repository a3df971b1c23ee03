package jp.zentanex.evebench;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page named by the intent's "URL" extra (the bundled help page).
 */
public class WebViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credit);
		WebView webView = (WebView) findViewById(R.id.webkitWebView);
		webView.loadUrl(getIntent().getStringExtra("URL"));
	}
}
