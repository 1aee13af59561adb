/*
 * Plays one audio file inside a pill-shaped frame with a play/pause button, a seek bar and a
 * remaining-time label. The first tap creates a MediaPlayer for the file given to setAudioFile and
 * prepares it asynchronously; when preparation ends, play() starts the track and a Timer that
 * posts progress and remaining time once a second through a Handler. Dragging the seek bar
 * suspends those updates and seeks when released. reset() releases the player, cancels the timer
 * and returns widgets and counters to zero.
 */
package com.alnomex.evgenie.contribution.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alnomex.evgenie.app.R;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AudioPlayerView view class used to play a contribution audio file:
 *    - Is inflated from the layout /res/layout/audio_player_view.xml (initViews())
 *    - Draws a rounded background from the background_player drawable
 *    - Shows the playback progress and the remaining time
 *    - Releases the player and resets its widgets on reset()
 */
public class AudioPlayerView extends FrameLayout {
    // Class logger
    private static final Logger logger = LoggerFactory.getLogger(AudioPlayerView.class);
    // The media player object instance
    private MediaPlayer player;
    // Handler thread control objects
    private Handler handler;
    /**
     * Runs the progress task on its own background thread; it exists only from play() until a
     * pause, completion or reset cancels it.
     */
    private Timer timer;
    // Player state control flags
    boolean prepared;
    /**
     * True while the user drags the seek bar, so the timer task skips updates that would move the
     * thumb under the finger.
     */
    private boolean seeking = false;
    // The audio track source file
    private File audioFile;
    // The player widgets
    private ImageView playButton;
    SeekBar progressBar;
    TextView timeView;
    // The background bitmap
    private Bitmap background;
    // The current track duration & playback position
    private int durationMs;
    /**
     * Millisecond offset that play() seeks to before starting the player.
     */
    private int position = 0;
    // The width & height of this view
    private int width;
    private int height;
    
    // The constructors
    public AudioPlayerView(final Context context) {
        // Every constructor calls initViews, so the child widgets exist whichever inflation path
        // builds this view.
        super(context);
        initViews();
    }

