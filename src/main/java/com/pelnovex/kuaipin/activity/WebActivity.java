/*
 * Shows the page named by the "url" extra in a WebView, with a back button that closes the screen.
 */
package com.pelnovex.kuaipin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pelnovex.kuaipin.R;

public class WebActivity extends Activity implements View.OnClickListener {
	private Button btn_back;
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().hide();
		setContentView(R.layout.web_layout);
		init();
		setEvent();
	}

	private void init() {
		btn_back = (Button) findViewById(R.id.btn_back);
		findViewById(R.id.btn_option).setVisibility(View.GONE);
		webview = (WebView) findViewById(R.id.webview);
		// 链接在本页内打开
		webview.setWebViewClient(new WebViewClient());
		// The page is loaded once during init, and the "url" extra is the only source of the
		// address.
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	private void setEvent() {
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
