/*
 * Hosts a CaptureWebView with a URL bar and toolbar, and turns what the user picks on a page
 * (screenshot, page URL, selected text, images, videos) into capture objects handed to a
 * DownloadCaptureCallback. The callback and the set of typed URLs come from saved state or intent
 * extras, and typed input goes through navigateTo to the web view. The public onPageStarted and
 * onPageFinished methods flip the shared loading flag and do their UI work through runOnUiThread,
 * so they may be called from any thread. Image and video URLs are enqueued with DownloadManager,
 * and the callback gets onDownloadCaptured before onDownloadProgress with the download id.
 */
package com.alnomex.evgeniebrowser;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.model.BrowserCapture;
import com.alnomex.evgenie.model.ImageBrowserCapture;
import com.alnomex.evgenie.model.ScreenShotCapture;
import com.alnomex.evgenie.model.TextBrowserCapture;
import com.alnomex.evgenie.model.UrlCapture;
import com.alnomex.evgenie.model.VideoBrowserCapture;
import com.alnomex.evgeniebrowser.handlers.DummyBrowserHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class CaptureBrowserActivity extends Activity {

	/**
	 * Format for every screenshot; the screenshot handler passes it to Bitmap.compress at quality
	 * 100.
	 */
	public static final Bitmap.CompressFormat screenshotFormat = Bitmap.CompressFormat.JPEG;
	
	/**
	 * Receives every capture; after onCreate it is never null, because a DummyBrowserHandler is
	 * created when none was passed in.
	 */
	DownloadCaptureCallback eventHandler;
	/**
	 * Typed entries for autocomplete, shared with the filter's worker thread; both sides lock on
	 * this set object, so it must not be reassigned after onCreate.
	 */
	private HashSet<String> autocompleteUrls;
	
	AutoCompleteTextView urlEditText;
	CaptureWebView webView;
	private View buttonBack;
	private View buttonNext;
	private ImageButton buttonReload;
	View scaleMinusButton;
	private View scaleResetButton;
	View scalePlusButton;
	private View buttonScreenShot;
	View buttonScale;
	/**
	 * Open scale tooltip or null; cleared by a touch on the tooltip layout or by any scale menu
	 * action.
	 */
	com.nhaarman.supertooltips.ToolTipView scaleTooltip;
	com.nhaarman.supertooltips.ToolTipView moreTooltip;
	private View buttonUrlCapture;
	private View buttonMore;
	private ProgressBar progressBar;
	
	/**
	 * True between onPageStarted and onPageFinished; while it is set, the back and next buttons
	 * stop loading instead of navigating.
	 */
	private boolean loading = false;
	private boolean pageFlag = false;
	
	ToolTipRelativeLayout tooltipLayout;
	View moreTooltipAnchor;

	/**
	 * CSS zoom factor pushed by applyZoom; the menu guards keep it roughly between 0.16 and 4.8,
	 * since each step multiplies by 0.8 or 1.2 only after a range check.
	 */
	float zoomLevel = 1.0f;
	
	View playingVideoLayout;
	private View closeVideoButton;
	private TextView playingVideoText;
	/**
	 * Last video URL reported by onVideoDetected; onPageStarted clears it so the banner never
	 * captures a video from the previous page.
	 */
	String pendingVideoUrl;

	private ArrayAdapter suggestionAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_browser_activity);
		
		// Saved state wins over the launch intent, and both use the same keys, so a recreated
		// activity gets back the handler and history it saved.
		if(savedInstanceState != null) {
			eventHandler = (DownloadCaptureCallback) savedInstanceState
					.getSerializable("CaptureBrowserActivity.EXTRA_BROWSER_EVENT_HANDLER");
			autocompleteUrls = (HashSet) savedInstanceState.getSerializable("CaptureBrowserActivity.EXTRA_BROWSER_AUTOCOMPLETE_LIST");
		}
		else {
			eventHandler = (DownloadCaptureCallback) this.getIntent()
					.getSerializableExtra("CaptureBrowserActivity.EXTRA_BROWSER_EVENT_HANDLER");
			
			autocompleteUrls = (HashSet) getIntent().getSerializableExtra("CaptureBrowserActivity.EXTRA_BROWSER_AUTOCOMPLETE_LIST");
		}
		
		// A DummyBrowserHandler is built with this activity when no handler was passed or
		// restored, so every later resolveUri call has a target.
		if(eventHandler == null) {
			eventHandler = new DummyBrowserHandler(this);
		}
		
		if(autocompleteUrls == null) {
			autocompleteUrls = new HashSet<String>();
		}
		
		
		urlEditText = (AutoCompleteTextView)findViewById(R.id.editTextUrl);
		suggestionAdapter = new UrlSuggestionAdapter();
	    urlEditText.setAdapter(suggestionAdapter);
		
		urlEditText.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Go action navigates; returning false leaves the event unconsumed for
				// default handling.
				if(actionId == EditorInfo.IME_ACTION_GO) {
					String url = urlEditText.getEditableText().toString();
					
					navigateTo(url);
				}
				return false;
			}
		});
		
		urlEditText.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The item comes from the adapter's filtered suggestions list, so the position
				// matches what the drop-down showed.
				String url = (String) urlEditText.getAdapter().getItem(position);
				
				navigateTo(url);
				
				InputMethodManager imm = (InputMethodManager)getSystemService(
					      Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard after a suggestion is picked, since no editor action runs in
				// that case.
				imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
			}
		});
		
		webView = (CaptureWebView)findViewById(R.id.webView);
		webView.setBrowserActivity(this);
		
		buttonBack = findViewById(R.id.buttonBack);
		buttonBack.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// While a page loads, back acts as a stop button; navigation is only tried once
				// loading is false.
				if(loading) {
					webView.stopLoading();
				}
				else {
					if(webView.canGoBack()) {
						webView.goBack();
					}
				}
				
			}
		});
		// Starts disabled; onPageFinished enables it only when the web view has history to go back
		// to.
		buttonBack.setEnabled(false);
		
		buttonNext = findViewById(R.id.buttonNext);
		buttonNext.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if(loading) {
					webView.stopLoading();
				}
				else {
					if(webView.canGoForward()) {
						webView.goForward();
					}
				}
			}
		});
		buttonNext.setEnabled(false);
		
		
		buttonReload = (ImageButton)findViewById(R.id.buttonReload);
		buttonReload.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				webView.reload();
			}
		});
		
		buttonScreenShot = findViewById(R.id.buttonScreenShot);
		buttonScreenShot.setOnClickListener(new OnClickListener() {
			
			// Draws the web view at its current on-screen size into an ARGB bitmap, background
			// first (white when there is none), then compresses it to bytes sent with the page
			// URL. A view with zero width or height makes createBitmap throw
			// IllegalArgumentException, which is caught and logged, and no capture is sent.
			public void onClick(View v) {
				try {
					if(webView != null) {
						String webUrl = webView.getUrl();
						
						Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), 
								webView.getHeight(), 
								Bitmap.Config.ARGB_8888);
						
						Canvas canvas = new Canvas(bitmap);
						Drawable bgDrawable = webView.getBackground();
						if (bgDrawable != null) { 
							bgDrawable.draw(canvas);
						} else {
							canvas.drawColor(Color.WHITE);
						}
						webView.draw(canvas);
						
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						bitmap.compress(screenshotFormat, 100, byteArrayOutputStream);
						byte [] ba = byteArrayOutputStream.toByteArray();
						
						ScreenShotCapture screenShotCapture = new ScreenShotCapture(webUrl, ba);
						eventHandler.resolveUri(screenShotCapture);
					}
				} catch (Exception e) {
	           		Log.e("CaptureBrowserActivity", e.getMessage(), e);
	            }
			}
		});
		
		
		// Called once up front because it assigns scaleMinusButton and scalePlusButton, which
		// onPageStarted and onPageFinished enable and disable before the scale tooltip has ever
		// been opened.
		createScaleMenu();
		buttonScale = findViewById(R.id.buttonScale);
		buttonScale.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// A fresh menu on each click, so the enabled minus, plus and reset states match
				// the current zoomLevel; the button fields then point at this new menu's views.
				View scaleMenu = createScaleMenu();
				
				scaleTooltip = tooltipLayout.showToolTipForView(
						new com.nhaarman.supertooltips.ToolTip()
					    .withContentView(scaleMenu)
					    .withShadow()
					    .withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_TOP), 
					    buttonScale);
				
			}
		});
		
		
		tooltipLayout = (ToolTipRelativeLayout)findViewById(R.id.tooltipframelayout);
		// Any touch on the tooltip layout closes both tooltips; returning false leaves the touch
		// unconsumed.
		tooltipLayout.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				if(scaleTooltip != null) {
					scaleTooltip.remove();
					scaleTooltip = null;
				}
				if(moreTooltip != null) {
					moreTooltip.remove();
					moreTooltip = null;
				}
				return false;
			}
		});
		
		buttonUrlCapture = findViewById(R.id.buttonUrlCapture);
		buttonUrlCapture.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				String webUrl = webView.getUrl();
				
				UrlCapture capture = new UrlCapture(webUrl);
				eventHandler.resolveUri(capture);
			}
		});
		
		progressBar = (ProgressBar)findViewById(R.id.progressBarLoading);
		
		
		
		View closeButton = findViewById(R.id.buttonClose);
		closeButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The web view is paused before finish so it stops its work while the activity
				// goes away.
				webView.onPause();
				finish();
			}
		});
		
		
		playingVideoText = (TextView) findViewById(R.id.textViewCapturePlayingVideo);
		// ORs in the underline flag so the view's other paint flags are kept.
		playingVideoText.setPaintFlags(playingVideoText.getPaintFlags() |   Paint.UNDERLINE_TEXT_FLAG);
		
		playingVideoText.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// Only active after onVideoDetected has stored a URL since the last page start.
				if(pendingVideoUrl != null) {
					captureVideo(pendingVideoUrl);
				}
			}
		});
		
		playingVideoLayout = findViewById(R.id.layoutCapturePlayingVideo);
		closeVideoButton = findViewById(R.id.imageViewCloseCapturePlayingVideo);
		closeVideoButton.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				playingVideoLayout.setVisibility(View.GONE);
			}
		});
		
		
		
		moreTooltipAnchor = findViewById(R.id.viewMoreTooltipAnchor);
		buttonMore = findViewById(R.id.buttonMore);
		
		buttonMore.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The More menu is inflated on each click, and its checkbox starts from the web
				// view's current selection state.
				LayoutInflater layoutInflater = 
					    (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
	   	     	View moreMenu = layoutInflater.inflate(R.layout.layout_more_menu, null);
	   	     	android.widget.LinearLayout.LayoutParams layoutParams = 
	   	     			new LinearLayout.LayoutParams(
	   	     				(int)getResources().getDimension(R.dimen.layout_more_menu_width), 
	   	     				ViewGroup.LayoutParams.WRAP_CONTENT);
	   	     	moreMenu.setLayoutParams(layoutParams);
	   	     	
	   	     	
	   	      	CheckBox checkBox = (CheckBox)moreMenu.findViewById(R.id.checkBoxTagImages);
		   	     checkBox.setChecked(webView.isSelectionEnabled());
		   	     
		   	    checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						webView.setSelectionEnabled(isChecked);
						
						// The more tooltip may already have been closed by a touch or another
						// menu, in which case moreTooltip is null here.
						if(moreTooltip != null) {
							moreTooltip.remove();
							moreTooltip = null;
						}
					}
				});
	   	     	
	   	     	// Anchored to a separate anchor view, not to buttonMore itself.
	   	     	moreTooltip = tooltipLayout.showToolTipForView(
						new com.nhaarman.supertooltips.ToolTip()
					    .withContentView(moreMenu)
					    .withShadow()
					    .withAnimationType(com.nhaarman.supertooltips.ToolTip.AnimationType.FROM_TOP), 
					    moreTooltipAnchor);
	   	     	
			}
			
		});
		
		Toast.makeText(this, "Long click on the text to select and capture", Toast.LENGTH_SHORT).show();
	}

	
	@Override
	protected void onPause() {
		// Guarded in case the view lookup in onCreate did not run or failed.
		if(webView != null) {
			webView.onPause();
		}
		
		super.onPause();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A DummyBrowserHandler is not saved; after recreation onCreate finds no handler and
		// builds a new dummy around the new activity.
		if(!(eventHandler instanceof DummyBrowserHandler)) {
			outState.putSerializable("CaptureBrowserActivity.EXTRA_BROWSER_EVENT_HANDLER", eventHandler);
		}
		outState.putSerializable("CaptureBrowserActivity.EXTRA_BROWSER_AUTOCOMPLETE_LIST", autocompleteUrls);
	}


	/**
	 * Inflates the scale menu at a fixed width from resources. Minus is disabled at zoom 0.2 or
	 * below, plus above 4, and reset is hidden at exactly 1; a disabled button gets no click
	 * listener.
	 */
	final View createScaleMenu() {
		LayoutInflater layoutInflater = 
			    (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
   	     final View scaleMenu = layoutInflater.inflate(R.layout.layout_scale_menu, null);
   	     android.widget.LinearLayout.LayoutParams layoutParams = 
   	     			new LinearLayout.LayoutParams(
   	     				(int)getResources().getDimension(R.dimen.layout_scale_menu_width), 
   	     				ViewGroup.LayoutParams.WRAP_CONTENT);
   	     scaleMenu.setLayoutParams(layoutParams);
   	     
   	     
   	     scaleMinusButton = scaleMenu.findViewById(R.id.buttonScaleMinus);
   	    
   	     //set minus button
   	     if(zoomLevel <= 0.2) {
   	    	 scaleMinusButton.setEnabled(false);
   	     }
   	     else {
   	    	 scaleMinusButton.setOnClickListener(new View.OnClickListener() {
   				
   				public void onClick(View v) {
   					scalePlusButton.setEnabled(true);
   					
   					// Rechecked at click time because zoomLevel may have changed since the menu
   					// was built.
   					if(zoomLevel > 0.2f) {
   						zoomLevel *= 0.8f;
   						
   						// snap back to 100% when close to it
   						if(zoomLevel < 1.199 && zoomLevel > 0.801) {
   							zoomLevel = 1;
   						}
   						
   						applyZoom();
   					}
   					
   					// Every menu action closes the tooltip. A scale menu opened twice may already
   					// have been closed from the other one, in which case scaleTooltip is null here.
   					if(scaleTooltip != null) {
   						scaleTooltip.remove();
   						scaleTooltip = null;
   					}
   				}
   			});
   	    	 
   	     }
   	     
   	     scalePlusButton = scaleMenu.findViewById(R.id.buttonScalePlus);
   	     
   	  //set plus button
	     if(zoomLevel > 4) {
	    	 scalePlusButton.setEnabled(false);
	     }
	     else {
	    	 scalePlusButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					scaleMinusButton.setEnabled(true);
					
					if(zoomLevel <= 4) {
						zoomLevel *= 1.2f;
						
						// snap back to 100% when close to it
						if(zoomLevel < 1.199 && zoomLevel > 0.801) {
							zoomLevel = 1;
						}
						
						applyZoom();
					}
					
					if(scaleTooltip != null) {
						scaleTooltip.remove();
						scaleTooltip = null;
					}
				}
			});
	    	 
	     }
   	     
	     scaleResetButton = scaleMenu.findViewById(R.id.buttonScaleReset);
	     // Exact float equality works here because only the snap and reset paths set zoomLevel
	     // back to 1, and both assign exactly 1.
	     if(zoomLevel == 1) {
	    	 scaleResetButton.setVisibility(View.GONE);
	    	 
	     }
	     else {
	    	 scaleResetButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					zoomLevel=1;
					scaleMinusButton.setEnabled(true);
					scalePlusButton.setEnabled(true);
					applyZoom();
					
					if(scaleTooltip != null) {
						scaleTooltip.remove();
						scaleTooltip = null;
					}
				}
			});
	     }
	     
	     return scaleMenu;
	}
	
	/**
	 * Sets the page body's CSS zoom through a javascript: URL, with the float printed by string
	 * concatenation, e.g. 1.2 becomes "zoom = 1.2;". A new page starts unzoomed until the next
	 * menu action.
	 */
	final void applyZoom() {
		webView.loadUrl("javascript:document.body.style.zoom = " + zoomLevel + ";");
	}
	
	
	final void navigateTo(String url) {
		try {
			if(!isUrl(url)) {
				addToHistory(url);
				url = "https://www.google.com/#q=" + java.net.URLEncoder.encode(url, "UTF-8");
			}
			else {
				url = url.trim();
				addToHistory(url);
				if(!url.startsWith("http://") && !url.startsWith("https://") 
						&& !url.startsWith("ftp://") 
						&& !url.startsWith("ftps://")
						&& !url.startsWith("file://")) {
					url = "http://" + url;
				}
			}
				
			
		} catch (Exception e) {
       		Log.e("CaptureBrowserActivity", e.getMessage());
        }
		webView.loadUrl(url);
	}
	
	/**
	 * Text with a space is never a URL, even with dots, because the fallback checks only run when
	 * java.net.URL throws. Example: "example.com" has no protocol, so it throws, and the dot makes
	 * it true; "a b.com" returns false straight away.
	 */
	private static boolean isUrl(String value) {
		boolean result = false;
		try
		{
			value = value.trim();
			if(!value.contains(" ")) {
				new java.net.URL(value);
				result = true;
			}
		}
		catch (java.net.MalformedURLException e)
		{
			if(value.startsWith("http://")) {
				result = true;
			} else if (value.startsWith("https://")) {
				result = true;
			} else if (value.startsWith("www.")) {
				result = true;
			} else if(value.contains(".")) {
				result = true;
			}
		}
		
		return result;
	}


	/**
	 * Marks loading, forgets any pending video, and on the UI thread shows the progress bar, puts
	 * the new URL in the bar and disables the capture and scale controls until onPageFinished.
	 */
	public final void onPageStarted(final String url) {
		try {
			loading = true;
			pendingVideoUrl = null;
			
			runOnUiThread(new Runnable() {
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
					urlEditText.setText(url);
					urlEditText.dismissDropDown();
					// Guarded separately so a failure here is logged and the video banner below is
					// still hidden.
					try {
						buttonScreenShot.setEnabled(false);
						scaleMinusButton.setEnabled(false);
						scalePlusButton.setEnabled(false);
						buttonScale.setEnabled(false);
						buttonUrlCapture.setEnabled(false);
					} catch (Exception e) {
	               		Log.e("CaptureBrowserActivity", e.getMessage(), e);
	                }
					
					playingVideoLayout.setVisibility(View.GONE);
				}
			});
		} catch (Exception e) {
       		Log.e("CaptureBrowserActivity", "" + e.getMessage(), e);
        }
	}
	
	/**
	 * Locks on the set because performFiltering walks it on the Filter's worker thread.
	 */
	private void addToHistory(String value) {
		synchronized(autocompleteUrls) {
			autocompleteUrls.add(value);
		}
	}


	/**
	 * Clears loading and, on the UI thread, re-enables capture and scale controls and sets back
	 * and next from the web view's history.
	 */
	public final void onPageFinished(final String url) {
		loading = false;
		
		runOnUiThread(new Runnable() {
			public void run() {
				progressBar.setVisibility(View.GONE);
				try {
					buttonScreenShot.setEnabled(true);
					scaleMinusButton.setEnabled(true);
					scalePlusButton.setEnabled(true);
					buttonScale.setEnabled(true);
					buttonUrlCapture.setEnabled(true);
				} catch (Exception e) {
               		Log.e("CaptureBrowserActivity", e.getMessage(), e);
                }
				if(webView.canGoBack()) {
					buttonBack.setEnabled(true);
				}
				else {
					buttonBack.setEnabled(false);
				}
				if(webView.canGoForward()) {
					buttonNext.setEnabled(true);
				}
				else {
					buttonNext.setEnabled(false);
				}
				
				urlEditText.dismissDropDown();
				urlEditText.setText(url);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Hardware back walks the web view's history first and only leaves the activity when there
		// is none.
		if(webView != null && webView.canGoBack()) {
			webView.goBack();
		}
		else {
			super.onBackPressed();
		}
	};


	/**
	 * Null text is ignored; the capture carries the current page URL and null as its third
	 * argument.
	 */
	public final void captureText(String txt) {
		if(txt!=null) {
			
			TextBrowserCapture tc = new TextBrowserCapture(webView.getUrl(), txt, null);
			eventHandler.resolveUri(tc);
		}
	}
	
	/**
	 * A data: URI is decoded in place: for "data:image/png;base64,<digits>" the type is
	 * "image/png" and the part after "base64," is Base64-decoded; without "base64" the part after
	 * the first comma is percent-decoded. A data: URI with no ';' makes substring throw, which is
	 * logged, and nothing is captured.
	 */
	public final void captureImage(String img) {
		if(img!=null) {
			
			String url = webView.getUrl();
			
	    	if(img.startsWith("data:")) { //Base64
	    		try {
	    			String type = img.substring(5, img.indexOf(';'));
		    		int payloadIndex = img.indexOf("base64");
		    		// Skips the 7 characters of "base64,". Without "base64" the payload after the
		    		// first ',' is percent-encoded and is decoded as such.
		    		byte[] imgBytes;
		    		if(payloadIndex >= 0) {
		    			String base64Digits = img.substring(payloadIndex + 7); //cut 'base64,'
		    			imgBytes = Base64.decode(base64Digits, Base64.DEFAULT);
		    		}
		    		else {
		    			imgBytes = Uri.decode(img.substring(img.indexOf(',') + 1)).getBytes("UTF-8");
		    		}
		    		
		    		ImageBrowserCapture ic = new ImageBrowserCapture(
		    				url, null, 
		    				type, 
		    				imgBytes);
		    		eventHandler.resolveUri((BrowserCapture) ic);
					
				} catch (Exception e) {
		       		Log.e("CaptureBrowserActivity", e.getMessage(), e);
		        }
	    		
	    	}
	    	else { //URL
	    		// Any other value is an image URL: the callback gets onDownloadCaptured first,
	    		// then the file is enqueued to the capture's download file and the DownloadManager
	    		// id goes to onDownloadProgress. If enqueueing fails, the capture has already been
	    		// reported and only the error is logged.
	    		String imgUrl = img.trim();
				
	    		if(!"".equals(imgUrl)) {
	    			ImageBrowserCapture ic = new ImageBrowserCapture();
					ic.setUrl(url);
					ic.setImageUrl(imgUrl);
	    			
					eventHandler.onDownloadCaptured(ic);
					
					try {
					DownloadManager manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
					Request request = new DownloadManager.Request(Uri.parse(ic.getMediaUrl()));
					
					request.setDestinationUri(Uri.fromFile(ic.getDownloadFile()));
					long downloadId = manager.enqueue(request);
					eventHandler.onDownloadProgress(ic, downloadId);
					} catch (Exception e) {
						Log.e("CaptureBrowserActivity", "" + e.getMessage(), e);
					}
	    		}
					
	    	}
	    	
		}
	}
	
	
	/**
	 * The page URL is read on the calling thread, and the worker thread only uses that string. A
	 * null or empty videoUrl is ignored, but the emptiness check is made before trimming.
	 */
	public final void captureVideo(String videoUrl) {
		if(videoUrl!=null) {
			String url = webView.getUrl();
			
    		if(!"".equals(videoUrl)) {
    			// Runs off the UI thread, so onDownloadCaptured and onDownloadProgress are called from
    			// a background thread here, not from the UI thread as in captureImage.
    			new Thread() {
    				public void run() {
    					try {
    					VideoBrowserCapture video = new VideoBrowserCapture();
    					video.setUrl(url);
    					video.setVideoUrl(videoUrl.trim());
    					
    					eventHandler.onDownloadCaptured(video);
    					
    					DownloadManager manager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
    					Request request = new DownloadManager.Request(Uri.parse(video.getVideoUrl()));
    					
    					request.setDestinationUri(Uri.fromFile(video.getDownloadFile()));
    					
    					long downloadId = manager.enqueue(request);
    					eventHandler.onDownloadProgress(video, downloadId);
    					} catch (Exception e) {
    						Log.e("CaptureBrowserActivity", "" + e.getMessage(), e);
    					}
    				}
    			}.start();
    		}
					
	    	
		}
	}

	
	
	/**
	 * Serves suggestions, a list that publishResults replaces with each filter result, instead of
	 * ArrayAdapter's own storage.
	 */
	private final class UrlSuggestionAdapter extends ArrayAdapter {
		
		private ArrayList<String> suggestions;
		public UrlSuggestionAdapter() {
			super (CaptureBrowserActivity.this, android.R.layout.simple_dropdown_item_1line);
		}

		@Override
		public final int getCount() {
			return suggestions.size();
		}

		@Override
		public final Object getItem(int position) {
			return suggestions.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// Ids are positions in the current suggestions list, so they change whenever a new
			// filter result arrives.
			return position;
		}
		
		@Override
		public final Filter getFilter() {
			Filter myFilter = new Filter() {
				
				@Override
				protected final FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                    	
                    	ArrayList<String> matches = new ArrayList<String>();
                    	
                    	synchronized(autocompleteUrls) {
                    	for(String curUrl : autocompleteUrls) {
                    		if(curUrl.contains(constraint.toString())) {
                    			matches.add(curUrl);
                    		}
                    	}
                    	}
                    	
                        // Handed to publishResults, which assigns it on the UI thread where
                        // getCount and getItem read it.
                        
                        // Now assign the values and count to the FilterResults
                        // object
                        filterResults.values = matches;
                        filterResults.count = matches.size();
                    }
                    return filterResults;
                }
				
				@Override
				protected final void publishResults(CharSequence contraint, FilterResults results) {
                    // Null values, as from a null constraint, keep the previous list in place.
                    if (results != null && results.values != null) {
                        suggestions = (ArrayList<String>) results.values;
                    }
                    // Zero matches invalidate the list, which lets the drop-down close; otherwise
                    // observers are told the data changed.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
			};
			return myFilter;
		}

	}


	/**
	 * Ignores null or blank URLs; a new detection overwrites any earlier pending URL and shows the
	 * banner on the UI thread.
	 */
	public final void onVideoDetected(final String videoUrl) {
		try {
			if(videoUrl != null && !"".equals(videoUrl.trim())) {
				
				pendingVideoUrl = videoUrl;
				
				runOnUiThread(new Runnable() {
					public void run() {
						playingVideoLayout.setVisibility(View.VISIBLE);
					}
				});
			}
		}
		catch (Exception e) {
			Log.e("CaptureBrowserActivity", e.getMessage(), e);
        }
	}
	
}
