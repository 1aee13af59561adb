package com.alnomex.evgeniebrowser;

import android.net.Uri;

import com.alnomex.evgenie.model.BrowserCapture;
import com.alnomex.evgenie.model.DownloadCapture;

import java.io.Serializable;

/**
 * Interface for the captured file. 
 */
public interface DownloadCaptureCallback extends Serializable {

  /**
   * Progress monitoring: 
   */
  void onDownloadProgress(final DownloadCapture downloadCapture, final long downloaded);
  
  /**
   * Capture ready: 
   */
  void onDownloadCaptured(DownloadCapture downloadCapture);
  
  /**
   * Resolve the Uri for the given capture. 
   *
   * @return The URI for the capture. 
   */
  Uri resolveUri(BrowserCapture capture);
}
