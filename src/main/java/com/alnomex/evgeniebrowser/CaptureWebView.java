package com.alnomex.evgeniebrowser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.ActionMode;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Webview to view web pages and catpture part of it as text or images.
 */
public class CaptureWebView extends WebView implements CaptureEventListener {
  private static final Logger logger = LoggerFactory.getLogger(CaptureWebView.class);
  private SelectionActionModeCallback actionModeCallback;
  private boolean captureEnabled;
  private boolean selectionEnabled;
  private CaptureBrowserActivity browserActivity;

  // Touch tracking state (currently unused):
  private boolean touchActive = false;
  private float touchStartX = 0.0F;
  private float touchStartY = 0.0F;
  private float touchEndX = 0.0F;
  private float touchEndY = 0.0F;
  
  /**
   * Callback used by the action mode for the selection capture: 
   */
  @Override
  public ActionMode startActionMode(ActionMode.Callback callback) {
    actionModeCallback = new SelectionActionModeCallback(this);
    return super.startActionMode(actionModeCallback);
  }
  
  /**
   * Javascript interface to capture the selected text. 
   */
  protected TextSelectionJavascriptInterface javascriptInterface = null;
  
  /**
   * Activity to use when capture is done.
   */
  protected Context context;
  
  /**
   * Constructor for inflating
   *
   * @param context Context that will host this WebView
   */
  public CaptureWebView(Context context) {
    super(context);
    this.context = context;
    setupWebView(context);
  }

  /**
   * Constructor for inflating
   *
   * @param context Context that will host this WebView
   */
  public CaptureWebView(Context context, AttributeSet attributes) {
    super(context, attributes);
    this.context = context;
    setupWebView(context);
  }

  /**
   * Constructor for inflating
   *
   * @param context Context that will host this WebView
   */
  public CaptureWebView(Context context, AttributeSet attributes, int defaultStyle) {
    super(context, attributes, defaultStyle);
    this.context = context;
    setupWebView(context);
  }

  /**
   * Setup the web view.
   * @param context
   */
  @SuppressLint("JavascriptInterface")
  private void setupWebView(final Context context) {
    selectionEnabled = true;
    captureEnabled = true;

    WebSettings webViewSettings = this.getSettings();
    webViewSettings.setJavaScriptEnabled( true );

    // Enable database
    webViewSettings.setDatabaseEnabled(true);
    webViewSettings.setDomStorageEnabled(true);
    webViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);    
    
    webViewSettings.setAllowFileAccess(true);
    webViewSettings.setAppCacheEnabled(true);
    
    webViewSettings.setLoadWithOverviewMode(true);
    
    setWebChromeClient(new WebChromeClient() {
      @Override
      public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        super.onReceivedTouchIconUrl(view, url,precomposed);
      }

      @Override
      public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
      }

      @Override
      public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        logger.error("###########console:" + consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
      }
    });
    
    // Enable JavaScript
    getSettings().setJavaScriptEnabled(true);
    getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    getSettings().setPluginState(WebSettings.PluginState.ON);
    
    // Add a client when the page is loaded
    setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Call the browserActivity object instered in the webview: 
        if(browserActivity != null) {
          browserActivity.onPageStarted(url);      
        }
        super.onPageStarted(view, url, favicon);
      }
      
      /**
       * Load the javascript when the page is loaded for text selection
       */
      @Override
      public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        
        injectScript(webView, "browser/rangy-core.js");      
        injectScript(webView, "browser/myjs.js");
  
        // Init the javascript
        String initCommand = "javascript:setTimeout(__evgenieInit__, 1000, ";
        initCommand += selectionEnabled + ", " + captureEnabled + ")";
        webView.loadUrl(initCommand);

        // Call the onPageFinished method from the browser activity if and only if the URL is not a data:
        if(!url.startsWith("data:")) {
          // Call the browserActivity object instered in the webview: 
          browserActivity.onPageFinished(url);      
        }      

      }

      
      @Override
      public void onLoadResource(WebView webView, String url) {

      
        super.onLoadResource(webView, url);
      }

      private String injectScript(WebView webView, String script) {
        String encodedJavascript = null;
        InputStream inputStream = null;
        try {
          inputStream = context.getAssets().open(script);
          int size = inputStream.available();
          byte[] buffer = new byte[size];
          inputStream.read(buffer);
          encodedJavascript = Base64.encodeToString(buffer, Base64.NO_WRAP);

          webView.loadUrl("javascript:(function() {" + "var parent = document.getElementsByTagName('head').item(0);" + "var script = document.createElement('script');" + "script.type = 'text/javascript';" + "script.innerHTML = window.atob('" + encodedJavascript + "');" + "parent.appendChild(script);" + "})()");
        } catch (IOException e) {
          logger.error(e.getMessage(), e);
        } finally {
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException e) {
              logger.error(e.getMessage(), e);
            }
          }
        }
        return(encodedJavascript);
      }
    });

    // Create the javascript
    javascriptInterface = new TextSelectionJavascriptInterface(context, this);
      
    // Inject the interface:
    addJavascriptInterface(javascriptInterface, javascriptInterface.getInterfaceName());
    
    loadUrl("http://www.google.com");
  }
  

  /**
   * Callback from the javascript when something is captured. 
   */
  @Override
  public final void onTextCaptured(String text) {
    browserActivity.captureText(text);
  }

  /**
   * Capture the URL of an image: 
   */
  @Override
  public final void onImageCaptured(String imageUrl) {
    browserActivity.captureImage(imageUrl);
  }

  /**
   * Capture the URL of a video:
   */
  @Override
  public final void onVideoCaptured(String videoUrl) {
    browserActivity.captureVideo(videoUrl);
  }
  
  /**
   * Notify the UI that a video is on the page: 
   */
  @Override
  public final void onVideoPlaying(String videoUrl) {
    browserActivity.onVideoDetected(videoUrl);
  }
  
  
  /**
   * Setter for the back pointer to the browser activity: 
   */
  public final void setBrowserActivity(CaptureBrowserActivity browserActivity) {
    this.browserActivity = browserActivity;
  }
  
  /**
   * Enable/Disable selection capture. 
   * @param enabled
   */
  public final void setSelectionEnabled(boolean enabled) {
    selectionEnabled = enabled;
    
    // Force the reload of the page:
    reload();
  }
  
  /**
   * returns true if selection enabled: 
   */
  public final boolean isSelectionEnabled() {
    return selectionEnabled;
  }
  
}
