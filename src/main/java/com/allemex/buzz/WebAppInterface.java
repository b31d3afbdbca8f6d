/*
 * Bridge object that CordovaApp exposes to page scripts as mainApp; its one JavascriptInterface
 * method shows the given text as a short toast.
 */
package com.allemex.buzz;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class WebAppInterface {  
	    Context mContext;
	 
	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c) {
	        mContext = c;
	    }
	 
	    @JavascriptInterface
	    public void showToast(String toast) {
	        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
	    }
	    
	  
	}
