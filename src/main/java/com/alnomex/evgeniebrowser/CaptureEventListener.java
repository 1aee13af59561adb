package com.alnomex.evgeniebrowser;

/**
 * Interface for capture callbacks from the web page.
 */
public interface CaptureEventListener {
  
  /**
   * Text of the capture.
   */
  void onTextCaptured(String textOnly);
  
  /**
   * Image captured. The URL of the image has been sent. 
   * @param imageUrl
   */
  void onImageCaptured(String imageUrl);
  
  /**
   * Video Caputed. The URL of the video has been sent. 
   */
  void onVideoCaptured(String videoUrl);
  
  /**
   * Notify that a Video element is playing (e.g. that a video is loaded on the page). 
   * @param videoUrl
   */
  public void onVideoPlaying(String videoUrl); 

}
