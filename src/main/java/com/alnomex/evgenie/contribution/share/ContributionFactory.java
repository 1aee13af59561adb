/*
 * Creates, saves, looks up and checks access to media contributions through the DataAccess
 * singleton, and reads contribution trees through ContributionStore. Browser captures are turned
 * into an EvgenieMedia that is either linked to an already downloaded file or written from
 * in-memory bytes, then wrapped in a MediaContribution and saved at once. Access checks compare a
 * viewer state against the share state of a contribution's parent. Parent ids also drive the walk
 * to a root, and the root id keys the like and comment counts.
 */
package com.alnomex.evgenie.contribution.share;

import com.alnomex.evgenie.couchbase.ContributionStore;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.model.AudioBrowserCapture;
import com.alnomex.evgenie.model.BrowserCapture;
import com.alnomex.evgenie.model.ContributionAction;
import com.alnomex.evgenie.model.DownloadCapture;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvgenieDownloadCapture;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.model.ImageBrowserCapture;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.model.ScreenShotCapture;
import com.alnomex.evgenie.model.TextBrowserCapture;
import com.alnomex.evgenie.model.UrlCapture;
import com.alnomex.evgenie.model.VideoBrowserCapture;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContributionFactory {

  private static final Logger logger = LoggerFactory.getLogger(ContributionFactory.class);

  /**
   * The contribution and the media share one share state: a non-null value is copied onto both
   * before saving, while null leaves both at whatever createMedia set. The contribution is saved
   * before it is returned, with no parent bundle id.
   */
  public static MediaContribution createMediaContribution(String eventId, EvgenieMedia evgenieMedia, String jobId, Integer shareState) {
    MediaContribution mediaContribution = MediaContribution.createMedia(eventId, jobId, null, evgenieMedia);

    if (shareState != null) {
      mediaContribution.setShareState(shareState);
      if (evgenieMedia != null) {
        evgenieMedia.setShareState(shareState);
      }
    }

    DataAccess.getInstance().saveMediaContribution(mediaContribution, true);
    return mediaContribution;
  }

  /**
   * Returns null when no media could be built or any exception is thrown; exceptions are logged
   * and swallowed. The capture type is always BROWSE_SESSION, and only the media type, prefix and
   * extension vary with the capture's class.
   */
  public static MediaContribution createContributionFromCapture(BrowserCapture browserCapture, EvEvent evEvent, String jobId) {
    EvgenieMedia evgenieMedia = null;
    MediaContribution mediaContribution = null;
    EvgenieMedia.EnumMediaCaptureType captureType = EvgenieMedia.EnumMediaCaptureType.BROWSE_SESSION;
    EvgenieMedia.EnumMediaType enumMediatype = EvgenieMedia.EnumMediaType.OTHER;
    String downloadPrefix = "";
    String fileExtension = "";
    String filePath = null;

    // First pass picks the media type and the target path: a screenshot becomes <storage
    // dir>/SCREENSHOT_<uuid>.jpg, while video, audio and content-less image captures reuse their
    // downloaded file's path.
    try {
      if (browserCapture instanceof ScreenShotCapture) {
        enumMediatype = EvgenieMedia.EnumMediaType.IMAGE;
        downloadPrefix = "SCREENSHOT_";
        fileExtension = ".jpg";
      } else if (browserCapture instanceof UrlCapture) {
        enumMediatype = EvgenieMedia.EnumMediaType.URL;
        downloadPrefix = "URLS_";
        fileExtension = ".url";
      } else if (browserCapture instanceof ImageBrowserCapture) {
        enumMediatype = EvgenieMedia.EnumMediaType.IMAGE;
        DownloadCapture downloadCapture = (DownloadCapture)browserCapture;
        if (downloadCapture.getContent() != null) {
          downloadPrefix = "IMGCAPTURE_";
          String fileName = GeneralUtils.getFileName(browserCapture.getMimeType());
          fileExtension = "." + fileName;
        } else
          filePath = (((DownloadCapture)browserCapture).getDownloadFile()).getAbsolutePath();
      } else if (browserCapture instanceof VideoBrowserCapture) {
        enumMediatype = EvgenieMedia.EnumMediaType.VIDEO;
        filePath = ((DownloadCapture)browserCapture).getDownloadFile().getAbsolutePath();
      } else if (browserCapture instanceof AudioBrowserCapture) {
        enumMediatype = EvgenieMedia.EnumMediaType.AUDIO;
        filePath = ((DownloadCapture)browserCapture).getDownloadFile().getAbsolutePath();
      } else if (browserCapture instanceof TextBrowserCapture) {
        enumMediatype = EvgenieMedia.EnumMediaType.TEXT;
        downloadPrefix = "TEXTCAPTURE_";
        fileExtension = ".txt";
      }

      // A fresh random UUID per call keeps generated file names from colliding in the storage dir;
      // kinds with no match keep an empty prefix and extension.
      if (filePath == null)
        filePath = ResourceFacade.getStorageDir().getAbsolutePath() + File.separator + downloadPrefix + UUID.randomUUID().toString() + fileExtension;

      // Checked before the other kinds, so an EvgenieDownloadCapture is always referenced by its
      // existing download file, whatever other type it also is.
      if (browserCapture instanceof EvgenieDownloadCapture) {
        EvgenieDownloadCapture downloadCapture = (EvgenieDownloadCapture)browserCapture;
        evgenieMedia = EvgenieMedia.create(evEvent.getId(), captureType, enumMediatype, browserCapture.getUrl(), null, downloadCapture.getDownloadFile().getAbsolutePath());
      } else if (browserCapture instanceof VideoBrowserCapture || browserCapture instanceof AudioBrowserCapture || browserCapture instanceof ImageBrowserCapture && ((ImageBrowserCapture)browserCapture).getContent() == null) {
        //video/audio/image is already stored as a separate file
        DownloadCapture downloadCapture = (DownloadCapture)browserCapture;
        evgenieMedia = EvgenieMedia.create(evEvent.getId(), captureType, enumMediatype, browserCapture.getUrl(), null, downloadCapture.getDownloadFile().getAbsolutePath());
      } else {
        // Only the file name of the generated path is passed on, not its directory; create
        // receives the bytes as a stream.
        File fileToCreate = new File(filePath);
        if (browserCapture instanceof ScreenShotCapture) {
          ScreenShotCapture shot = (ScreenShotCapture)browserCapture;
          ByteArrayInputStream inputStream = new ByteArrayInputStream(shot.getBitmap());
          evgenieMedia = EvgenieMedia.create(evEvent.getId(), captureType, enumMediatype, browserCapture.getUrl(), null, fileToCreate.getName(), inputStream);
        } else if (browserCapture instanceof UrlCapture) {
          //store url as file content
          ByteArrayInputStream inputStream = new ByteArrayInputStream(browserCapture.getUrl().getBytes());
          evgenieMedia = EvgenieMedia.create(evEvent.getId(), captureType, enumMediatype, browserCapture.getUrl(), null, fileToCreate.getName(), inputStream);
        } else if (browserCapture instanceof DownloadCapture) {
          // A DownloadCapture with no content builds no media, which leads to the warning below.
          if (((DownloadCapture)browserCapture).getContent() != null) {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(((DownloadCapture)browserCapture).getContent());
            evgenieMedia = EvgenieMedia.create(evEvent.getId(), captureType, enumMediatype, browserCapture.getUrl(), null, fileToCreate.getName(), inputStream);
          }
        } else if (browserCapture instanceof TextBrowserCapture) {
          TextBrowserCapture textBrowserCapture = (TextBrowserCapture)browserCapture;
          ByteArrayInputStream inputStream = new ByteArrayInputStream(textBrowserCapture.getText().getBytes());
          evgenieMedia = EvgenieMedia.create(evEvent.getId(), captureType, enumMediatype, browserCapture.getUrl(), null, fileToCreate.getName(), inputStream);
        }
      }

      // The capture's bundle id becomes the third createMedia argument here, unlike
      // createMediaContribution, which passes null.
      if (evgenieMedia != null) {
        String bundleId = browserCapture.getBundleId();
        mediaContribution = MediaContribution.createMedia(evEvent.getId(), jobId, bundleId, evgenieMedia);
        DataAccess.getInstance().saveMediaContribution(mediaContribution, true);
      } else {
        logger.warn("Can't create Media for capture " + browserCapture);
      }
    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

    return mediaContribution;
  }

  public static void saveContribution(MediaContribution mediaContribution) {
    DataAccess.getInstance().saveMediaContribution(mediaContribution, true);
  }

  public static void deleteContribution(MediaContribution mediaContribution) {
    DataAccess.getInstance().saveMediaContribution(mediaContribution);
  }

  public static void hideContribution(MediaContribution mediaContribution) {
    DataAccess.getInstance().deleteMediaContribution(mediaContribution);
  }

  public static MediaContribution findContribution(String jobId) {
    return DataAccess.getInstance().getMediaContribution(jobId);
  }

  public static Set<MediaContribution> findChildContributions(String jobId) {
    return DataAccess.getInstance().getMediaContributions(jobId);
  }

  public static Set<MediaContribution> findContributionsByEvent(String eventId) {
    return DataAccess.getInstance().getMediaContributionsBy(eventId);
  }

  /**
   * Access depends on the parent's share state, not this contribution's own; a contribution with
   * no parent is always accessible, and one whose parent id is not found in the store is not.
   */
  public static boolean isAccessible(MediaContribution contribution, int state) {
    boolean isAccessible = false;
    // A negative viewer state never sees a contribution flagged chan-handled, even a root one.
    if (state < 0 && contribution.isChanHandled()) {
      isAccessible = false;
    } else {
      if (contribution.getParentId() == null)
        isAccessible = true;
      else {
        ContributionStore intStore = new ContributionStore();
        MediaContribution parent = intStore.getContribution(contribution.getParentId());
        if (parent != null)
          isAccessible = checkShareState(parent, state);
      }
    }

    return isAccessible;
  }

  /**
   * A null contribution counts as accessible. With a positive share state, access is granted when
   * that state is at most the given state. With a share state of zero or less, access is granted
   * only for a negative state.
   */
  private static boolean checkShareState(MediaContribution contribution, int state) {
    boolean isAccessible = false;
    if (contribution == null)
      isAccessible  = true;
    else if (contribution.getShareState() > 0) {
      // Integer.MAX_VALUE acts as a state that also admits chan-handled contributions whose share
      // state exceeds it in the ordinary comparison.
      if (contribution.getShareState() <= state || state == Integer.MAX_VALUE && contribution.isChanHandled())
        isAccessible = true;
    } else if (state < 0)
      isAccessible = true;
    return isAccessible;
  }

  /**
   * Unlike isAccessible, this checks the given contribution itself against the event state, with
   * no parent lookup.
   */
  public static boolean isAccessibleForEvent(EvgenieEventData evgenieEventData, MediaContribution mediaContribution) {
    boolean isAccessible;
    isAccessible = checkShareState(mediaContribution, evgenieEventData.getState());
    return isAccessible;
  }


  /**
   * Returns the topmost ancestor, the given contribution itself when a parent id cannot be
   * resolved, or null after a failure or a too-long chain.
   */
  public static MediaContribution findRootContribution(MediaContribution contribution) {
    MediaContribution root = null;

    try {
      MediaContribution itContribution = contribution;
      int cnt = 0;
      while (itContribution != null) {
        if (itContribution.getParentId() == null) {
          root = itContribution;
          break;
        }

        itContribution = ContributionFactory.findContribution(itContribution.getParentId());
        if (itContribution == null) { // parent not found, fall back to the given contribution
          root = contribution;
          break;
        }

        // A root up to ten parent steps away is found; once an eleventh ancestor has been fetched
        // the walk stops and returns null, which also ends any cycle of parent ids.
        if (cnt > 9) { //this must be an error
          root = null;
          break;
        }
        ++cnt;
      }

    } catch (Exception e) {
      logger.error(e.getMessage(), e);
    }

    return root;
  }

  /**
   * Result layout is [comments, likes, current user commented 0/1, current user liked 0/1].
   * Example: a like by the active account, a seen action by another account, and an action that is
   * both liked and seen by another account give [2, 2, 0, 1].
   */
  public static int[] getContributionStats(String rootId) {
    int stats[] = {0, 0, 0, 0};

    List<ContributionAction> actions = DataAccess.getInstance().getContributionActions(rootId);

    int numComments = 0;
    int numLikes = 0;
    boolean myComment = false;
    boolean myLike = false;

    for (int i = 0; i < actions.size(); i++) {
      ContributionAction action = actions.get(i);
      boolean myAction = AccountFacade.isActiveEmail(action.getCreatorMail());
      if (action.getLike()) {
        ++numLikes;
        if (myAction) myLike = true;
      }

      // Actions flagged seen are what this method counts as comments; one action can count as both
      // a like and a comment.
      if (action.getSeen()) {
        if (myAction)
          myComment=true;
        ++numComments;
      }
    }

    stats[0] = numComments;
    stats[1] = numLikes;
    stats[2] = myComment ? 1 : 0;
    stats[3] = myLike ? 1 : 0;



    return stats;
  }

  public static Set<MediaContribution> getAllContributions() {
    ContributionStore store = new ContributionStore();
    return store.getContributionsWithLastEvent();
  }

  /**
   * Builds the tree under root, with highlighted passed along, and flattens it into a map keyed by
   * contribution id.
   */
  public static Map<String, MediaContribution> mapContributions(MediaContribution root, MediaContribution highlighted) {
    ContributionStore store = new ContributionStore();
    return store.buildContributionTree(root, highlighted).buildIdMap();
  }

  public static boolean isRemovableByOwner(MediaContribution contribution) {
    return contribution.getShareState() == - 7 && AccountFacade.isActiveEmail((contribution.getCreatorMail()));
  }

  public static boolean isCreatedByUser(MediaContribution contribution) {
    return AccountFacade.isActiveEmail((contribution.getCreatorMail()));
  }
}
