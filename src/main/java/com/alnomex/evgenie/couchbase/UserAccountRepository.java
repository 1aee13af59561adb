/*
 * Keeps one user-account document per device state, together with an avatar image stored as an
 * attachment on that same document. getUserAccountDocId chooses the document for saveUserAccount,
 * getUserAccount, saveAvatar and getAvatar. updateUserAccount instead uses the id carried by the
 * account. Both avatar methods call getUserAccount to build the attachment name from the main
 * email, so the account must already be stored before an avatar is saved or read. Errors are
 * mostly logged rather than thrown.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.Attachment;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Revision;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.model.UserAccount;
import com.alnomex.evgenie.model.UserAvatar;
import com.alnomex.evgenie.resources.ResourceFacade;
import com.alnomex.evgenie.utils.GeneralUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserAccountRepository {
    private static final Logger logger = LoggerFactory.getLogger(UserAccountRepository.class);

    public static void saveUserAccount(UserAccount userAccount) {
        try {
            // The sensitive entries are removed from the passed object itself, so the caller's
            // instance loses them as well.
            userAccount.remove("password");
            userAccount.remove("secretQuestions");
            userAccount.setDocType("UserAccount");
            Database db = DatabaseManager.getInstance().getDatabase();
            // getDocument creates the document if it is absent. For an existing document,
            // putProperties succeeds only if userAccount carries the current _rev; a conflict is
            // just logged.
            Document doc = db.getDocument(getUserAccountDocId());
            doc.putProperties(userAccount);
        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
    }

    private static String getUserAccountDocId() {
        String deviceUuid = AccountFacade.getDeviceUuid();
        String accountDocId;
        if (deviceUuid != null) {
            accountDocId = "UserAccount@@" + deviceUuid;
        } else {
            ResourceFacade.isReady();
            accountDocId = "UserAccount@@Offline";
        }
        return accountDocId;
    }

    /**
     * Returns null when the document does not exist or when any exception occurs, since the catch
     * covers every Exception.
     */
    public static UserAccount getUserAccount() {
        UserAccount account = null;
        try {

            String accountDocId = getUserAccountDocId();

            if (accountDocId != null) {
                Database db = DatabaseManager.getInstance().getDatabase();
                Document doc = db.getExistingDocument(accountDocId);
                if (doc != null) {
                    Map<String, Object> props = doc.getProperties();
                    account = new UserAccount(props);
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return account;
    }

    /**
     * The target document comes from the account's own id, not from getUserAccountDocId, so that
     * id must be set, for example from getUserAccount. The entries are merged over the stored
     * properties.
     */
    public final void updateUserAccount(final UserAccount userAccount) {
        try {
            userAccount.setDocType("UserAccount");
            Database db = DatabaseManager.getInstance().getDatabase();
            Document document = db.getExistingDocument(userAccount.getId());
            if (document != null) {
                document.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> properties = newRevision.getUserProperties();
                        properties.putAll(userAccount);
                        DocumentUtils.updateRevisionProperties(newRevision, properties);
                        return true;
                    }
                });
            } else {
                logger.warn("Can't find UserAccount " + userAccount.getId());
            }

        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Nothing is written unless the account document already exists. Any exception is logged and
     * the image is dropped.
     */
    public static void saveAvatar(byte[] avatarData) {
        try {
            String docId = getUserAccountDocId();
            if (docId != null) {
                Database db = DatabaseManager.getInstance().getDatabase();
                Document document = db.getExistingDocument(docId);
                if (document != null) {
                    // The new revision starts from the current one, so the existing properties are
                    // kept and only this attachment is added or replaced.
                    SavedRevision currentRevision = document.getCurrentRevision();
                    UnsavedRevision newRevision = currentRevision.createRevision();
                    InputStream attachment = new ByteArrayInputStream(avatarData);
                    // The attachment name depends on the current main email. After that email
                    // changes, getAvatar looks under a different name.
                    newRevision.setAttachment(
                            avatarAttachmentName(getUserAccount().getMainEmail()),
                            "image/png",
                            attachment);
                    /* Save the modification! */
                    newRevision.save();
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Both callers pass the main email, giving names such as "avatar:" followed by the address.
     */
    private static String avatarAttachmentName(String userAccountId) {
        return "avatar:" + userAccountId;
    }

    /**
     * Returns null when the document or the attachment is missing. The whole attachment is read
     * into memory. Only CouchbaseLiteException is caught, so other exceptions reach the caller.
     */
    public static UserAvatar getAvatar() {
        UserAvatar avatar = null;
        try {
            String docId = getUserAccountDocId();
            if (docId != null) {
                Database db = DatabaseManager.getInstance().getDatabase();
                Document document = db.getExistingDocument(docId);
                if (document != null) {
                    Revision currentRevision = document.getCurrentRevision();
                    Attachment attachment = currentRevision.getAttachment(avatarAttachmentName(getUserAccount().getMainEmail()));
                    if (attachment != null) {
                        InputStream attachmentContent = attachment.getContent();
                        byte[] attachmentData = GeneralUtils.readAllBytes(attachmentContent);
                        avatar = new UserAvatar(document.getProperties(), attachmentData);
                    }
                }
            }
        } catch (CouchbaseLiteException e) {
            logger.error(e.getMessage(), e);
        }
        return avatar;
    }

}
