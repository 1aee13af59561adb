/*
 * Binds media contribution data into the views of a ContributionViewHolder, sets up the text input
 * bar used to post messages or replies, and picks layouts and thumbnail sizes for list rows.
 * bindContribution runs bindContributionCard, which sets author, date, state colour, media preview
 * and the edit/delete menu, and then runs bindCounters, which sets comment, like and view counts
 * and the like toggle. loadThumbnail first asks ThumbnailCache by media id and size; on a miss it
 * decodes on an AsyncTask through decodeThumbnail and stores the result in the cache.
 * postTextContribution saves a new contribution, notifies a ContributionCreatedListener and
 * refreshes the parent's counters. recycleViews clears the images and audio state a holder kept
 * from its last binding.
 */
package com.alnomex.evgenie.contribution.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.rey.material.widget.FloatingActionButton;
import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.capture.CaptureHeadOptionsServiceV2;
import com.alnomex.evgenie.config.ConfigEventState;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.contribution.media.ContributionType;
import com.alnomex.evgenie.contribution.media.ThumbnailCache;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventPermissions;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.ContributionAction;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.sync.ServerTimeFacade;
import com.alnomex.evgenie.utils.AppUtils;
import com.alnomex.evgenie.utils.GeneralUtils;
import com.alnomex.evgenie.utils.UiHelper;
import com.alnomex.evgenie.utils.avatar.AvatarLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContributionViewBinder {
    /**
     * Shared logger. Every catch block in this class logs here and swallows the exception, so
     * binding failures show up only in the log.
     */
    static final Logger log = LoggerFactory.getLogger(ContributionViewBinder.class);
    /**
     * Thumbnail width in pixels, read once when the class loads from a dimension resource. The
     * cast drops the fraction, so 96.75 px becomes 96. The application context must already exist
     * when this class is first used.
     */
    private static final int thumbnailWidth = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.contribution_thumbnail_width);

    /**
     * Decodes a bitmap of about the requested size from a local file. For video it grabs a frame
     * with MediaMetadataRetriever and scales it. For images it loads a scaled copy and rotates it
     * to match the EXIF orientation. Callers run it on the thumbnail AsyncTask's background
     * thread, and an IOException goes to that task, which logs it and sets nothing.
     */
    static Bitmap decodeThumbnail(File file, boolean isVideo, int size) throws IOException
    {
        Bitmap myBitmap;

        if (isVideo)
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            Bitmap bitmap;
            try
            {
                // setDataSource and getFrameAtTime can throw on a bad file. The finally block
                // releases the retriever's native resources on both paths.
                retriever.setDataSource(file.getPath());
                bitmap = retriever.getFrameAtTime();
            }
            finally
            {
                retriever.release();
            }

            // The full-size frame is scaled to the target size and then recycled at once, so only
            // the scaled copy stays in memory.
            myBitmap  = AppUtils.scaleBitmap(bitmap, size);
            bitmap.recycle();
        }
        else
        {
            //Loading a scaled image and rotating it by exif
            myBitmap = AppUtils.rotateByExif(AppUtils.loadThumbnail(file.getAbsolutePath(), size), file.getPath());
        }

        // Asks the VM for a collection after each decode. This is only a hint and may do nothing.
        System.gc();

        return myBitmap;
    }

    /**
     * Posts the text from the input field. With no parent contribution it creates a new MSG
     * contribution on the event. With a parent it creates a comment linked to that parent's id.
     * Empty input only shows a toast.
     */
    static void postTextContribution(Activity activity, EvEvent visit, MediaContribution contribution, ContributionViewHolder mHolder, EditText inputEditText, Integer shareState, ContributionCreatedListener contributionCreatedListener)
    {
        if(inputEditText.getText().length()>0)
        {
            MediaContribution newContribution;
            if(contribution==null)
                newContribution = MediaContribution.create(visit.getId(), null, null, ContributionType.MSG, inputEditText.getText().toString());
            else
                newContribution = MediaContribution.createComment(visit.getId(), contribution.getId(), inputEditText.getText().toString());

            // The caller's share state is set before saving, so the stored row already carries it.
            newContribution.setShareState(shareState);
            // The contribution is saved before the listener hears of it, so the listener always
            // sees a stored contribution. The field is cleared only after both steps, so a throw
            // here leaves the typed text in place.
            DataAccess.getInstance().saveMediaContribution(newContribution, false);
            contributionCreatedListener.onContributionCreated(newContribution);
            inputEditText.setText("");

            //Refreshing counters of the replied contribution
            if(contribution!=null)
                bindCounters(visit.getEventData(), contribution, mHolder, false);
        }
        else
        {
            Toast.makeText(activity, R.string.enter_some_text_msg, Toast.LENGTH_SHORT).show();
        }

        // The soft keyboard is hidden on both paths, including the empty-text toast path.
        UiHelper.hideSoftKeyboard(activity);
    }

    /**
     * Fills the card part of a contribution row. If eventData is null, the event is looked up by
     * the contribution's event id. A miss leaves it null, which hides the moderator marks and
     * makes the title step fail and be logged. A non-null mediaListener replaces the default
     * open-attachment click on the media image. bottomListener goes to the bottom data area. A
     * non-null backgroundColor overrides the state colour. Any exception is logged and leaves the
     * card partly bound.
     */
    public static void bindContributionCard(final Activity activity, EvgenieEventData eventData, final MediaContribution contribution, final ContributionViewHolder mHolder, View.OnClickListener mediaListener, View.OnClickListener bottomListener, Integer backgroundColor, boolean showTitle)
    {
        try
        {
            if(eventData==null)
            {
                //If event is not cached then initializing it
                EvEvent event = EventRepositoryHolder.getInstance().getEvent(contribution.getEventId());
                if(event!=null)
                    eventData = event.getEventData();
            }

            // Final copy so the title click listener and the edit menu listener can capture the
            // looked-up event data.
            final EvgenieEventData finalEventData = eventData;

            // Moderator rights decide whether the state stripe and the "new" marker show here, and
            // whether the handled mark shows in bindCounters.
            boolean canModerate= canCurrentUserModerate(finalEventData);

            if(mHolder.bottomDataLayout!=null)
                mHolder.bottomDataLayout.setOnClickListener(bottomListener);

            //Setting shading color on the left side vertical line
            if(mHolder.stateIndicator!=null)
            {
                // Colour choice for moderators, checked in order. Share state -1 gives the "new"
                // colour. Otherwise a to-be-done flag wins, then posted, then the configured state
                // whose value equals the share state as text. Example: share state 3, not 2BD and
                // not posted looks up state "3" and uses its opaque colour, or the "new" colour if
                // no such state exists. Non-moderators get an invisible stripe rather than a gone
                // one, so the layout keeps its space.
                if(backgroundColor==null)
                {
                    if(canModerate)
                    {
                        mHolder.stateIndicator.setVisibility(View.VISIBLE);
                        // 0 is fully transparent in ARGB. Every branch below replaces it before it
                        // is used.
                        int color=0;
                        if(contribution.getShareState() != -1)
                        {
                            if(contribution.getIs2BD())
                                color = EvgenieApplication.getAppContext().getResources().getColor(R.color.contribution_to_be_done_color);
                            else if(contribution.isPosted())
                                color = EvgenieApplication.getAppContext().getResources().getColor(R.color.contribution_posted_color);
                            else {
                                int shareState = contribution.getShareState();
                                ConfigEventState state = EventConfigHolder.getInstance().getStates().getByValue(String.valueOf(shareState));
                                if (state != null)
                                    color = state.getOpaqueColor();
                                else
                                    color = EvgenieApplication.getAppContext().getResources().getColor(R.color.contribution_new_color);
                            }
                        }
                        else
                        {
                            color = EvgenieApplication.getAppContext().getResources().getColor(R.color.contribution_new_color);
                        }
                        mHolder.stateIndicator.setBackgroundColor(color);
                    }
                    else
                    {
                        mHolder.stateIndicator.setVisibility(View.INVISIBLE);
                    }
                }
                else
                    mHolder.stateIndicator.setBackgroundColor(backgroundColor);
            }

            //Showing hidden (2BD or being yet unknown to others) contribution
            if(mHolder.newImage!=null)
            {
                // Share state -1 marks a contribution not yet shared. Only moderators see the
                // marker for it.
                if(canModerate && contribution.getShareState() == -1)
                    mHolder.newImage.setVisibility(View.VISIBLE);
                else
                    mHolder.newImage.setVisibility(View.INVISIBLE);
            }

            String mail = null;
            String creatorName = null;
            //Showing creator name, email and avatar
            if(AccountFacade.isActiveEmail(contribution.getCreatorMail()))
            {
                // Contributions sent from any of the user's active emails show a localised "me"
                // label. The literal "Me" is used when the resource lookup returns null.
                creatorName= ResourceFacade.getString("lang_me");
                if(creatorName==null)
                    creatorName="Me";
            }
            else
                creatorName=contribution.getNonEmptyCreatorName();

            // Mail is read after the name, so the avatar uses it whichever branch picked the name.
            mail =contribution.getCreatorMail();

            if(mHolder.avatarImage!=null)
            {
                if(mail!=null) {
                    // The old picture is cleared and the default avatar set before the loader
                    // runs. A reused view therefore never shows the previous author's avatar while
                    // waiting for the new one.
                    UiHelper.clearImage(mHolder.avatarImage);
                    mHolder.avatarImage.setImageResource(R.drawable.avatar_);
                    AvatarLoader.loadAvatar( mail, mHolder.avatarImage);
                }
                else
                    mHolder.avatarImage.setImageResource(R.drawable.avatar_);
            }

            if(mHolder.userNameText!=null)
            {
                if(creatorName!=null)
                    mHolder.userNameText.setText(creatorName);
                else
                    mHolder.userNameText.setText("");
            }

            //Setting 'time ago string'
            if(mHolder.dateText!=null)
            {
                // The six-day test compares against estimated server time, not the device clock.
                // Example: a contribution created eight days before that time shows a full date,
                // and one created two days before shows a relative string.
                Date serverNow = new Date(ServerTimeFacade.estimateServerTime());
                String agoString;
                if(GeneralUtils.isMoreThanSixDaysApart(contribution.getCreationDate(), serverNow))
                   agoString=DateFormats.formatLongDate(contribution.getCreationDate(), true);
                else
                    agoString = AppUtils.formatRelativeTime(contribution.getCreationDate());

                mHolder.dateText.setText(agoString);
            }

            //1)Disabling the image viewer
            if(mHolder.overlayImage!=null)
                mHolder.overlayImage.setVisibility(View.GONE);

            //2)Disabling the media image
            if(mHolder.mediaImage!=null)
                mHolder.mediaImage.setVisibility(View.GONE);

            //Disabling the thumbnail preview
            if(mHolder.thumbnailImage!=null)
                mHolder.thumbnailImage.setVisibility(View.GONE);

            //Showing expcollapse
            if(mHolder.expandCollapseImage!=null)
                mHolder.expandCollapseImage.setVisibility(View.VISIBLE);

            //Disbling audio widget
            if(mHolder.audioPlayer!=null)
                mHolder.audioPlayer.setVisibility(View.GONE);

            //Disbling video view
            if(mHolder.videoPlayer!=null)
                mHolder.videoPlayer.setVisibility(View.GONE);

            // isRemovable becomes true only in the branch for contributions without attachments,
            // so the delete item can appear only on plain text contributions. mediaIndex stays 0,
            // so only the first attachment is ever shown.
            boolean isRemovable = false;
            int mediaIndex=0;
            //Filling content with data depending on its type
            if(contribution.getMedia()!=null && contribution.getMedia().getAttachments() != null && contribution.getMedia().getAttachments().size()>0) {
                // All media views were set to GONE just above, and each case below turns on only
                // its own views. A holder reused from another media type therefore keeps no stale
                // player or image.
                if(mHolder.mediaLayout!=null)
                    mHolder.mediaLayout.setVisibility(View.VISIBLE);

                final EvgenieMedia myMedia = contribution.getMedia();

                // A null type is handled as OTHER, which shows the generic "open" text and click.
                EvgenieMedia.EnumMediaType myMediaType = myMedia.getType(mediaIndex);
                if(myMediaType==null)
                    myMediaType = EvgenieMedia.EnumMediaType.OTHER;

                //Filling corresponding media data depending on the media type
                switch(myMediaType)
                {
                    case IMAGE: {
                        if(mHolder.mediaImage!=null)
                            mHolder.mediaImage.setVisibility(View.VISIBLE);
                        if(mHolder.thumbnailImage!=null)
                            mHolder.thumbnailImage.setVisibility(View.VISIBLE);
                        if(mHolder.thumbnailImage!=null)
                        {
                            // Images get two sizes: the small thumbnail uses thumbnailWidth and
                            // the large media image uses the shorter screen side. Each size is
                            // cached separately under the same media id.
                            loadThumbnail(mHolder.thumbnailImage, myMedia, thumbnailWidth, false);
                        }
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.show_it));
                        loadThumbnail(mHolder.mediaImage, myMedia, getScreenMinSize(), false);
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_image));
                        break;
                    }
                    case VIDEO: {
                        if(mHolder.mediaImage!=null)
                            mHolder.mediaImage.setVisibility(View.GONE);
                        if(mHolder.videoPlayer!=null)
                        {
                            mHolder.videoPlayer.setVisibility(View.VISIBLE);

                            // The attachment's content URL becomes a File through its URI. A URI
                            // that is not a file URI makes the File constructor throw, and the
                            // outer catch logs it, leaving the rest of the card unbound.
                            File file = new File(myMedia.getAttachments().get(mediaIndex).getContentURL().toURI());

                            // The player is set up in list layout with an empty title. Its own
                            // thumbnail view gets a frame at screen size, decoded as video.
                            mHolder.videoPlayer.setUp(file.getAbsolutePath(), fm.jiecao.jcvideoplayer_lib.JCVideoPlayer.SCREEN_LAYOUT_LIST, "");

                            loadThumbnail(mHolder.videoPlayer.thumbImageView, myMedia, getScreenMinSize(), true);
                        }
                        if(mHolder.thumbnailImage!=null)
                            mHolder.thumbnailImage.setVisibility(View.VISIBLE);
                        if(mHolder.thumbnailImage!=null)
                        {
                            loadThumbnail(mHolder.thumbnailImage, myMedia, thumbnailWidth, true);
                        }

                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.play_it));
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_video));
                        break;
                    }
                    case AUDIO: {
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.play_it));
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_audio));

                        if(mHolder.audioPlayer!=null) {
                            mHolder.audioPlayer.setVisibility(View.VISIBLE);
                            // Audio failures are caught here, so a bad file only leaves the player
                            // without a file while the card binding continues.
                            try {
                                File file = new File(myMedia.getAttachments().get(mediaIndex).getContentURL().toURI());
                                mHolder.audioPlayer.setAudioFile(file);

                            }
                            catch (Exception ex)
                            {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        break;
                    }
                    case TEXT: {
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.read_it));
                        try {
                            // At most 2048 bytes are read for the preview. When the reported
                            // length reaches that limit, an ellipsis is appended to show the text
                            // continues. A shorter result is shown as is. A result of 0 leaves the
                            // message text unchanged.
                            final int maxBytes=2048;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            long readLength = myMedia.readAttachmentToOutputStream(mediaIndex, baos, maxBytes);

                            if(readLength>0)
                            {
                                // The read bytes are decoded as UTF-8 to build the preview string.
                                String text = new String(baos.toByteArray(), "utf-8");
                                if(readLength>=maxBytes)
                                    text+="\u2026";
                                setTextIfPresent(mHolder.messageText, text);
                            }


                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                        }

                        break;
                    }
                    case RICH_TEXT: {
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_rich_text));
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.open_it));
                        // Rich text, PDF, Office and other documents all open through
                        // UiHelper.openMediaContent when the message is tapped. The media layout
                        // still gets the UiHelper.openMedia click set further down.
                        setOpenMediaClick(mHolder.messageText, activity, contribution.getMedia());
                        break;
                    }
                    case URL: {
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.link));
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_link));
                        // Without a source, the placeholder "sent link" text stays and no message
                        // click is set. With a source, the URL replaces the text and a tap opens
                        // it.
                        final String source = myMedia.getSource();
                        if (source != null) {
                            try {
                                setTextIfPresent(mHolder.messageText, source);

                                if(mHolder.messageText!=null)
                                {
                                    View.OnClickListener urlClickListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AppUtils.openUrl(activity, source);
                                        }
                                    };
                                    mHolder.messageText.setOnClickListener(urlClickListener);
                                }

                            } catch (Exception ex) {
                                log.error(ex.getMessage(), ex);
                            }
                        }
                        break;
                    }
                    case VCARD: {
                        // Business cards set only the texts here, so taps go through the media
                        // layout listener set below the switch.
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_bc));
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.show_bc));

                        break;
                    }
                    case PDF: {
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_pdf));
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.open_it));
                        setOpenMediaClick(mHolder.messageText, activity, contribution.getMedia());

                        break;
                    }
                    case MS_WORD: {
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_word_doc));
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.open_it));
                        setOpenMediaClick(mHolder.messageText, activity, contribution.getMedia());

                        break;
                    }
                    case MS_EXCEL: {
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_excel));
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.open_it));
                        setOpenMediaClick(mHolder.messageText, activity, contribution.getMedia());

                        break;
                    }
                    case MS_POWER_POINT: {
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_powerpoint));
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.open_it));
                        setOpenMediaClick(mHolder.messageText, activity, contribution.getMedia());

                        break;
                    }
                    case OTHER: {
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.open_it));
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_document));
                        setOpenMediaClick(mHolder.messageText, activity, contribution.getMedia());

                        break;
                    }
                    default: {
                        // Reached only by enum values not listed above, and handled the same way
                        // as OTHER.
                        setTextIfPresent(mHolder.messageText, EvgenieApplication.getAppContext().getResources().getString(R.string.sent_document));
                        setTextIfPresent(mHolder.actionText, EvgenieApplication.getAppContext().getResources().getString(R.string.open_it));
                        setOpenMediaClick(mHolder.messageText, activity, contribution.getMedia());
                        break;
                    }

                }

                // The caller's media listener is set first. If it is null, the attachment listener
                // below replaces it.
                if (mHolder.mediaImage != null) {
                    mHolder.mediaImage.setOnClickListener(mediaListener);
                }

                View.OnClickListener attachmentClickListener=null;


                // The enclosing branch already requires at least one attachment, so this listener
                // is always created here and the media layout always gets a click.
                if (myMedia != null && myMedia.getAttachments() != null && myMedia.getAttachments().size() > 0 ) {
                    attachmentClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UiHelper.openMedia(myMedia, activity);
                        }
                    };
                }

                if(mHolder.mediaLayout!=null)
                    mHolder.mediaLayout.setOnClickListener(attachmentClickListener);

                if(mHolder.mediaImage!=null && mediaListener==null)
                    mHolder.mediaImage.setOnClickListener(attachmentClickListener);

                // The video player gets the open-attachment click only when no custom media
                // listener was passed.
                if (mHolder.videoPlayer != null && mediaListener==null) {
                    mHolder.videoPlayer.setOnClickListener(attachmentClickListener);
                }


            }
            else {
                // Without attachments the card shows the message text, which is also copied into
                // the edit field when the holder has one. The media image and media layout lose
                // their clicks.
                setTextIfPresent(mHolder.actionText, "");
                setTextIfPresent(mHolder.messageText, contribution.getMessage());


                if(mHolder.messageEditText!=null)
                    mHolder.messageEditText.setText(contribution.getMessage());

                isRemovable = ContributionFactory.isRemovableByOwner(contribution);

                if(mHolder.mediaImage!=null)
                    mHolder.mediaImage.setOnClickListener(null);
                if(mHolder.mediaLayout!=null)
                {
                    // INVISIBLE keeps the media area's space in the layout, unlike GONE.
                    mHolder.mediaLayout.setVisibility(View.INVISIBLE);
                    mHolder.mediaLayout.setOnClickListener(null);
                }
            }

            //Getting originating event subject and setting into a text view
            try {
                // The title has its own try block because finalEventData may be null. A failure
                // here is logged and the menu button below still binds.
                if (mHolder.titleText!=null) {

                    if (showTitle) {

                        mHolder.titleText.setVisibility(View.VISIBLE);

                        String myText="";

                        // Posted contributions read as an outcome of the event, others as a
                        // contribution on it. Tapping the title opens the event detail.
                        if(contribution.isPosted())
                            myText=EvgenieApplication.getAppContext().getResources().getString(R.string.outcome_of_event_title, finalEventData.getTitle());
                        else
                            myText=EvgenieApplication.getAppContext().getResources().getString(R.string.contribution_on_event_title, finalEventData.getTitle());

                        mHolder.titleText.setText(myText);

                        mHolder.titleText.setOnClickListener(new OpenEventDetailClickListener(activity, finalEventData));


                    } else {
                        mHolder.titleText.setVisibility(View.GONE);
                    }
                }
            } catch(Exception ex)
            {
                log.error(ex.getMessage(), ex);
            }

            if (mHolder.actionImage!=null) {

                // Edit is offered to the creator. Delete needs both the no-attachment flag and
                // isRemovableByOwner. With neither allowed, the menu button is hidden.
                boolean allowChanges = ContributionFactory.isCreatedByUser(contribution);
                boolean allowDelete=false;
                if(isRemovable && ContributionFactory.isRemovableByOwner(contribution))
                    allowDelete=true;

                if(allowChanges || allowDelete) {

                    // Final copies so the anonymous click listener can capture the two flags.
                    final boolean finalallowChanges = allowChanges;
                    final boolean finalallowDelete = allowDelete;

                    mHolder.actionImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup is rebuilt from the full menu on each tap, and items that
                            // are not allowed are hidden rather than removed.
                            PopupMenu popup = new PopupMenu(activity, mHolder.actionImage);

                            MenuInflater inflater = popup.getMenuInflater();
                            inflater.inflate(R.menu.contribution_popup_menu, popup.getMenu());
                            if (!finalallowChanges) {
                                MenuItem item = popup.getMenu().findItem(R.id.menuItemEdit);
                                if (item != null)
                                    item.setVisible(false);
                            }

                            if (!finalallowDelete) {
                                MenuItem item = popup.getMenu().findItem(R.id.menuItemDelete);
                                if (item != null)
                                    item.setVisible(false);
                            }


                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.menuItemEdit:

                                            // Edit opens the edit screen with the event id and the
                                            // contribution id.
                                            ContributionEditActivity.start(activity, finalEventData.getId(), contribution.getId());

                                            break;
                                        case R.id.menuItemDelete: {

                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setTitle(R.string.delete_contribution_title);
                                            builder.setMessage(R.string.ask_delete_contribution);
                                            builder.setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Confirming hides the contribution. When the host
                                                    // activity implements ContributionCallback, it is
                                                    // then handed the contribution.
                                                    ContributionFactory.hideContribution(contribution);

                                                    if (activity instanceof ContributionCallback)
                                                        ((ContributionCallback) activity).onContributionSelected(contribution);

                                                }
                                            });
                                            builder.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                    dialog.dismiss();
                                                }
                                            });

                                            builder.show();

                                            break;
                                        }
                                    }

                                    // Returns true for any item, so every click counts as handled.
                                    return true;
                                }
                            });
                            popup.show(); //showing popup menu
                        }
                    });
                }
                else
                    mHolder.actionImage.setVisibility(View.GONE);
            }
        }
        catch(Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }


    }

    /**
     * Sets a click on the given view that opens the media's content in the activity. A null view
     * is skipped.
     */
    private static void setOpenMediaClick(View textView, final Activity activity, final EvgenieMedia media) {
        if(textView!=null)
        {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.openMediaContent(media, activity);
                }
            });
        }
    }

    /**
     * Null-safe setText, because each of the holder's text views is checked for null before use.
     */
    private static void setTextIfPresent(TextView tv, String text)
    {
        if(tv!=null)
            tv.setText(text);
    }

    /**
     * Fills comment, like and view counts and the like toggle for one contribution. Null event
     * data is looked up by event id, as in bindContributionCard. The comment count is the size of
     * the stored reply set, and the other counts come from getContributionStats. Any exception is
     * logged and swallowed.
     */
    public static void bindCounters(EvgenieEventData eventData, final MediaContribution contribution, final ContributionViewHolder mHolder, boolean disableLikes)
    {
        try
        {
            if(eventData==null)
            {
                //If event is not cached then initializing it
                EvEvent event = EventRepositoryHolder.getInstance().getEvent(contribution.getEventId());
                if(event!=null)
                    eventData = event.getEventData();
            }


            boolean canModerate= canCurrentUserModerate(eventData);


            DataAccess dataAccess = DataAccess.getInstance();

            Set<MediaContribution> comments = dataAccess.getMediaContributionsFor(contribution);

            // The stats array holds views at index 0 and likes at index 1. Indexes 2 and 3 are
            // flags for whether the current user viewed and liked it, and any non-zero value
            // counts as true. Example: {12, 4, 1, 0} gives 12 views, 4 likes, seen by the user and
            // not liked.
            int[] counters = ContributionFactory.getContributionStats(contribution.getId());
            int viewsCount=counters[0];
            int likePressedCount=counters[1];
            boolean viewedByUser=counters[2]==0?false:true;
            boolean likedByUser=counters[3]==0?false:true;

            // A null holder skips all view work, so the call then only performs the lookups.
            if (mHolder != null) {

                // Long labels use formatted strings with the count; the small labels below show
                // the bare number.
                setTextIfPresent(mHolder.commentText, EvgenieApplication.getAppContext().getResources().getString(R.string.comments_count, comments.size()));
                setTextIfPresent(mHolder.likeText, EvgenieApplication.getAppContext().getResources().getString(R.string.like_count_2, likePressedCount));
                setTextIfPresent(mHolder.seenText, EvgenieApplication.getAppContext().getResources().getString(R.string.views_count, viewsCount));

                setTextIfPresent(mHolder.commentSmallText, String.valueOf(comments.size()));
                setTextIfPresent(mHolder.likeSmallText, String.valueOf(likePressedCount));
                setTextIfPresent(mHolder.seenSmallText, String.valueOf(viewsCount));

                if(mHolder.likeImage!=null) {
                    if (likedByUser)
                        mHolder.likeImage.setImageResource(R.drawable.ic_favorite_red_500_48dp);
                    else
                        mHolder.likeImage.setImageResource(R.drawable.ic_favorite_border_red_500_48dp);
                }

                if(mHolder.seenImage!=null) {
                    if (viewedByUser)
                        mHolder.seenImage.setImageResource(R.drawable.ic_visibility_blue_500_24dp);
                    else
                        mHolder.seenImage.setImageResource(R.drawable.ic_visibility_off_blue_300_24dp);
                }


                if(mHolder.likeLayout!=null) {
                    // With disableLikes, or when the user cannot access the event data, the like
                    // area's click is removed so a reused holder keeps no older listener.
                    if (disableLikes || !EventPermissions.canAccessEventData(eventData))
                        mHolder.likeLayout.setOnClickListener((View.OnClickListener)null);
                    else {
                        View.OnClickListener likeListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Fetches the user's action for this contribution by id and active
                                // emails. If none comes back, a new one is created as seen and not
                                // liked and saved before toggling.
                                ContributionAction action = DataAccess.getInstance().createContributionAction(contribution.getId(), AccountFacade.getActiveEmails());
                                if (action == null) {
                                    action = ContributionAction.create(contribution);
                                    action.setLike(false);
                                    action.setSeen(true);
                                    DataAccess.getInstance().saveContributionAction(action);
                                }

                                // Flips the like flag, then passes the action to
                                // deleteContributionAction.
                                if (action.getLike())
                                    action.setLike(false);
                                else
                                    action.setLike(true);

                                DataAccess.getInstance().deleteContributionAction(action);

                                final MediaContribution finalContribution = contribution;
                                final ContributionAction finalAction = action;

                                //Counting views and likes of the contribution
                                List<ContributionAction> actions = DataAccess.getInstance().getContributionActions(finalContribution.getId());
                                // Counts are rebuilt from every stored action: each liked action
                                // adds a like and each seen one adds a view. Example: three
                                // actions that are liked/seen, not liked/seen and liked/not seen
                                // give 2 likes and 2 views. Only the like texts are updated
                                // afterwards.
                                int seenCount=0;
                                int likeCount=0;
                                for (int i=0; i<actions.size(); i++) {
                                    if (actions.get(i).getLike())
                                        likeCount++;
                                    if (actions.get(i).getSeen())
                                        seenCount++;
                                }

                                // Same order as the stats array: views at index 0, likes at index
                                // 1.
                                int[] counters = {seenCount, likeCount};

                                if (mHolder.likeImage != null) {

                                    // The heart icon follows the toggled flag of this user's
                                    // action, not the total count.
                                    if (finalAction.getLike())
                                        mHolder.likeImage.setImageResource(R.drawable.ic_favorite_red_500_48dp);
                                    else
                                        mHolder.likeImage.setImageResource(R.drawable.ic_favorite_border_red_500_48dp);
                                }

                                if (mHolder.likeText != null) {
                                    mHolder.likeText.setText(EvgenieApplication.getAppContext().getResources().getString(R.string.like_count, counters[1]));
                                }

                                if(mHolder.likeSmallText!=null)
                                    mHolder.likeSmallText.setText(""+counters[1]);
                            }
                        };
                        mHolder.likeLayout.setOnClickListener(likeListener);
                    }
                }

                //Showing person who handles the contribution
                if(mHolder.sentImage!=null)
                {
                    // Moderators see whether the contribution is handled. Others get an invisible
                    // icon that keeps its space.
                    if(canModerate) {
                        mHolder.sentImage.setVisibility(View.VISIBLE);
                        if(contribution.isChanHandled())
                            mHolder.sentImage.setImageResource(R.drawable.ic_done_all_blue);
                        else
                            mHolder.sentImage.setImageResource(R.drawable.ic_not_done_blue);
                    }
                    else {
                        mHolder.sentImage.setVisibility(View.INVISIBLE);
                    }
                }

            }
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }

    }

    /**
     * Called by postTextContribution after the new contribution has been saved.
     */
    public interface ContributionCreatedListener
    {
        void onContributionCreated(MediaContribution createdContribution);
    }

    /**
     * Sets up the message input bar under a contribution or event. A null visit is looked up
     * through the contribution's event id, so at least one of the two must be given.
     */
    public static void bindInputBar(final Activity activity, EvEvent visit, final MediaContribution contribution, final ContributionViewHolder mHolder, View inputBar, final ContributionCreatedListener contributionCreatedListener, boolean liteMode)
    {
        if(visit==null)
            visit = EventRepositoryHolder.getInstance().getEvent(contribution.getEventId());

        boolean canView = EventPermissions.canViewEvent(visit);

        // editable means the user has either the view right or the edit right. The edit right is
        // checked only when view is missing.
        boolean editable = canView;

        if(editable==false)
            editable= EventPermissions.canEditEvent(visit);

        // The bar shows in lite mode when the user can view or edit, and in normal mode only when
        // the user can view. Otherwise the whole bar is hidden. Example: a user with the edit
        // right but no view right sees the bar only in lite mode.
        if((liteMode && editable) || (liteMode==false && EventPermissions.canViewEvent(visit)))
        {
            FloatingActionButton floatingActionButton = (FloatingActionButton) inputBar.findViewById(R.id.float_button_input);
            ImageView sendMessageButton= (ImageView)inputBar.findViewById(R.id.sendImg);
            final EditText inputEditText = (EditText) inputBar.findViewById(R.id.inputEdt);

            sendMessageButton.setVisibility(View.VISIBLE);

            sendMessageButton.setOnClickListener(new SendMessageClickListener(visit, activity, contribution, mHolder, inputEditText, contributionCreatedListener));


            // The capture button hides only when the user can edit but not view. That case reaches
            // here only in lite mode, so in normal mode the button always shows.
            if(!(editable && !canView)) {
                floatingActionButton.setVisibility(View.VISIBLE);
                final EvEvent finalVisit1 = visit;
                floatingActionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(activity, CaptureHeadOptionsServiceV2.class);
                            EvEvent myVisit = finalVisit1;

                            // The visit's cache is cleared before the visit is put into the intent
                            // for the capture service.
                            myVisit.clearCache();

                            intent.putExtra("com.alnomex.evgenie.EXTRA_VISIT", myVisit);
                            // When replying, the parent contribution's id goes along as an extra.
                            if (contribution != null)
                                intent.putExtra("com.alnomex.evgenie.EXTRA_CONTRIBUTION_ID", contribution.getId());

                            activity.startService(intent);

                        } catch (Exception ex) {
                            log.error(ex.getMessage(), ex);
                        }

                    }
                });
            }
            else
            {
                floatingActionButton.setVisibility(View.GONE);
                floatingActionButton.setOnClickListener(null);
            }

            // Moderators get a different send icon. For a new message, or a reply to a
            // contribution accessible for the event, they also get a "send now" button with its
            // own listener.
            AddressBookPersonEntry self = EventController.findCurrentUserEntry(visit);

            if(self!=null && self.getParticipantRole()!=null && self.getParticipantRole().canModerate())
            {
                sendMessageButton.setImageResource(R.drawable.ic_create_blue_500_36dp);

                if(contribution==null || ContributionFactory.isAccessibleForEvent(visit.getEventData(), contribution)) {
                    View viewSendNow = inputBar.findViewById(R.id.sendImgNow);
                    if (viewSendNow != null) {
                        viewSendNow.setVisibility(View.VISIBLE);

                        viewSendNow.setOnClickListener(new SendMessageNowClickListener(visit, activity, contribution, mHolder, inputEditText, contributionCreatedListener));

                    }
                }
            }
        }
        else
        {
                inputBar.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a full row: the card with no custom media or bottom listener, then the counters.
     * Passing null listeners means the media image opens the attachment.
     */
    public static void bindContribution(final Activity activity, EvgenieEventData eventData, final MediaContribution contribution, final ContributionViewHolder mHolder, Integer backgroundColor, boolean disableLikes, boolean showTitle)
    {
        bindContributionCard(activity, eventData, contribution, mHolder, null, null, backgroundColor, showTitle);

        bindCounters(eventData, contribution, mHolder, disableLikes);
    }

    /**
     * True only when event data exists and the current user's entry has a role that can moderate.
     * Null event data gives false.
     */
    private static boolean canCurrentUserModerate(EvgenieEventData eventData)
    {
        boolean canModerate=false;

        if(eventData!=null)
        {
            AddressBookPersonEntry entry = EventController.findCurrentUserEntry(eventData);
            if(entry!=null && entry.getParticipantRole()!=null && entry.getParticipantRole().canModerate())
                canModerate=true;
        }

        return canModerate;
    }

    /**
     * Shows a thumbnail of the media's first attachment at the given size. A null view or a size
     * of 0 or below does nothing. A cache hit is set at once. Otherwise, if the file exists, the
     * view is emptied and an AsyncTask decodes the bitmap off the main thread, caches it and sets
     * it in onPostExecute. A missing file leaves the view's current image.
     */
    public static void loadThumbnail(ImageView mView, final EvgenieMedia mMedia, int size, final boolean isVideo)
    {
        if(mView!=null && size>0)
        {
            //Checking if thumbnail is in a cache
            Bitmap cachedBitmap = ThumbnailCache.getInstance().getBitmap(mMedia.getId(), size);

            if(cachedBitmap!=null)
                mView.setImageBitmap(cachedBitmap);
            else
            {
                try {

                    final File file = new File(mMedia.getAttachments().get(0).getContentURL().toURI());

                    if (file.exists()) {

                        // Emptying the view first keeps a reused view from showing an older bitmap
                        // while the decode runs.
                        mView.setImageDrawable(null);


                        AsyncTask task1 = new AsyncTask() {

                            // Set from the request in the background step and read in
                            // onPostExecute. AsyncTask runs these in that order, so the main
                            // thread sees the value.
                            public ImageView imageView;

                            @Override
                            protected Object doInBackground(Object[] params) {

                                return loadBitmap((ThumbnailRequest[])params);
                            }

                            @Override
                            protected void onPostExecute(Object o) {
                                Bitmap myBitmap = (Bitmap)o;
                                super.onPostExecute(myBitmap);

                                if (myBitmap != null ) {
                                    imageView.setImageBitmap(myBitmap);
                                }
                            }

                            private Bitmap loadBitmap(ThumbnailRequest... params)
                            {
                                Bitmap myBitmap = null;

                                try {
                                    ThumbnailRequest mRequest= params[0];

                                    imageView=mRequest.image;

                                    // A decode failure is logged and returns null. onPostExecute
                                    // skips null, so the view stays empty.
                                    myBitmap = decodeThumbnail(file, isVideo, mRequest.size);

                                    // Cached under the same media id and size used for the lookup,
                                    // so the next bind of this media at this size is served from
                                    // memory.
                                    ThumbnailCache.getInstance().putBitmap(mMedia.getId(), mRequest.size, myBitmap);


                                }
                                catch(Exception ex)
                                {
                                    log.error(ex.getMessage(), ex);
                                    myBitmap = null;
                                }

                                return myBitmap;
                            }
                        };

                        // Each task gets one request, and the view and size travel inside
                        // ThumbnailRequest.
                        task1.execute(new ThumbnailRequest[]{new ThumbnailRequest(mView, size)});
                    }
                }
                catch(Exception ex)
                {
                    log.error(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Returns the shorter side of the default display in pixels. Example: 1080x1920 gives 1080,
     * and the rotated 1920x1080 also gives 1080, so the size is the same in both orientations.
     */
    public static int getScreenMinSize()
    {
        WindowManager wm = (WindowManager) EvgenieApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int minScreenSize = 0;

        if(size.x<size.y)
            minScreenSize=size.x;
        else
            minScreenSize=size.y;

        return minScreenSize;
    }

    /**
     * Carries the target view and pixel size for one thumbnail task.
     */
    public static final class ThumbnailRequest
    {
        public ImageView image;
        public int size;

        public ThumbnailRequest(ImageView imageView, int size)
        {
            this.image = imageView;
            this.size = size;
        }
    }

    /**
     * Maps a contribution to a view type number. 2 means no media, or media whose first attachment
     * has no type. Image gives 3, audio 4, video 5, and any other type 1. Example: a PDF gives 1.
     */
    public static int getMediaViewType(MediaContribution contribution)
    {
        int mediaViewType=1;

        if(contribution.getMedia()!=null && contribution.getMedia().getType(0)!=null)
        {
            if(contribution.getMedia().getType(0)==null)
                mediaViewType=1;

            else  if(contribution.getMedia().getType(0)== EvgenieMedia.EnumMediaType.IMAGE)
                mediaViewType=3;
            else if(contribution.getMedia().getType(0)==EvgenieMedia.EnumMediaType.VIDEO)
                mediaViewType=5;
            else if(contribution.getMedia().getType(0)==EvgenieMedia.EnumMediaType.AUDIO)
                mediaViewType=4;
            else
                mediaViewType=1;
        }
        else
            mediaViewType=2; //<- text

        return mediaViewType;
    }

    /**
     * Picks the expanded card layout: 3 image, 4 audio, 5 video. Types 1, 2 and any other number
     * use the general layout.
     */
    public static int getExpandedLayout(int mediaViewType)
    {
        int expandedLayoutId=R.layout.contribution_card_view_item_expand;

        switch (mediaViewType)
        {
            case 3: {
                expandedLayoutId = R.layout.contribution_card_view_item_expand_image;
                break;
            }
            case 4: {
                expandedLayoutId = R.layout.contribution_card_view_item_expand_audio;
                break;
            }
            case 5:
                expandedLayoutId = R.layout.contribution_card_view_item_expand_video;
                break;
            default:{
                expandedLayoutId = R.layout.contribution_card_view_item_expand;
                break;
            }
        }


        return expandedLayoutId;
    }

    /**
     * Same mapping for compact layouts. A change to the type numbers must be made in
     * getMediaViewType and in both layout methods.
     */
    public static int getCompactLayout(int mediaViewType)
    {
        int expandedLayoutId=R.layout.contribution_item_expand_new;

        switch (mediaViewType)
        {
            case 3: {
                expandedLayoutId = R.layout.contribution_item_expand_image_new;
                break;
            }
            case 4: {
                expandedLayoutId = R.layout.contribution_item_expand_audio_new;
                break;
            }
            case 5:
                expandedLayoutId = R.layout.contribution_item_expand_video_new;
                break;
            default:{
                expandedLayoutId = R.layout.contribution_item_expand_new;
                break;
            }
        }


        return expandedLayoutId;
    }

    /**
     * Clears the holder's image and video thumbnail and resets the audio player, so a reused
     * holder keeps no bitmaps or loaded audio. Errors are logged.
     */
    public static void recycleViews(ContributionViewHolder mHolder)
    {
        try
        {
            //Clearing the media image
            UiHelper.clearImage(mHolder.mediaImage);

            //Clearing the thumbnail
            UiHelper.clearImage(mHolder.thumbnailImage);

            //Clearing the video thumbnail
            if(mHolder.videoPlayer!=null)
            {
                UiHelper.clearImage(mHolder.videoPlayer.thumbImageView);
            }

            if(mHolder.audioPlayer!=null)
            {
                mHolder.audioPlayer.reset();
            }
        }
        catch (Exception ex)
        {
            log.error(ex.getMessage(), ex);
        }
    }
}
