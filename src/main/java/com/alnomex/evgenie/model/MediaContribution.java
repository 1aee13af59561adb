/*
 * Models one contribution to an event, such as a media capture or a text message, kept in the
 * inherited document map and linked to a parent by id. The static factories fill the fields and
 * set the parent id. That also derives level and root id by looking up the parent through
 * ContributionFactory, so the parent must already be findable. The media object is loaded lazily
 * from MediaStore, while lastEventDate, lastEventContribId and the child set live in plain fields
 * outside the map.
 */
package com.alnomex.evgenie.model;

import com.alnomex.evgenie.contribution.share.ContributionFactory;
import com.alnomex.evgenie.contribution.media.ContributionType;
import com.alnomex.evgenie.couchbase.MediaStore;
import com.alnomex.evgenie.couchbase.DocumentDateComparator;
import com.alnomex.evgenie.sync.ServerTimeFacade;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaContribution extends ContributionBase {
    public static final String DOC_TYPE = "MediaContribution";
    public static final String KEY_MEDIA_ID = "mediaId";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_PARENT_ID = "parentId";
    public static final String KEY_ROOT_CONTRIBUTION_ID = "rootContributionId";
    public static final String KEY_LEVEL = "level";

    private static final Logger logger = LoggerFactory.getLogger(MediaContribution.class);
    private Date lastEventDate;
    private String lastEventContribId;
    /**
     * Children are ordered by DocumentDateComparator; as in any TreeSet, children the comparator
     * rates equal are kept once.
     */
    private Set<MediaContribution> nextLevelChildren = new TreeSet<MediaContribution>(new DocumentDateComparator());
    protected EvgenieMedia media;


    /**
     * Only sets defaults; the document type is left to the factories.
     */
    protected MediaContribution() {
        setCreatorData();
        setMessage("");
        setContributionAction(ContributionType.MEDIA_CAPTURE);
    }

    public MediaContribution(Map<String, Object> map) {
        super(map);
    }

    /**
     * uid becomes the parent id, which also sets level and root id.
     */
    public static MediaContribution create(String eventId, String uid, String bundle, ContributionType action, String message) {
        MediaContribution contribution = new MediaContribution();
        contribution.setEventId(eventId);
        contribution.setBundle(bundle);
        contribution.setContributionAction(action);
        contribution.setMessage(message);
        contribution.setCreationDate(new Date(ServerTimeFacade.estimateServerTime()));
        contribution.setCreatorData();
        contribution.setDocType(DOC_TYPE);
        contribution.setParentId(uid);
        return contribution;
    }

    public static MediaContribution createComment(String eventId, String uid, String comment) {
        MediaContribution contribution = new MediaContribution();
        contribution.setEventId(eventId);
        contribution.setContributionAction(ContributionType.MSG);
        contribution.setParentId(uid);
        contribution.setMessage(comment);
        contribution.setCreationDate(new Date(ServerTimeFacade.estimateServerTime()));
        contribution.setCreatorData();
        contribution.setDocType(DOC_TYPE);
        return contribution;
    }

    /**
     * A null media leaves the media id unset.
     */
    public static MediaContribution createMedia(String eventId, String uid, String evgenieMediaBundleId, EvgenieMedia media) {
        MediaContribution contribution = new MediaContribution();
        contribution.setEventId(eventId);
        contribution.setBundle(evgenieMediaBundleId);
        contribution.setContributionAction(ContributionType.MEDIA_CAPTURE);
        contribution.setMedia(media);
        if (media != null) {
            contribution.setMediaId(media.getId());
        }
        contribution.setCreationDate(new Date(ServerTimeFacade.estimateServerTime()));
        contribution.setCreatorData();
        contribution.setDocType(DOC_TYPE);
        contribution.setShareState(-1);
        contribution.setParentId(uid);
        return contribution;
    }

    /**
     * Example: a null parent id, or one ContributionFactory cannot find, gives level 0 and no
     * root. A parent with id p at level 0 and no root gives level 1 and root p. A child of that
     * gives level 2 and still root p.
     */
    private void setLevelAndRootContributionId() {
        String parentId = getParentId();

        if (parentId == null) {
            setLevel(0);
            setRootContributionId(null);
        } else {
            MediaContribution docFather = ContributionFactory.findContribution(parentId);

            if (docFather == null) {
                setLevel(0);
                setRootContributionId(null);
            } else {
                setLevel(docFather.getLevel() + 1);

                String rootDocId = docFather.getRootContributionId();
                if (rootDocId == null) {
                    rootDocId = docFather.getId();
                }
                setRootContributionId(rootDocId);
            }
        }
    }

    public String getBundle() {
        return (String) get("bundle");
    }

    public void setBundle(String mediaBundleId) {
        put("bundle", mediaBundleId);
    }

    public Date getCreationDate() {
        return getDateValue("creationDate");
    }

    public void setCreationDate(Date creationDate) {
        put("creationDate", creationDate);
    }

    public String getMediaId() {
        return (String) get(KEY_MEDIA_ID);
    }

    public void setMediaId(String mediaId) {
        put(KEY_MEDIA_ID, mediaId);
    }

    /**
     * The media is loaded once and cached in the field; a lookup that returns null is retried on
     * the next call.
     */
    public EvgenieMedia getMedia() {
        if (media == null && getMediaId() != null) {
            new MediaStore();
            media = MediaStore.getMedia(getMediaId());
        }
        return media;
    }

    public void setMedia(EvgenieMedia media) {
        this.media = media;
        if (media != null) {
            setMediaId(media.getId());
        }
    }

    /**
     * The action is held as the enum after a set, or as a String read from a stored map. A String
     * is converted and written back, so later calls take the enum branch. A missing or unknown
     * value gives MEDIA_CAPTURE, and invalid names are logged.
     */
    public ContributionType getContributionAction() {
        try {
            Object action = get("action");
            if (action == null) {
                return ContributionType.MEDIA_CAPTURE;
            }
            if (action instanceof ContributionType) {
                return (ContributionType) action;
            }
            if (action instanceof String) {
                ContributionType ctype = ContributionType.valueOf((String) action);
                setContributionAction(ctype);
                return ctype;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return ContributionType.MEDIA_CAPTURE;
    }

    public void setContributionAction(ContributionType action) {
        put("action", action);
    }

    public String getMessage() {
        return (String) get(KEY_MESSAGE);
    }

    public void setMessage(String message) {
        put(KEY_MESSAGE, message);
    }

    public String getParentId() {
        return (String) get(KEY_PARENT_ID);
    }

    /**
     * also recomputes level and rootContributionId from the parent.
     */
    private void setParentId(String parentId) {
        put(KEY_PARENT_ID, parentId);
        setLevelAndRootContributionId();

    }

    public String getRootContributionId() {
        return (String) get(KEY_ROOT_CONTRIBUTION_ID);
    }

    public void setRootContributionId(String rootContributionId) {
        put(KEY_ROOT_CONTRIBUTION_ID, rootContributionId);
    }

    /**
     * Non-Integer values are parsed from their text. A Long 3 or "3" gives 3; 2.0 fails to parse,
     * is logged and gives 0.
     */
    public int getLevel() {
        Object level = get(KEY_LEVEL);
        if (level == null) return 0;
        if (level instanceof Integer) return (Integer) level;
        try {
            return Integer.parseInt(level.toString());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return 0;
    }

    public void setLevel(int level) {
        put(KEY_LEVEL, level);
    }

    /**
     * Depends only on the message: a null message hashes the text "null", and the result is the
     * decimal String.hashCode.
     */
    public String buildHash() {
        String hash = "";
        hash += getMessage() + "";

        hash = "" + hash.hashCode();


        return hash;
    }

    /**
     * Each getMedia call here may trigger the lazy media load.
     */
    public boolean isVideo() {
        return (getMedia() != null && getMedia().getType(0) != null && EvgenieMedia.EnumMediaType.VIDEO.equals(getMedia().getType(0)));
    }

    public Date getLastEventDate() {
        return lastEventDate;
    }

    public void setLastEventDate(Date d) {
        lastEventDate = d;
    }

    public String getLastEventContribId() {
        return lastEventContribId;
    }

    public void setLastEventContribId(String id) {
        lastEventContribId = id;
    }

    public Set<MediaContribution> getNextLevelChildren() {
        return nextLevelChildren;
    }

    public void setNextLevelChildren(Set<MediaContribution> nextLevelChildren) {
        this.nextLevelChildren = nextLevelChildren;
    }

}