    public AudioPlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public AudioPlayerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Store our dimensions
        this.width = w;
        this.height = h;
        try {
            // Only when this view has a size
            if (this.width > 0 && this.height > 0){
                // Scale the background to our dimensions
                final Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.background_player);
                // The resource is stretched to exactly width x height, ignoring its aspect ratio,
                // with filtering turned off.
                final Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, this.width, this.height, false);
                sourceBitmap.recycle();
                // Generate our rounded background bitmap
                if(this.background != null && !this.background.isRecycled()){
                    // onSizeChanged runs again on every resize, so the previous background's pixel
                    // memory is freed before a new one replaces it.
                    this.background.recycle();
                }
                // A radius of half the height turns the short ends into semicircles; a 400x120
                // view gets 60 px corners, which gives a pill shape.
                final int myRoundValue = this.height / 2;
                // ARGB_8888 keeps an alpha channel, so the corners outside the mask stay
                // transparent.
                final Bitmap roundedBitmap = Bitmap.createBitmap(scaledBitmap.getWidth(),scaledBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                final Canvas canvas = new Canvas(roundedBitmap);
                final Paint paint = new Paint();
                final Rect rect = new Rect(0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight());
                final RectF rectFizz = new RectF(rect);
                final float roundPx = myRoundValue;
                paint.setAntiAlias(true);
                // Draw the rounded rectangle mask
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(0xff424242);
                canvas.drawRoundRect(rectFizz, roundPx, roundPx, paint);
                // SRC_IN keeps source pixels only where the opaque rounded mask was drawn, so the
                // mask colour itself never shows.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // Draw the scaled bitmap inside the mask
                canvas.drawBitmap(scaledBitmap, rect, rect, paint);
                // The scaled bitmap is recycled only after its pixels have been copied into
                // roundedBitmap, which becomes the background.
                this.background = roundedBitmap;
                final BitmapDrawable ninepatch = new BitmapDrawable(getResources(),this.background);
                // setBackground is used above JELLY_BEAN and the older setBackgroundDrawable
                // otherwise.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    setBackground(ninepatch);
                } else {
                    setBackgroundDrawable(ninepatch);
                }
                // Release resources
                scaledBitmap.recycle();
            }
        } catch (Exception oups) {
            logger.error(oups.getMessage(), oups);
        }
    }
    
    private void initViews() {
        // Inflate the xml layout
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.audio_player_view, null);
        // Add the now created layout to this frame view layout
        final FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The layout is inflated without a parent, then added with MATCH_PARENT params so that it
        // fills this frame.
        addView(view,frame);
        // Store certain views
        this.playButton = (ImageView) view.findViewById(R.id.imageViewPlayer);
        // Add action listener
        this.playButton.setOnClickListener(new OnClickListener() {
            // Toggle between play and pause
            @Override
            public final void onClick(final View v) {
                // If we have a valid media player
                if(AudioPlayerView.this.player != null){
                    // And if it is active, means we stop playing this audio
                    if(AudioPlayerView.this.player.isPlaying()){
                        // While playing, a tap pauses the player; resetUi restores the play icon and
                        // cancels the progress timer, then the position is kept for the resume.
                        if(AudioPlayerView.this.player != null){
                            AudioPlayerView.this.player.pause();
                            resetUi();
                            AudioPlayerView.this.position = AudioPlayerView.this.player.getCurrentPosition();
                        }
                    }
                    // Else we resume the play of this audio
                    else {
                        try {
                            // Is this file prepared ?
                            // If not we need first to prepare the file for playing
                            if(!AudioPlayerView.this.prepared){
                                // Until onPrepared has set prepared, a tap builds a new
                                // MediaPlayer on the music stream from audioFile's path, so
                                // setAudioFile must be called first.
                                AudioPlayerView.this.player.release();
                                AudioPlayerView.this.player = new MediaPlayer();
                                AudioPlayerView.this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                AudioPlayerView.this.player.setDataSource(AudioPlayerView.this.audioFile.getAbsolutePath());
                                // prepareAsync returns at once; the prepared listener later calls
                                // play() and sets prepared, so later taps call play() directly.
                                AudioPlayerView.this.player.prepareAsync();
                                AudioPlayerView.this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                                    @Override
                                    public final void onPrepared(final MediaPlayer mp) {
                                        // Play the track
                                        play();
                                        // Set the prepared flag
                                        AudioPlayerView.this.prepared = true;
                                    }});
                                // At the end of the track the bar is pinned to 100, the timer is
                                // cancelled and the label shows the remaining time, about "-0:00".
                                AudioPlayerView.this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                                    @Override
                                    public final void onCompletion(final MediaPlayer mp) {
                                        AudioPlayerView.this.progressBar.setProgress(100);
                                        resetUi();
                                        AudioPlayerView.this.timeView.setText(getRemainingTimeText());
                                    }});
                            }
                            else {
                                // Play the track
                                play();
                            }
                        } catch (IOException oups) {
                            // setDataSource can throw an IOException, for example for an
                            // unreadable file; it is logged and the tap has no other effect.
                            logger.error(oups.getMessage(), oups);
                        }
                    }
                }
                // Else
                else {
                    // With no player yet, which is the case on the first tap, the same preparation
                    // sequence as above runs.
                    try {
                        // Is this file prepared ?
                        // If not we need first to prepare the file for playing
                        if(!AudioPlayerView.this.prepared){
                            AudioPlayerView.this.player = new MediaPlayer();
                            AudioPlayerView.this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            AudioPlayerView.this.player.setDataSource(AudioPlayerView.this.audioFile.getAbsolutePath());
                            AudioPlayerView.this.player.prepareAsync();
                            AudioPlayerView.this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
                                @Override
                                public final void onPrepared(final MediaPlayer mp) {
                                    // Play the track
                                    play();
                                    // Set the prepared flag
                                    AudioPlayerView.this.prepared = true;
                                }});
                            AudioPlayerView.this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
                                @Override
                                public final void onCompletion(final MediaPlayer mp) {
                                    AudioPlayerView.this.progressBar.setProgress(100);
                                    resetUi();
                                    AudioPlayerView.this.timeView.setText(getRemainingTimeText());
                                }});
                        }
                        else {
                            // Play the track
                            play();
                        }
                    } catch (IOException oups) {
                        logger.error(oups.getMessage(), oups);
                    }
                }
            }});
        // Get the progress bar
        this.progressBar = (SeekBar) view.findViewById(R.id.progressBarAudio);
        // Add listener to support track jumping
        this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Progress changes are ignored here; seeking happens only once the drag ends.
            @Override
            public final void onProgressChanged(final SeekBar seekBar,
                                                final int progress,
                                                final boolean fromUser) {}

            @Override
            public final void onStartTrackingTouch(
                    final SeekBar seekBar) {
                // Flag seeking
                AudioPlayerView.this.seeking = true;
            }

            @Override
            public final void onStopTrackingTouch(
                    final SeekBar seekBar) {
                // Clearing the flag first lets the next timer tick resume updating the bar.
                AudioPlayerView.this.seeking = false;
                // Playing ? If yes seek new track position
                if (AudioPlayerView.this.player != null && AudioPlayerView.this.player.isPlaying()) {
                    // The player seeks only while it is playing; a drag while paused moves the
                    // thumb but not the player.
                    final int progress = seekBar.getProgress();
                    // Converts percent to milliseconds: 25 on a 120000 ms track seeks to 25 *
                    // 1200.0 = 30000 ms.
                    AudioPlayerView.this.player.seekTo((int) (progress * (AudioPlayerView.this.durationMs / 100.0f)));
                }
            }
        });
        // Get the time view
        this.timeView = (TextView) view.findViewById(R.id.textViewTime);

    }


    /*
    *   Releases the player and resets the widgets and the playback state
    */
    public final void reset() {
        try {
            // Release media player
            if(this.player != null){
                // release frees the native player, and player is nulled so that later taps build a
                // new one.
                this.player.release();
                // Let it go
                this.player = null;
            }
            // Reset handler if any
            if(this.handler != null){
                this.handler = null;
            }
            // Cancel timer if any
            if(this.timer != null){
                // Cancelling stops further ticks, so no task posts to the handler after the
                // handler has been dropped.
                this.timer.cancel();
                this.timer = null;
            }
            // Reset view too
            this.progressBar.setProgress(0);
            // The widgets return to zero progress, "0:00" and the play icon, and the counters
            // below are zeroed.
            this.timeView.setText("0:00");
            this.playButton.setImageResource(R.drawable.ic_play_arrow_blue_500_36dp);
            // Reset logic too
            this.durationMs = 0;
            this.position = 0;
            this.seeking = false;
            this.prepared = false;
        } catch (Exception oups) {
            logger.error(oups.getMessage(), oups);
        }
    }
    
    // Setter for the audio file
    public final void setAudioFile(final java.io.File pFile) throws IOException {
        // Store this audio file
        this.audioFile = pFile;
    }


    /**
     * Works out the whole seconds left from durationMs minus the player's current position. Under
     * an hour it prints minutes and seconds, otherwise hours as well. If the player is null or the
     * call fails, the error is logged and an empty string is returned.
     */
    final String getRemainingTimeText() {
        // Compute remaining time
        int remaining = 0;
        String result = "";
        try {
            // For example, a 125000 ms track at 5000 ms leaves 120 s, which prints "-2:00"; 3725 s
            // prints "-1:02:05".
            remaining = (this.durationMs - this.player.getCurrentPosition()) / 1000;
            // Prepare return value
            if (remaining < 3600) {
                result = String.format("-%d:%02d",
                        remaining % 3600 / 60, (remaining % 60));
            } else {
                result = String.format("-%d:%02d:%02d",
                        remaining / 3600, (remaining % 3600) / 60,
                        (remaining % 60));
            }
        } catch (Exception oups) {
            logger.error(oups.getMessage(), oups);
        }
        return result;
    }

    /**
     * Shared by pause and completion: it zeroes position, shows the play icon and cancels the
     * timer, leaving the seek bar and label to the caller.
     */
    final void resetUi() {
        this.position = 0;
        this.playButton.setImageResource(R.drawable.ic_play_arrow_blue_500_36dp);
        if(this.timer != null){
            this.timer.cancel();
            this.timer = null;
        }
    }

    final void play(){
        // Does nothing when there is no player or it is already playing, so a repeated call never
        // starts a second timer; getDuration is read only here, after preparation.
        if(this.player != null && !this.player.isPlaying()){
            // The duration is valid once the player is prepared
            this.durationMs = this.player.getDuration();
            // First set the player position
            this.player.seekTo(this.position);
            // Swap buttons
            this.playButton.setImageResource(R.drawable.ic_pause_blue_500_36dp);
            // Play
            this.player.start();
            // Create a progression handler for the play
            this.handler = new Handler();
            // The Handler created just before binds to the looper of the thread that calls play(),
            // and the timer task posts its widget updates there.
            this.timer = new Timer();
            // Progress update task
            final TimerTask task = new TimerTask(){
                @Override
                public void run() {
                    // Track progress
                    try {
                        // While the user drags, the tick is skipped. Otherwise progress is the
                        // played fraction times 100: 30000 ms of a 120000 ms track gives 25.
                        if(!AudioPlayerView.this.seeking){
                            // Update the current track progression value
                            final int progress = (int) (((float) AudioPlayerView.this.player.getCurrentPosition() / AudioPlayerView.this.durationMs) * 100.0f);
                            // Publish this progress through the handler
                            AudioPlayerView.this.handler.post(
                                    new Runnable(){
                                        @Override
                                        public final void run() {
                                            // Runs on the handler's thread, not the Timer thread,
                                            // so the SeekBar and TextView are changed outside the
                                            // background thread.
                                            if(AudioPlayerView.this.handler == null){
                                                return;
                                            }
                                            AudioPlayerView.this.progressBar.setProgress(progress);
                                            // Set the remaining time text view
                                            AudioPlayerView.this.timeView.setText(getRemainingTimeText());
                                        }
                                    }
                            );
                        }
                    } catch (Exception oups) {
                        logger.error(oups.getMessage(), oups);
                    }
                }
            };
            // The first run comes after 1 s and then every 1 s, until resetUi or reset cancels the
            // timer.
            this.timer.schedule(task, 1000, 1000);
        }
    }
}
