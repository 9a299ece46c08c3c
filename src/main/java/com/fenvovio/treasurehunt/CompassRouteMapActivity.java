/*
 * Shows a route map web page whose URL arrives in the intent's routemap extra, drawn over the game
 * background inside a transparent WebView. The web view client keeps link navigation inside the
 * WebView. It shows a spinner and a loading text from page start to page finish. Caching is
 * disabled and the cache is cleared before the first load, so each open fetches the page again. A
 * close button sets RESULT_OK and finishes; edit-mode touch handling for the route map is attached
 * once the views are ready.
 */
package com.fenvovio.treasurehunt;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvovio.treasurehunt.constants.IntentKeys;
import com.fenvovio.treasurehunt.dataacess.TreasureHuntSqlLiteAccess;
import com.fenvovio.treasurehunt.dto.GameConfigDto;
import com.fenvovio.treasurehunt.dto.ScreenConfigDto;
import com.fenvovio.treasurehunt.utils.EditGameUtils;
import com.fenvovio.treasurehunt.utils.ResourceDisplayUtils;
import com.fenvovio.treasurehunt.utils.UiUtils;

public class CompassRouteMapActivity extends BaseSummaryActivity {

	private TreasureHuntSqlLiteAccess sqlLiteAccess;
	private WebView routeMapWebView;
	private ProgressBar progressSpinner;
	private TextView pageLoad;
	public CompassRouteMapActivity() {
		sqlLiteAccess = new TreasureHuntSqlLiteAccess(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so returning here after a global finish closes the map.
		if (UiUtils.isGlobalFinish(this)) {
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_compass_route_map);
		GameConfigDto gameConfiguration = sqlLiteAccess.getGameConfiguration();
		ScreenConfigDto currentScreen =  sqlLiteAccess.getCurrentScreenConfig();
		// The view with id textViewForPaypal serves here as the loading text that is toggled
		// together with the spinner.
		pageLoad = (TextView) findViewById(R.id.textViewForPaypal);
		routeMapWebView =(WebView) findViewById(R.id.webView2);
		progressSpinner = (ProgressBar)findViewById(R.id.progressBar2);
		// Hidden until onPageStarted first fires.
		progressSpinner.setVisibility(View.GONE);
		routeMapWebView.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = routeMapWebView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		// LOAD_NO_CACHE together with clearCache(true), which also clears disk files, means no
		// earlier copy of the map is reused.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// A wide viewport with overview mode zooms the page out to fit its width, and FAR sets the
		// default zoom to the farthest level.
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		routeMapWebView.clearCache(true);
		// The transparent background lets the game background show behind the page.
		routeMapWebView.setBackgroundColor(Color.TRANSPARENT);
		String url = getIntent().getStringExtra(IntentKeys.routemap.toString());
		ResourceDisplayUtils.loadUrl(this, routeMapWebView, url,	gameConfiguration.getGameBackground());
		ImageView closeButton = (ImageView)findViewById(R.id.closeButton);
		ResourceDisplayUtils.displayImage(closeButton,
				gameConfiguration.getThemeImages().getCloseIcon(), this);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
		// Raises the close button above its siblings, so the WebView cannot cover it.
		closeButton.bringToFront();

		EditGameUtils.addEditModeTouchEventForRouteMap(this, gameConfiguration,
				currentScreen);
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
        @Override
        public void onPageFinished(WebView view, String url)
        {
        	// Both indicators are hidden on finish; since each navigation fires a start and a
        	// finish, they toggle again for redirects and clicked links.
        	progressSpinner.setVisibility(View.GONE);
        	pageLoad.setVisibility(View.GONE);
        	super.onPageFinished(view, url);
        }
        @Override
   	 	public void onPageStarted(WebView view , String url, Bitmap favicon) 
             {       
               progressSpinner.setVisibility(View.VISIBLE);
               pageLoad.setVisibility(View.VISIBLE);
               super.onPageStarted(view, url, favicon);
              
        }
        
    }

}
