/*
 * Shows the app's bundled help pages in a WebView, choosing the Italian or English asset folder
 * from the device locale. A checkbox writes the "no_guida" preference, which BluetoothChat reads
 * at startup to decide whether to open this guide. Back moves through page history before closing,
 * and the WebView state is saved and restored when the activity is recreated.
 */
package com.telbero.NavalBattle;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import java.util.Locale;

/**
 * Questa activity mostra la guida in una webview.
 *
 */
public class WebViewActivity extends Activity {
	private WebView webView;
	
	/**
	 * Any default language code containing "it" maps to "it" and every other code falls back to
	 * "en", so only these two asset folders are ever loaded.
	 */
	private String currentLanguage() {
		String  lingua =Locale.getDefault().getLanguage();
 
		// Il formato è it o en
		 if(lingua.contains("it"))
		    return "it";
		else
		    return "en";
	}
	
	@Override
	public void onBackPressed() {
		// Back steps through page history only while the WebView has focus and has somewhere to go
		// back to; otherwise the activity closes.
		if(webView.isFocused() && webView.canGoBack()) {
			webView.goBack();
		}
		else {
			super.onBackPressed();
			this.finish();
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		this.webView =  (WebView) findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        
        webSettings.setBuiltInZoomControls(true);
        
        // The empty onReceivedError body means load errors get no extra handling here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	
            }
        }); 
        // Controlliamo che l'utente voglia o meno visualizzare questa guida
        final CheckBox noGuidaCheck = (CheckBox) findViewById(R.id.no_guida_chk);
        noGuidaCheck.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Each click stores the box's current checked state, so unchecking it turns the
				// startup guide back on.
				SharedPreferences.Editor editor = 
						PreferenceManager.getDefaultSharedPreferences(WebViewActivity.this.getBaseContext()).edit();
		        editor.putBoolean("no_guida", noGuidaCheck.isChecked());
		        editor.commit();
				
			}
		});
        // Once the guide is disabled, the checkbox is hidden whenever the guide is opened.
        boolean noNeedGuide = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).getBoolean("no_guida", false);
        if(noNeedGuide)
        	noGuidaCheck.setVisibility(View.GONE);
        else
        	noGuidaCheck.setVisibility(View.VISIBLE);
        // For example, an Italian locale loads it/index.htm from the app assets.
        webView.loadUrl("file:///android_asset/"+currentLanguage()+"/index.htm");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		 // Restore the state of the WebView
	    webView.restoreState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the state of the WebView
	    webView.saveState(outState);
	}
}
