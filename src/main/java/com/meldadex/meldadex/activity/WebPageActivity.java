/*
 * Loads the address passed as the Intent.EXTRA_TEXT extra into a WebView. It shows a progress
 * dialog each time the activity starts and removes it when a page finishes loading. Stopping the
 * activity clears the WebView cache, and the next start loads the address again.
 */
package com.meldadex.meldadex.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldadex.meldadex.R;

public class WebPageActivity extends Activity 
{
	private WebView webView;
	final private int PROGRESS_DIALOG = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState)  
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.webview_screen);
        
        webView = findViewById(R.id.web_view);
      
        webView.setWebViewClient(new WebViewClient() 
        {
        	@Override
            public void onPageFinished(WebView view, String url) 
            {
                super.onPageFinished(view, url);
                
                // removeDialog discards the dialog instead of only hiding it, so the next
                // showDialog builds a new one through onCreateDialog.
                removeDialog(PROGRESS_DIALOG);
            }
        });
	}
	
	@Override
    protected Dialog onCreateDialog(int dialogNbr) 
	{
        switch (dialogNbr) 
        {
        	case PROGRESS_DIALOG:
        		ProgressDialog progressDialog = new ProgressDialog(this);
         
        		progressDialog.setMessage("Please Wait");
        		return progressDialog;
        		
        	default:
        		return super.onCreateDialog(dialogNbr);
        }
    }
    
	@Override
	protected void onStart()
	{
		super.onStart();

		Intent intent = getIntent();
		
		// The dialog is shown before loadUrl so it covers the whole load until onPageFinished
		// removes it.
		showDialog(PROGRESS_DIALOG);

		webView.loadUrl(intent.getExtras().getString(Intent.EXTRA_TEXT));
	}
	
	@Override
	protected void onStop()
	{
		webView.clearCache(true);
		
		super.onStop();
	}
}
