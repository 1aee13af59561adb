/*
 * Bridge object that page JavaScript reaches under the name TextSelection. Its annotated methods
 * receive captured text, image URLs and video URLs and pass each one to a CaptureEventListener.
 * JavaScript calls arrive on a WebView background thread, so every listener call is posted through
 * the Handler rather than made directly. One further method writes page HTML to a file.
 */
package com.alnomex.evgeniebrowser;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alnomex.evgeniebrowser.mimetype.MediaUtils;

import java.io.File;
import java.io.FileOutputStream;

public class TextSelectionJavascriptInterface {

  /**
   * Also returned by getInterfaceName, which the web view uses as the JavaScript object name.
   */
  private final String interfaceName = "TextSelection";

  @JavascriptInterface
  public String getInterfaceName() {
    return this.interfaceName;
  }

  
  /**
   * Created with no arguments, so it is bound to the Looper of the thread that constructs this
   * object; a thread without a Looper makes construction throw.
   */
  final Handler handler = new Handler();

  Context context;
  private CaptureEventListener listener;

  public TextSelectionJavascriptInterface(Context context, CaptureEventListener listener) {
    this.context = context;
    this.listener = listener;
  }
  
  
  /**
   * Callback called when capturing an image URL. 
   * @param imageUrl
   */
  @JavascriptInterface
  public void captureImage(final String imageUrl) {
    if (listener != null) {
      handler.post(new Runnable() {
        public void run() {
          listener.onImageCaptured(imageUrl);
        }
      });
    }    
  }

  @JavascriptInterface
  public void captureText(final String textOnly, final String textHTML) {
    // Only the plain text reaches the listener; the HTML form is dropped.
    if (listener != null) {
      handler.post(new Runnable() {
        public void run() {
          listener.onTextCaptured(textOnly);
        }
      });
    }
  }
  
  /**
   * Capture a video URL:
   * @param videoUrl
   */
  @JavascriptInterface
  public void captureVideo(final String videoUrl) {
    if (listener != null) {
      handler.post(new Runnable() {
        public void run() {
          listener.onVideoCaptured(videoUrl);
        }
      });
    }    
  }

  /**
   * Method to process the HTML content of the page. 
   */
  @JavascriptInterface
  public void processHTML(String html) {
    // process the html as needed by the app   
    
    FileOutputStream htmlFileOS = null;
    try {
      // Each call writes to the same browser.html in the storage directory and overwrites what was
      // there.
      File htmlFile = new File(MediaUtils.getStorageDirectory(), "browser.html");
      htmlFileOS = new FileOutputStream(htmlFile);
      // getBytes encodes with the platform default charset.
      htmlFileOS.write(html.getBytes());
    } catch (Exception e) {
      Log.e("TextSelectionJavascriptInterface", e.getMessage(), e);
    } finally {
      if (htmlFileOS != null) {
        try {
          htmlFileOS.close();
        } catch (Exception e) {
          Log.e("TextSelectionJavascriptInterface", e.getMessage(), e);
        }
      }
    }
    
  }
  
  /**
   * Notify that a video is playing on the page. 
   */
  @JavascriptInterface
  public void onVideoPlaying(final String videoUrl) {
    // Just call onVideoPlaying
    handler.post(new Runnable() {
      // Posted like the capture callbacks, so the listener runs on the Handler's thread.
      public void run() {
        listener.onVideoPlaying(videoUrl);
      }
    });
  }

  
}
