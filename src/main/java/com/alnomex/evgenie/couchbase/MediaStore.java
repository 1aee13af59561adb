/*
 * Stores media items as Couchbase Lite documents, with their content held as attachments.
 * saveMedia writes the properties and one attachment per media input in a single new revision,
 * then reloads the document through getMedia so the returned object carries its attachments.
 * updateMedia merges changed properties, deleteMedia removes the document and requests compaction,
 * and getMedia rebuilds a media object from the current revision.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaStore {

    final static Logger logger = LoggerFactory.getLogger(MediaStore.class);
    
    /**
     * Returns the reloaded media on success, which is null if the reload finds nothing, and the
     * unchanged input on any exception.
     */
    public static EvgenieMedia saveMedia(EvgenieMedia mediaToSave) {
        List<File> filesToDelete = null;
        // Only streams this method opens from file paths are tracked and closed here; streams
        // supplied by an input are left to their owner.
        List<InputStream> streamsToClose = new ArrayList<>();
        EvgenieMedia createdMedia = mediaToSave;
        try {
            String docId = DocumentUtils.generateId("Media");

            Document myDocument = DatabaseManager.getInstance().getDatabase().getDocument(docId);

            DocumentUtils.recordEventStateWhenShared(mediaToSave);
            // All attachments go into one unsaved revision, so nothing is stored until the save at
            // the end succeeds.
            UnsavedRevision newRev = myDocument.createRevision();
            newRev.setProperties(mediaToSave);
            filesToDelete = new ArrayList<>();

            if (mediaToSave.getMediaInputs() != null) {
                for (EvgenieMedia.EvgenieMediaInput input : mediaToSave.getMediaInputs()) {

                    File f = null;
                    InputStream inputStream = null;
                    String mediaFileName = null;
                    if (input.getFilePath() != null) {
                        f = new File(input.getFilePath());
                        inputStream = new FileInputStream(f);
                        streamsToClose.add(inputStream);
                        mediaFileName = f.getName();
                    } else if (input.getInputStream() != null) {
                        inputStream = input.getInputStream();
                        mediaFileName = input.getFileName();
                    } else {
                        logger.error("##########Can't find the content of the media " + docId);
                    }

                    // The content type falls back in order: the input's MIME type, then a guess
                    // from the file name, then "application/octet-stream". For example, a null
                    // type with the name "photo.jpg" uses whatever guessMimeType returns for that
                    // name.
                    String mediaFileContentType = input.getMimeType();
                    if (mediaFileContentType == null) {
                        mediaFileContentType = GeneralUtils.guessMimeType(mediaFileName);
                    }
                    if (mediaFileContentType == null) {
                        mediaFileContentType = "application/octet-stream";
                    }

                    newRev.setAttachment(mediaFileName, mediaFileContentType, inputStream);

                    // Files given by path are queued for deletion, which happens only after the
                    // save succeeds.
                    if (input.getFilePath() != null) {
                        filesToDelete.add(new File(input.getFilePath()));
                    }
                }
            }

            newRev.save();
            createdMedia = MediaStore.getMedia(myDocument.getId());
        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
            return mediaToSave;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return mediaToSave;
        } finally {
            for (InputStream stream : streamsToClose) {
                try {
                    stream.close();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }

        // Source files are deleted only after a successful save, because both catch blocks return
        // before this step. A deletion failure is logged and does not change the result.
        try {
            GeneralUtils.deleteAllSecurely(filesToDelete);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return createdMedia;
    }

    /**
     * A null media is ignored. When the share state differs from the stored one, the event state
     * is recorded on the media before its entries are merged over the stored properties.
     */
    public final void updateMedia(final EvgenieMedia mediaToUpdate) {
        if (mediaToUpdate != null) {
            try {
                Document mediaDocument = DatabaseManager.getInstance().getDatabase().getExistingDocument(mediaToUpdate.getId());
                if (mediaDocument != null && mediaDocument.getProperties() != null) {
                    EvgenieMedia existingMedia = new EvgenieMedia(mediaDocument.getProperties());
                    boolean dataShareStateChanged = mediaToUpdate.getShareState() != existingMedia.getShareState();
                    if (dataShareStateChanged) {
                        DocumentUtils.recordEventStateWhenShared(mediaToUpdate);
                    }
                }
                Document doc = DatabaseManager.getInstance().getDatabase().getExistingDocument(mediaToUpdate.getId());
                if (doc != null) {
                    doc.update(new Document.DocumentUpdater() {
                        @Override
                        public boolean update(UnsavedRevision newRev) {
                            Map<String, Object> propertiesMap = newRev.getUserProperties();
                            propertiesMap.putAll(mediaToUpdate);
                            DocumentUtils.updateRevisionProperties(newRev, propertiesMap);
                            return true;
                        }
                    });
                } else {
                    logger.warn("Can't find EvgenieMedia " + mediaToUpdate.getId());
                }
            } catch (CouchbaseLiteException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * After a successful delete, DatabaseManager.markCompactNeeded is called. In Couchbase Lite,
     * compaction is what discards old revisions and attachment data no longer referenced.
     */
    public static void deleteMedia(EvgenieMedia media) {
        if (media != null) {
            try {
                Document doc = DatabaseManager.getInstance().getDatabase().getExistingDocument(media.getId());
                if (doc != null) {
                    doc.delete();
                    DatabaseManager.getInstance();
                    DatabaseManager.markCompactNeeded();
                } else {
                    logger.warn("Can't find EvgenieMedia " + media.getId());
                }
            } catch (CouchbaseLiteException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns null for a missing document, a document without a current revision, or any
     * exception. The attachment-aware constructor is used only when the revision has at least one
     * attachment.
     */
    public static EvgenieMedia getMedia(String mediaId) {
        try {
            Document media = DatabaseManager.getInstance().getDatabase().getExistingDocument(mediaId);
            if (media != null && media.getCurrentRevision() != null) {
                List<Attachment> attachments = media.getCurrentRevision().getAttachments();
                if (attachments != null && attachments.size() > 0) {
                    return new EvgenieMedia(media.getProperties(), attachments);
                } else {
                    return new EvgenieMedia(media.getProperties());
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }
}
