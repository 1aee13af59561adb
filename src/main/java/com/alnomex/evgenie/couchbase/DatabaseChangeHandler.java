/*
 * Reacts to Couchbase Lite change events on the shared database from DatabaseManager. Changes not
 * made through this database instance, such as those pulled by replication, are sorted by each
 * document's docType property. They drive visits, reminder rescheduling, conflict merging of event
 * documents, remote purge commands, config imports and user notices, which are collected for the
 * whole batch. Local changes are instead recorded as pending pushes. Both paths then run
 * updateLocalData, which keeps per-document hashes in device storage and fires observer
 * notifications. Conflicts go through resolveConflictingDocument, mergeRevisions, mergeInvitees
 * and buildMergedProperties, and the result is written in one transaction.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.DocumentChange;
import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.internal.RevisionInternal;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.authorization.EventPermissions;
import com.alnomex.evgenie.config.EventConfigHolder;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.controller.WeekDaysManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.device.DeviceManager;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.AdminNotification;
import com.alnomex.evgenie.model.ConfigVersion;
import com.alnomex.evgenie.model.DocumentData;
import com.alnomex.evgenie.model.DocumentPushChangeState;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EnumPullState;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EvEventNotificationFactory;
import com.alnomex.evgenie.model.EventDeviceData;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.model.EvgenieDevice;
import com.alnomex.evgenie.model.EvgenieEventAdminData;
import com.alnomex.evgenie.model.EvgenieEventData;
import com.alnomex.evgenie.model.EvgenieEventUserData;
import com.alnomex.evgenie.model.InviteeList;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.model.RemoteCommand;
import com.alnomex.evgenie.notification.NotificationFacade;
import com.alnomex.evgenie.notification.NotificationRepository;
import com.alnomex.evgenie.observerevent.ContributionObserverEvent;
import com.alnomex.evgenie.observerevent.EventDataExternalChangeEvent;
import com.alnomex.evgenie.sync.DocumentPushTracker;
import com.alnomex.evgenie.task.BackgroundTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A lazily created singleton. Its only state between calls is handlingExternalChange; every map
 * and flag used to collect one batch is local to a single onDatabaseChanged call.
 */
public class DatabaseChangeHandler {
    static final Logger log = LoggerFactory.getLogger(DatabaseChangeHandler.class);


    /**
     * True only while the external branch of onDatabaseChanged runs. It is cleared in that
     * branch's finally block and again in the outer catch, and it is read through
     * isHandlingExternalChange.
     */
    private boolean handlingExternalChange;

    private static DatabaseChangeHandler instance;
    /**
     * Synchronized, so two threads that call this at the same time cannot each create an instance.
     */
    public static synchronized DatabaseChangeHandler getInstance() {
        if (instance == null) {
            instance = new DatabaseChangeHandler();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the handler.
     */
    private DatabaseChangeHandler() {

    }

    /**
     * Collects notices in listToNotify across every change in the event, so the user gets one
     * showNotifications call per batch rather than one per document.
     */
    final void onDatabaseChanged(Database.ChangeEvent event) {

        List<EvEventNotification> listToNotify = new ArrayList<>();
        try {
            // External changes get the full per-type handling below. Local ones are only marked
            // for push, and both then reach updateLocalData.
            if (event.isExternal()) {
                try {
                    handlingExternalChange = true;
                    log.warn("Database external change, count:" + event.getChanges().size());


                    // Set when any media or contribution document in the batch has no eventId. One
                    // class-wide MediaContribution notification then replaces all per-event
                    // contribution notifications.
                    boolean notifyNonEventContribution = false;


                    // Used as a set, with the value equal to the key, so several contributions to
                    // one event in the same batch give a single ContributionObserverEvent.
                    HashMap<String, String> notifyEventContribution = new HashMap<>();
                    // Keeps EventData notices to at most one per event per batch. It also stops a
                    // delete notice for an event that already got an update notice in this batch.
                    HashMap<String, Boolean> notifiedEventIds = new HashMap<>();



                    // Event ids that get one EventDataExternalChangeEvent each once the loop ends.
                    // Repeated puts for the same id collapse.
                    HashMap<String, String> changedEvents = new HashMap<>();


                    // Set by a deleted Media document whose body is gone, and it triggers a
                    // compaction after the loop.
                    boolean isMediaDeleted = false;

                    // Each change has its own try, so a document that fails to parse is logged and
                    // the rest of the batch is still handled.
                    for (DocumentChange change : event.getChanges()) {
                        try {
                            // getExistingDocument gives null when no document exists for the id.
                            // The final else branch then works only from the change's revision and
                            // id.
                            Document documentExists = DatabaseManager.getInstance().getDatabase().getExistingDocument(change.getDocumentId());
                            if (documentExists != null) {
                                // docType selects one branch of the chain below. A type that
                                // matches no branch gets only the visit trigger.
                                String docType = (String) documentExists.getCurrentRevision().getProperties().get("docType");


                                String eventId = null;
                                if (documentExists.getCurrentRevision() != null && documentExists.getCurrentRevision().getProperties() != null) {
                                    eventId = (String) documentExists.getCurrentRevision().getProperties().get("eventId");
                                }
                                // Any document that carries an eventId triggers a visit, whatever
                                // its type, before the type-specific handling.
                                if (eventId != null) {
                                    String documentId = change.getDocumentId();

                                    EnumPullState state = EnumPullState.UPDATED;

                                    // eventId is assigned twice, so it is not effectively final
                                    // and cannot be captured by the anonymous class; this copy
                                    // can.
                                    String visitEventId = eventId;
                                    // The visit runs as a background task and is not awaited. It
                                    // can therefore finish after the rest of this batch has been
                                    // handled.
                                    new BackgroundTask() {
                                        @Override
                                        public void run() {
                                            EventVisitController2.getInstance().triggerVisit(visitEventId
                                                    , state, documentId, docType);

                                        }
                                    }.execute();
                                }

                                // Config version documents are handled here, and continue ends
                                // this change's handling.
                                if ("ConfigVersion".equals(docType)) {

                                    if (documentExists != null) {
                                        try {
                                            ConfigVersion configVersion = new ConfigVersion(documentExists.getProperties());

                                            // Only a document with version 0 leads to
                                            // importConfigIfNeeded. Any other version is parsed
                                            // and otherwise ignored here.
                                            if (configVersion.getVersion() == 0) {
                                                ConfigStore configStore = new ConfigStore();
                                                configStore.importConfigIfNeeded(configVersion);
                                            }

                                        } catch (Exception e) {
                                            log.error(e.getMessage(), e);
                                        }
                                    }

                                    continue;
                                } else if ("EventData".equals(docType)) {


                                    // The event's id is the document id of the added revision,
                                    // because an EventData document is its own event.
                                    String eventDocId = change.getAddedRevision().getDocID();


                                    // A deletion of an event document that still exists gets no
                                    // notice here. updateLocalData handles removals, and the else
                                    // branch at the end handles documents that are gone.
                                    boolean removed = change.getAddedRevision() != null && change.getAddedRevision().isDeleted();
                                    if (removed) {
                                        continue;
                                    }

                                    // resolved means a merge was saved. changedData means
                                    // reminders and a visit must run. needSave means the conflict
                                    // stays open and the user is told about it.
                                    boolean resolved = false;
                                    boolean changedData = false;
                                    EvgenieEventData recentAddedRevision = null;
                                    try {
                                        // A parse failure is only logged and leaves
                                        // recentAddedRevision null.
                                        recentAddedRevision = new EvgenieEventData(documentExists.getProperties());
                                    } catch (Exception e) {
                                        log.error(e.getMessage(), e);
                                    }
                                    boolean needSave = false;
                                    EvEventNotification evEventNotification = null;


                                    // A merge is tried only for a conflicting change whose owner
                                    // email is one of the active account's emails. If the merge
                                    // saves, changedData and resolved are set; if it fails,
                                    // needSave is set. Devices of other users leave all three
                                    // flags false.
                                    if (change.isConflict()) {
                                        AddressBookPersonEntry owner = recentAddedRevision.getInvitees().getOwner();
                                        if (owner != null) {

                                            if (AccountFacade.isActiveEmail(owner.getEmail())) {
                                                if (resolveConflictingDocument(change.getDocumentId())) {
                                                    changedData = true;
                                                    resolved = true;
                                                } else {
                                                    needSave = true;
                                                }

                                            }


                                        }
                                    }


                                    // The title is read from the current revision, so notices show
                                    // the winning revision's title.
                                    String title = (String) documentExists.getCurrentRevision().getProperties().get("title");
                                    {

                                        // deviceData holds the hash last stored for this event on
                                        // this device. Comparing it with the current hash
                                        // separates real content changes from changes that leave
                                        // the hashed fields alone.
                                        EventDeviceData deviceData = DataAccess.getInstance().getEventDeviceData(eventDocId);
                                        EvgenieEventData evgenieEvent = new EvgenieEventData(documentExists.getProperties());
                                        String changeHash = evgenieEvent.buildHash();


                                        // An owner's conflict that could not be merged becomes a
                                        // conflict notice. It also sets changedData, so the
                                        // reminders and the visit still run.
                                        if (resolved == false && needSave) {
                                            changedData = true;
                                            {
                                                if (change.isConflict()) {
                                                    evEventNotification = new EvEventNotificationFactory().getConflictNotification(recentAddedRevision.getId());
                                                }
                                            }
                                        } else if (documentExists.getRevisionHistory().size() > 1) {

                                            // Reached when the conflict was not left open and the
                                            // document has more than one revision, so the first
                                            // creation of an event gives no update notice. A
                                            // missing invitation still notifies; only a
                                            // NO_PARTICIPATION response silences it.
                                            EventInvitation ei = EventInvitations.findInvitation(evgenieEvent);
                                            if (ei == null || EnumInvitationResponse.NO_PARTICIPATION.equals(ei.getInvitationResponse()) == false) {
                                                // Events created by this device give no update
                                                // notice here, because the creator id is compared
                                                // with this device's uuid.
                                                if (evgenieEvent.getCreatorId().equals(AccountFacade.getDeviceUuid()) == false) {


                                                    // No stored device data counts as a change, so the
                                                    // event gets a notice and an observer event.
                                                    if (deviceData == null) {

                                                        evEventNotification = new EvEventNotificationFactory().getSyncUpdateNotification(eventDocId, title);

                                                        changedEvents.put(eventDocId, eventDocId);
                                                    } else {
                                                        if (deviceData.getHash() == null) {  //hash was null, in this case we need to consider possible change to avoid misses
                                                            changedEvents.put(eventDocId, eventDocId);
                                                            evEventNotification = new EvEventNotificationFactory().getSyncUpdateNotification(eventDocId, title);
                                                        } else if (changeHash != null && changeHash.equals(deviceData.getHash()) == false) {
                                                            evEventNotification = new EvEventNotificationFactory().getSyncUpdateNotification(eventDocId, title);

                                                            changedEvents.put(eventDocId, eventDocId);
                                                        }
                                                    }
                                                }
                                            }
                                        }


                                    }
                                    // Cancels the event's reminders and schedules them again, then
                                    // records the outcome of the conflict in a visit.
                                    if (changedData) {

                                        // Reminders are cancelled first so that scheduling them
                                        // again does not leave the old reminders in place. If the
                                        // event cannot be found, this step is skipped.
                                        EvEvent ev = EventController2.findEvent(eventDocId);
                                        if (ev != null) {
                                            EventController2.cancelReminders(ev, false);
                                            EventController2.scheduleReminders(ev, false);
                                        }


                                        // The visit records on the event's device data whether the conflict
                                        // is left to the user; after a merge it drops the event's notices.
                                        new StorePulledEventTask(this, eventDocId, EnumPullState.UPDATED, needSave, docType, change.getRevisionId()).execute();


                                        // Repeats the put made for notices, so an event changed
                                        // only by a conflict or merge also gets its observer
                                        // event.
                                        changedEvents.put(eventDocId, eventDocId);


                                    }
                                    if (evEventNotification != null) {

                                        // Only the first notice per event in a batch is kept, and
                                        // only if the event data allows viewing. A notice built
                                        // for an event the user cannot view is dropped.
                                        if (notifiedEventIds.get(eventDocId) == null && EventController.canView(new EvgenieEventData(documentExists.getProperties()))) {

                                            listToNotify.add(evEventNotification);

                                            notifiedEventIds.put(eventDocId, true);

                                        }
                                    }

                                } else if ("EventUserData".equals(docType)) {

                                    // The added revision's document id is used to read the
                                    // document again if this change is a deletion.
                                    String eventUserDataDocId = change.getAddedRevision().getDocID();

                                    boolean removed = change.getAddedRevision() != null && change.getAddedRevision().isDeleted();

                                    // For a deletion, the document is read again by id. If it can
                                    // still be read, its properties are passed to saveUserData. A
                                    // deletion without an eventId is not handled here.
                                    if (removed) {
                                        if (eventId != null) {
                                            Document vanishedDoc = DatabaseManager.getInstance().getDatabase().getExistingDocument(eventUserDataDocId);
                                            if (vanishedDoc != null) {


                                                EvgenieEventUserData recentAddedRevision = new EvgenieEventUserData(vanishedDoc.getProperties());
                                                EventController2.saveUserData(recentAddedRevision);
                                            }
                                        }
                                    } else {
                                        if (eventId != null) {
                                            // A change to per-user data of an event reschedules
                                            // that event's reminders. The same
                                            // cancel-then-schedule order keeps old reminders from
                                            // staying in place.
                                            EvEvent ev = EventController2.findEvent(eventId);

                                            if (ev != null) {
                                                EventController2.cancelReminders(ev, false);
                                                EventController2.scheduleReminders(ev, false);
                                            }
                                        }


                                    }
                                } else if ("EventAdminData".equals(docType)) {
                                    try {
                                        // Only admin data that carries a lifecycle touches
                                        // reminders. A parse failure is logged and ends this
                                        // change's handling.
                                        EvgenieEventAdminData recentAddedRevision = new EvgenieEventAdminData(documentExists.getProperties());
                                        if (recentAddedRevision.getLifecycle() != null) {

                                            EvEvent ev = EventController2.findEvent(recentAddedRevision.getEventId());

                                            // The lifecycle's milestone reminders are cancelled, then
                                            // set again for the event found by id. ev may be null
                                            // when the event is not found.
                                            EventController2.cancelLifecycleReminders(recentAddedRevision.getLifecycle());
                                            EventController2.updateLifecycleForEvent(recentAddedRevision.getLifecycle(), ev);
                                        }

                                    } catch (Exception e) {
                                        log.error(e.getMessage(), e);
                                    }


                                } else if ("MediaContribution".equals(docType) || "Media".equals(docType)) {
                                    String message = null;
                                    String eventidContribution = null;
                                    String mediaId = null;

                                    // The three values stay null when the current revision has no
                                    // properties. The document then counts as a contribution
                                    // without an event.
                                    if (documentExists.getCurrentRevision().getProperties() != null) {
                                        message = (String) documentExists.getCurrentRevision().getProperties().get("message");
                                        eventidContribution = (String) documentExists.getCurrentRevision().getProperties().get("eventId");
                                        mediaId = (String) documentExists.getCurrentRevision().getProperties().get("mediaId");
                                    }

                                    // Only records which observers to notify after the loop; see
                                    // notifyNonEventContribution for how the two cases interact.
                                    if (eventidContribution != null) {
                                        notifyEventContribution.put(eventidContribution, eventidContribution);
                                    } else {
                                        notifyNonEventContribution = true;
                                    }
                                    try {
                                        // Only contributions tied to an event can produce a user
                                        // notice. Plain Media documents only drive the observer
                                        // events.
                                        if ("MediaContribution".equals(docType) && eventidContribution != null) {


                                            MediaContribution mediaContribution = new MediaContribution(documentExists.getProperties());

                                            String changeHash = mediaContribution.buildHash();

                                            {
                                                // The stored record is looked up by document id and
                                                // carries the contribution's last hash seen on this
                                                // device.
                                                DocumentData deviceData =
                                                        DataAccess.getInstance().getDocumentData(documentExists.getId());

                                                // The notice goes out when there is no stored record
                                                // or the hash differs. For example, a stored hash
                                                // "h1" and a new hash "h2" notify, while "h1"
                                                // against "h1" does not.
                                                if (deviceData == null || changeHash.equals(deviceData.getHash()) == false) {
                                                    {
                                                        // When the contribution has a mediaId, its text
                                                        // message is dropped, so the notice is built and set
                                                        // with a null message.
                                                        if (mediaId != null) {
                                                            message = null;
                                                        }
                                                        EvEventNotification evEventNotification = new EvEventNotificationFactory().getContributionNotification(eventidContribution, documentExists.getId(), message);
                                                        // A contribution whose current revision is a
                                                        // deletion gives no notice.
                                                        if (evEventNotification != null && documentExists.getCurrentRevision().isDeletion() == false) {
                                                            evEventNotification.setMessage(message);
                                                            listToNotify.add(evEventNotification);
                                                        }
                                                    }


                                                }
                                            }


                                        }
                                    } catch (Exception e) {
                                        log.error(e.getMessage(), e);
                                    }
                                } else if (RemoteCommand.DOC_TYPE.equals(docType)) {
                                    try {
                                        // A command is run only if neither the document nor its
                                        // current revision is marked deleted.
                                        if (documentExists.isDeleted() == false && documentExists.getCurrentRevision().isDeletion() == false) {
                                            try {
                                                RemoteCommand remoteCommand = new RemoteCommand(documentExists.getCurrentRevision().getProperties());
                                                if (remoteCommand.getCommandType() != null) {
                                                    // Only PURGE_EVENT has a case; other command types
                                                    // are parsed and then ignored.
                                                    switch (remoteCommand.getCommandType()) {
                                                        case PURGE_EVENT:
                                                            String evid = (String) remoteCommand.get("eventId");
                                                            if (evid != null) {
                                                                // The event is purged first, then the command
                                                                // document itself. Purging removes the command
                                                                // document locally, so later change handling on this
                                                                // device no longer finds it.
                                                                EventController2.purgeEventById(evid);
                                                                documentExists.purge();
                                                            }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                log.error(e.getMessage(), e);
                                            }
                                        }
                                    } catch (Exception e) {
                                        log.error(e.getMessage(), e);
                                    }
                                } else if ("EventInvitation".equals(docType)) {
                                    try {
                                        if (documentExists.isDeleted() == false && documentExists.getCurrentRevision().isDeletion() == false) {
                                            try {
                                                EventInvitation ei = new EventInvitation(documentExists.getProperties());
                                                // An invitation makes a notice only when it is
                                                // addressed to one of the active account's emails;
                                                // invitations for other people are ignored.
                                                if (AccountFacade.isActiveEmail(ei.getEmail())) {
                                                    NotificationRepository.getInstance().addInvitationNotification(ei);
                                                }


                                            } catch (Exception e) {
                                                log.error(e.getMessage(), e);
                                            }
                                        }
                                    } catch (Exception e) {
                                        log.error(e.getMessage(), e);
                                    }
                                } else if ("WeekDays".equals(docType)) {
                                    try {
                                        // Any change to a WeekDays document drops the cached
                                        // values, so the next read loads them again.
                                        WeekDaysManager.resetWeekDaysCache();

                                    } catch (Exception e) {
                                        log.error(e.getMessage(), e);
                                    }
                                } else if ("AdminNotification".equals(docType)) {
                                    try {
                                        // The device uuid is read before parsing, so it can be
                                        // compared with the notification's creator id below.
                                        String currentDeviceUuid = AccountFacade.getDeviceUuid();
                                        AdminNotification adminNotification = new AdminNotification(documentExists.getProperties());


                                        // Both email-related types are shown whoever created them.
                                        if (adminNotification.getType() == AdminNotification.EnumAdminNotificationType.TAKEN_EMAIL_ADDRESS
                                                || adminNotification.getType() == AdminNotification.EnumAdminNotificationType.OWNER_SECONDARY_EMAIL
                                                ) {
                                            NotificationFacade.showNotification(EvEventNotificationFactory.getFromAdminNotification(adminNotification));
                                        } else if (adminNotification.getType() == AdminNotification.EnumAdminNotificationType.EVENT_ARCHIVED) {
                                            // The event is archived first, then the notice is
                                            // shown. Both steps run whoever created the
                                            // notification.
                                            EventController.getInstance().archiveEvent(adminNotification.getEventId(), adminNotification.isArchivedOnMyTiCloud());

                                            NotificationFacade.showNotification(EvEventNotificationFactory.getFromAdminNotification(adminNotification));
                                        } else {
                                            //show on PN all other than from myself
                                            if (currentDeviceUuid.equals(adminNotification.getCreatorId()) == false) {
                                                NotificationFacade.showNotification(EvEventNotificationFactory.getFromAdminNotification(adminNotification));
                                            }
                                        }

                                    } catch (Exception e) {
                                        log.error(e.getMessage(), e);
                                    }
                                }


                            } else {
                                // document is gone, the doc type can only be read from the id
                                String docType = "";
                                // The doc type is taken from the id only for a deleted revision.
                                // Otherwise docType stays empty and matches none of the branches
                                // below.
                                if (change.getAddedRevision().isDeleted()) {
                                    docType = getDocTypeFromId(change);
                                }
                                if ("EventData".equals(docType)) {
                                    if (change.getAddedRevision().isDeleted()) {
                                        // The title is read from the deleted revision's own
                                        // properties. Without a title no delete notice can be
                                        // built, and the change is only logged.
                                        String title = (String) change.getAddedRevision().getPropertyForKey("title");
                                        if (title != null) {
                                            String documentId = change.getDocumentId();
                                            log.warn("Event deleted, id :" + documentId);
                                            EvEventNotification deleteNotification = new EvEventNotificationFactory().getSyncDeleteNotification(documentId, title);
                                            // The delete notice is skipped when this batch already
                                            // notified about the same event.
                                            if (deleteNotification != null && notifiedEventIds.get(documentId) == null) {
                                                listToNotify.add(deleteNotification);
                                            }
                                        } else {
                                            log.warn("Change can't be handeled, title null : " + change);
                                        }
                                    }
                                } else if ("Media".equals(docType) && change.getAddedRevision().isDeleted()) {
                                    // The document's revisions are gone, so the media flag asks
                                    // for a compaction after the loop.
                                    isMediaDeleted = true;
                                }
                            }
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }

                    // Observer events are sent only after every change has been handled, so each
                    // changed event is announced once even if several of its documents changed.
                    for (String changedEvend : changedEvents.keySet()) {
                        EventDataExternalChangeEvent task = new EventDataExternalChangeEvent(changedEvend);
                        DatabaseManager.getInstance().notifyChanged(task);
                    }

                    // The class-wide notification wins. If any contribution lacked an eventId, no
                    // per-event ContributionObserverEvent is sent for this batch.
                    if (notifyNonEventContribution) {
                        DatabaseManager.getInstance().notifyChanged(MediaContribution.class);
                    } else {
                        for (String ev : notifyEventContribution.keySet()) {
                            ContributionObserverEvent task = new ContributionObserverEvent(ev);
                            DatabaseManager.getInstance().notifyChanged(task);
                        }
                    }


                    if (isMediaDeleted) {
                        // Compaction discards old revision bodies and attachments that are no
                        // longer referenced, which frees the space of the deleted media.
                        DatabaseManager.getInstance().getDatabase().compact();
                    }


                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                } finally {
                    // Clears the flag even when the batch failed part way, so
                    // isHandlingExternalChange does not stay true.
                    handlingExternalChange = false;
                }
            } else {

                // Only changes made through this database instance reach this branch. Each one is
                // recorded so the push side knows which documents and events to send.
                markChangesForPush(event);


            }


            //always update local cache data, triggered by change
            updateLocalData(event);

            // All collected notifications are shown together in one call, once updateLocalData has
            // dropped the stale notifications of removed events (a deletion's own notice stays).
            if (listToNotify.size() > 0) {
                NotificationFacade.showNotifications(listToNotify);
            }
        } catch (Exception e) {
            // Covers failures in updateLocalData or markChangesForPush as well. Clearing the flag
            // again cannot leave it set after an error.
            log.error(e.getMessage(), e);
            handlingExternalChange = false;
        }


    }


    /**
     * update cached data on change, e.g. when using replication to sync
     */
    private void updateLocalData(Database.ChangeEvent event) {

        // configOrEventChanged is set only by config items and leads to the wider notification at
        // the end. triggerVisit alone leads to an EvEvent notification.
        boolean configOrEventChanged = false;
        boolean triggerVisit = false;
        try {

            for (DocumentChange change : event.getChanges()) {
                try {
                    // A conflict is logged but does not stop the change from being handled like
                    // any other.
                    if (change.isConflict()) {
                        log.error("Conflict in document " + change.getDocumentId());
                    }
                    // getDocument returns a Document object even for an id with no stored
                    // document, which the null checks on the current revision below rely on.
                    Document documentExists = DatabaseManager.getInstance().getDatabase().getDocument(change.getDocumentId());

                    String docType = null;
                    boolean removed = false;
                    // A purge adds no revision: the document is gone as after a deletion. A deleted
                    // branch (a merged conflict's) leaves the document to its current revision.
                    if (change.getAddedRevision() == null
                            || (change.getAddedRevision().isDeleted() && documentExists.getCurrentRevision() == null)) {
                        removed = true;

                        // For example, the id "EventData@@42" gives the type "EventData", so a
                        // purged event can still be cleaned up.
                        docType = getDocTypeFromId(change);
                    } else {
                        // A revision with _removed set to true, as Sync Gateway sends when a
                        // document leaves the user's channels, counts as a removal. Its type comes
                        // from the id prefix.
                        Object removedObj = change.getAddedRevision().getPropertyForKey("_removed");
                        if (removedObj != null && (removedObj instanceof Boolean) && (Boolean) removedObj) {
                            // idx must be greater than 0, so an id starting with "@@" has no
                            // prefix to use and docType stays null.
                            int idx = change.getDocumentId().indexOf("@@");
                            if (idx > 0) {
                                docType = change.getDocumentId().substring(0, idx);
                            }
                            removed = true;
                        } else {
                            if (documentExists.getCurrentRevision() != null) {
                                docType = (String) documentExists.getCurrentRevision().getProperties().get("docType");
                            }
                        }
                    }


                    // Removal of any document drops its stored document data. EventData also loses
                    // its device data and stored notices.
                    if (removed) {
                        String docId = change.getDocumentId();
                        if (docId != null) {
                            DataAccess.getInstance().deleteDocumentData(docId);
                        }

                        if ("EventData".equals(docType)) {

                            try {
                                DataAccess.getInstance().deleteEventDeviceData(change.getDocumentId());
                                DataAccess.getInstance().deleteEventNotificationsFor(change.getDocumentId());
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                            // triggerVisit is set even if the cleanup threw, so observers of
                            // EvEvent still hear about the removed event.
                            triggerVisit = true;
                        }


                    } else {

                        // The new hash of the event data is compared with the stored device data
                        // to decide whether EvEvent observers need to hear about it.
                        if ("EventData".equals(docType)) {

                            EvgenieEventData data = new EvgenieEventData(documentExists.getProperties());

                            EventDeviceData deviceData =
                                    DataAccess.getInstance().getEventDeviceData(data.getId());


                            String changeHash = data.buildHash();
                            // An event seen for the first time sets triggerVisit.
                            if (deviceData == null) {//new data
                                try {
                                    EventDeviceData newData = EventDeviceData.create(data.getId(), changeHash);
                                    DataAccess.getInstance().removeEventDeviceData(newData);
                                } catch (Exception e) {
                                    log.error(e.getMessage(), e);
                                }
                                triggerVisit = true;

                            } else {
                                // For example, stored "x1" and new "x2" store "x2" and trigger a
                                // visit. Equal hashes, or a null new hash, change nothing and
                                // trigger nothing.
                                if (changeHash != null && changeHash.equals(deviceData.getHash()) == false) {
                                    try {
                                        deviceData.setHash(changeHash);
                                        DataAccess.getInstance().updateEventDeviceData(deviceData);
                                    } catch (Exception e) {
                                        log.error(e.getMessage(), e);
                                    }
                                    triggerVisit = true;
                                }

                            }


                        } else if ("EventUserData".equals(docType)) {
                            // User data and invitation changes only lead to the EvEvent
                            // notification at the end.
                            triggerVisit = true;
                        } else if ("EventInvitation".equals(docType)) {
                            triggerVisit = true;
                        } else if ("ConfigItem".equals(docType) || "InitialConfigItem".equals(docType)) {
                            // Config items reset the config holder at the end and notify both
                            // config and event observers.
                            configOrEventChanged = true;
                            triggerVisit = true;
                        } else if ("EvgenieDevice".equals(docType)) {

                            // Device documents are passed on whole; DeviceManager decides what the
                            // state change means.
                            EvgenieDevice device = new EvgenieDevice(documentExists.getProperties());
                            DeviceManager.handleDeviceStateChange(device);

                        } else if ("UserAccount".equals(docType) && change.isConflict() == false) {
                            // A conflict-free change to the account clears the session. A
                            // conflicting one takes the branch further down instead.
                            AccountFacade.clearSession();
                        } else if ("MediaContribution".equals(docType)) {

                            MediaContribution mediaContribution = new MediaContribution(documentExists.getProperties());

                            DocumentData deviceData =
                                    DataAccess.getInstance().getDocumentData(mediaContribution.getId());

                            String changeHash = mediaContribution.buildHash();
                            if (deviceData == null) {//new data
                                // A first-seen contribution gets a new record with its hash, and
                                // later changes compare against it. This branch starts no visit or
                                // observer event.
                                DocumentData newData = DocumentData.create(mediaContribution.getId(), changeHash);
                                DataAccess.getInstance().updateDocumentData(newData);
                            } else {
                                // As for events, only a changed non-null hash is stored, which
                                // keeps the record matching the last seen content.
                                if (changeHash != null && changeHash.equals(deviceData.getHash()) == false) {
                                    deviceData.setHash(changeHash);
                                    DataAccess.getInstance().saveDocumentData(deviceData);
                                }

                            }

                        } else if ("UserAccount".equals(docType) && change.isConflict()) {
                            try {
                                log.error("Conflict in UserAccount");
                                // In Couchbase Lite this list holds every leaf revision including
                                // the current one, so more than one entry means a real conflict.
                                final List<SavedRevision> conflictingRevisions = documentExists.getConflictingRevisions();

                                if (conflictingRevisions.size() > 1) {
                                    final Document finalDocumentExists = documentExists;


                                    // The current revision is kept as it is, and every other leaf
                                    // gets a deletion revision. No data is merged for accounts.
                                    TransactionalTask tt = new TransactionalTask() {
                                        @Override
                                        public boolean run() {
                                            try {
                                                SavedRevision cr = finalDocumentExists.getCurrentRevision();

                                                {
                                                    for (SavedRevision sr : conflictingRevisions) {
                                                        if (sr.getId().equals(cr.getId()) == false) {
                                                            UnsavedRevision unsavedR = sr.createRevision();
                                                            log.error("force delete :" + sr.getId());
                                                            unsavedR.setIsDeletion(true);
                                                            // save(true) allows a conflict, which is needed
                                                            // because these deletions extend leaves other than
                                                            // the current revision.
                                                            unsavedR.save(true);
                                                        }
                                                    }
                                                }


                                            } catch (CouchbaseLiteException e) {
                                                log.error(e.getMessage(), e);
                                            }


                                            // Returns true even after an exception, so the
                                            // transaction keeps whatever deletions were already
                                            // saved.
                                            return true;
                                        }
                                    };
                                    DatabaseManager.getInstance().getDatabase().runInTransaction(
                                            tt
                                    );


                                }
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                        }

                    }

                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        // A config change notifies config and event observers and then resets the holder. A plain
        // event change notifies only event observers.
        if (configOrEventChanged) {
            DatabaseManager.getInstance().notifyChanged(EventConfigHolder.class);

            DatabaseManager.getInstance().notifyChanged(EvEvent.class);

            EventConfigHolder.getInstance().reset();
        } else if (triggerVisit) {


            log.error("#########triggerVisit : " + triggerVisit);
            DatabaseManager.getInstance().notifyChanged(EvEvent.class);
        }
    }


    /**
     * Writes one CHANGED push state per local change, tagged with the document id, event id and
     * docType, and marks the push tracker stale.
     */
    private static void markChangesForPush(Database.ChangeEvent event) {
        try {
            for (DocumentChange change : event.getChanges()) {
                RevisionInternal revision = change.getAddedRevision();
                // A purge adds no revision and leaves nothing to push.
                if (revision == null) {
                    continue;
                }
                String docType = (String) revision.getPropertyForKey("docType");
                String eventId = (String) revision.getPropertyForKey("eventId");
                // An event document carries no eventId of its own, so its document id stands in as
                // the event id.
                if (eventId == null) {
                    if ("EventData".equals(docType)) {
                        eventId = revision.getDocID();
                    }
                }

                DocumentPushChangeState evDocumentPushChange = new DocumentPushChangeState
                        (revision.getDocID(), eventId, docType, DocumentPushChangeState.ENUM_CHANGE_STATE.CHANGED);
                DataAccess.getInstance().saveDocumentPushChange(evDocumentPushChange);

                // The tracker is marked stale once per change rather than once per batch.
                DocumentPushTracker t = DocumentPushTracker.getInstance();
                t.markStale();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }


    /**
     * Read by code that must tell replicated writes from local ones while a batch is handled.
     */
    public final boolean isHandlingExternalChange() {
        return handlingExternalChange;
    }

    /**
     * Returns true only if a merged revision was saved and the transaction committed. Every
     * failure path, including an unmergeable conflict, returns false.
     */
    private boolean resolveConflictingDocument(String documentId) {
        boolean changedData = false;
        try {

            log.warn("Handling Conflict in document " + documentId);
            final Document documentExists = DatabaseManager.getInstance().getDatabase().getDocument(documentId);


            EvgenieEventData recentAddedRevision = new EvgenieEventData(documentExists.getProperties());
            // Only a device that can manage the event, judged from the current revision, tries to
            // merge; others leave the conflict open.
            if (recentAddedRevision.getInvitees() != null && EventPermissions.canManage(recentAddedRevision)) {
                final List<SavedRevision> conflictingRevisions = documentExists.getConflictingRevisions();

                // At least two leaves are needed; a single one means there is nothing left to
                // merge.
                if (conflictingRevisions.size() > 1) {
                    // A null result means the branches changed the same field differently and the
                    // conflict stays open.
                    final Map<String, Object> merged = mergeRevisions(conflictingRevisions);
                    if (merged != null) {
                        TransactionalTask tt = new TransactionalTask() {
                            @Override
                            public boolean run() {
                                try {
                                    // The merge is written as a child of the current, winning
                                    // revision, so that revision's branch carries on.
                                    SavedRevision cr = documentExists.getCurrentRevision();
                                    boolean crInRevisions = false;
                                    for (SavedRevision sr : conflictingRevisions) {
                                        if (sr.getId().equals(cr.getId())) {
                                            UnsavedRevision up = sr.createRevision();
                                            up.setProperties(merged);
                                            up.save(true);
                                            crInRevisions = true;
                                        }
                                    }

                                    // The other leaves are marked deleted only after the merge is
                                    // saved. If the current revision is not among the leaves,
                                    // nothing else is written.
                                    if (crInRevisions) {
                                        for (SavedRevision sr : conflictingRevisions) {
                                            if (sr.getId().equals(cr.getId()) == false) {
                                                UnsavedRevision unsavedR = sr.createRevision();
                                                unsavedR.setIsDeletion(true);
                                                unsavedR.save(true);
                                            }
                                        }
                                    }
                                    // Returning false aborts the transaction, so a run that did
                                    // not find the current revision among the leaves leaves the
                                    // document untouched.
                                    return crInRevisions;

                                } catch (CouchbaseLiteException e) {
                                    log.error(e.getMessage(), e);
                                }


                                return false;
                            }
                        };
                        changedData = DatabaseManager.getInstance().getDatabase().runInTransaction(
                                tt
                        );

                        // Reported as changed only if the transaction saved the merge. A
                        // CouchbaseLiteException inside it is logged and rolls it back.
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }


        return changedData;
    }

    /**
     * Each branch that is not a deletion is compared with its own parent to find the keys it
     * changed. Branches are compared pairwise: a key changed by two branches to different values
     * makes the merge fail, unless that key is invitees and the invitees themselves can be merged.
     * For example, branch A sets title to "Party" and branch B sets place to "Hall", which gives
     * both changes; if both set title to different values, the result is null.
     */
    private Map<String, Object> mergeRevisions(List<SavedRevision> conflictingRevisions) {
        Map<String, Object> merged = null;
        try {
            log.warn("Try to merge " + conflictingRevisions.size() + " revisions");
            List<HashMap<String, Object>> changes = new ArrayList<>();

            //just keep away revisions set with isDeletion

            for (SavedRevision sr : conflictingRevisions) {
                if (sr.isDeletion() == false) {
                    EvgenieEventData parent = new EvgenieEventData(sr.getParent().getProperties());
                    EvgenieEventData collision = new EvgenieEventData(sr.getProperties());
                    // changedData maps each key this branch changed against its parent to the
                    // branch's new value.
                    HashMap<String, Object> changedData = EventController.getChanges(parent, collision);
                /*
                for collision, all listed changes that overwrite a change in the other collisions are not possible
                 */
                    changes.add(changedData);
                }
            }

            {
                HashMap<String, Object> mergedChanges = new HashMap<>();
                InviteeList mergedInvitees = null;
                for (int i = 0; i < changes.size(); i++) {
                    HashMap<String, Object> cc = changes.get(i);


                    // Only later branches are compared with cc, so each pair is checked once.
                    for (int j = i + 1; j < changes.size(); j++) {
                        HashMap<String, Object> cc2 = changes.get(j);
                        for (String key : cc.keySet()) {
                            if (cc2.containsKey(key)) {//changed in both revisions, check if same
                                Object value = cc.get(key);
                                Object otherValue = cc2.get(key);

                                // A key set to null in one branch but not in the other counts as a
                                // collision. Two nulls count as the same value.
                                if (value == null && otherValue != null) {
                                    return null;
                                }
                                // Equal values in two branches count as no collision. For example,
                                // both branches setting title to "Party" still merge.
                                if (value != null && value.equals(otherValue) == false) {

                                    if ("invitees".equals(key)) {
                                        // Invitees are merged at most once per collision found. A
                                        // later collision on invitees calls it again with the same
                                        // input.
                                        mergedInvitees = mergeInvitees(conflictingRevisions);
                                        if (mergedInvitees == null) {
                                            log.warn("Merge not possible for document " + conflictingRevisions.get(0).getId() + ", because of invitees");

                                            return null;
                                        } else {
                                            log.warn("Merge of invitees possible for document " + conflictingRevisions.get(0).getId());

                                        }
                                    } else {
                                        log.warn("Merge not possible for document " + conflictingRevisions.get(0).getId());

                                        return null;
                                    }
                                }
                            }


                        }

                    }

                    // The branch's changes are added after its checks, so a key that reaches this
                    // point holds equal values in every branch, except invitees.
                    mergedChanges.putAll(cc);

                }

                log.warn("Merge possible for document " + conflictingRevisions.get(0).getId());

                if (mergedInvitees != null) {
                    // The merged invitee list replaces whichever branch's invitees putAll copied
                    // in.
                    mergedChanges.put("invitees", mergedInvitees);
                }


                // The overlay is applied to the first leaf's parent, not to any single branch.
                merged = buildMergedProperties(conflictingRevisions, mergedChanges);
            }

        } catch (Exception e) {
            // Any failure while diffing or merging makes the merge fail rather than write partial
            // data.
            merged = null;
            log.error(e.getMessage(), e);
        }
        return merged;
    }

    /**
     * The base is the invitee list of the first leaf's parent. Each leaf, deleted or not, is
     * compared with it by email to find added, changed and removed invitees. The merge fails if
     * two leaves touch the same email. Otherwise every change is applied to a copy of the base.
     */
    private InviteeList mergeInvitees(List<SavedRevision> conflictingRevisions) {
        InviteeList mergedInvitees = null;
        try {

            Object o = conflictingRevisions.get(0).getParent().getProperties().get("invitees");

            InviteeList inviteeList = null;
            // Invitees can be held as an InviteeList or as a plain collection; the collection is
            // turned into a list. Any other value, including null, leaves inviteeList null and the
            // method returns null.
            if (o instanceof InviteeList) {
                inviteeList = (InviteeList) o;
            } else if (o instanceof Collection) {
                Collection c = (Collection) o;
                inviteeList = EvgenieEventData.buildInvitees(c);
            } else {
                log.warn("Trying to merge but can't build InviteeList from " + o + ". Will resign");
            }


            if (inviteeList != null) {

                // change types: 1 = added, 2 = changed, 3 = removed in the revision
                List<List<InviteeChange>> changes = new ArrayList<>();


                for (SavedRevision sr : conflictingRevisions) {

                    List<InviteeChange> inviteeChangesPerRevision = new ArrayList<>();
                    // A leaf whose invitees cannot be read makes the whole merge fail at once.
                    Object o2 = sr.getProperties().get("invitees");

                    InviteeList invitees2 = null;
                    if (o2 instanceof InviteeList) {
                        invitees2 = (InviteeList) o2;
                    } else if (o2 instanceof Collection) {
                        Collection c = (Collection) o2;
                        invitees2 = EvgenieEventData.buildInvitees(c);
                    } else {
                        log.warn("Trying to merge but can't build InviteeList from " + o2 + ". Will resign");
                        return null;
                    }
                    // A base invitee missing from the leaf is recorded as removed with the base
                    // entry. One whose data differs is recorded as changed with the leaf's entry.
                    for (AddressBookPersonEntry attendee : inviteeList) {
                        AddressBookPersonEntry f = invitees2.findAttendee(attendee.getEmail());
                        if (f == null) {
                            inviteeChangesPerRevision.add(new InviteeChange(attendee, 3));
                        } else {
                            if (attendee.sameDataAs(f) == false) {
                                inviteeChangesPerRevision.add(new InviteeChange(f, 2));
                            }
                        }
                    }
                    // A leaf invitee whose email is not in the base is recorded as added.
                    for (AddressBookPersonEntry attendee2 : invitees2) {
                        AddressBookPersonEntry f2 = inviteeList.findAttendee(attendee2.getEmail());
                        if (f2 == null) {
                            inviteeChangesPerRevision.add(new InviteeChange(attendee2, 1));
                        }
                    }
                    changes.add(inviteeChangesPerRevision);

                }
                //now we can check if changes collision,
                for (int j = 0; j < changes.size(); j++) {
                    List<InviteeChange> changesThisRevision = changes.get(j);

                    for (int i = j + 1; i < changes.size(); i++) {
                        List<InviteeChange> changesToCompare = changes.get(i);

                        // The change list is wrapped in an InviteeList so that findAttendee can
                        // look changes up by email.
                        InviteeList il = new InviteeList((ArrayList) changesToCompare);
                        for (InviteeChange ic : changesThisRevision) {
                            AddressBookPersonEntry inv = il.findAttendee(ic.getEmail());

                            if (inv != null) {
                                //would collide
                                return null;
                            }

                        }


                    }


                }

                // A new list is filled from the base, and the changes are applied to it, so the
                // base list read from the parent is not altered.
                mergedInvitees = InviteeList.create();

                mergedInvitees.addAll(inviteeList);

                //if we get here, should be able to merge
                for (int j = 0; j < changes.size(); j++) {
                    List<InviteeChange> changesThisRevision = changes.get(j);
                    for (InviteeChange ic : changesThisRevision) {
                        switch (ic.getChangeType()) {
                            case 1:
                                // The InviteeChange object itself is added, carrying the person
                                // data it was built from.
                                mergedInvitees.add(ic);
                                break;
                            case 2:
                                // replace is given the changed entry, carrying the leaf's data for
                                // that invitee.
                                mergedInvitees.replace(ic);
                                break;
                            case 3:
                                // A removal is matched by email. An invitee already absent from
                                // the list is skipped.
                                AddressBookPersonEntry pe = mergedInvitees.findAttendee(ic.getEmail());
                                if (pe != null) {
                                    mergedInvitees.remove(pe);
                                }
                        }
                    }


                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any exception makes the invitee merge fail, so the whole document merge fails too.
            mergedInvitees = null;
        }
        return mergedInvitees;
    }

    /**
     * Starts from the first leaf's parent properties and overlays the merged keys. With fewer than
     * two leaves, or when building fails, it returns null, which the caller treats as no merge.
     */
    private static Map<String, Object> buildMergedProperties(List<SavedRevision> conflictingRevisions, HashMap<String, Object> merged) {
        EvgenieEventData mergedProperties = null;
        try {
            if (conflictingRevisions.size() > 1) {
                mergedProperties = new EvgenieEventData(conflictingRevisions.get(0).getParent().getProperties());

                mergedProperties.putAll(merged);

            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return mergedProperties;
    }

    /**
     * A person entry tagged with how one conflicting revision changed it compared with the common
     * parent. Its type codes are 1 for added, 2 for changed and 3 for removed.
     */
    final class InviteeChange extends AddressBookPersonEntry {


        private int changeType;


        /**
         * Callers pass a person entry as the map, so the change keeps that entry's data, including
         * the email used for lookups.
         */
        public InviteeChange(Map<String, Object> map, int changeType) {
            super(map);
            this.changeType = changeType;

        }

        public final int getChangeType() {
            return changeType;
        }

    }


    private static String getDocTypeFromId(DocumentChange change) {
        String docType = "";
        {
            String documentId = change.getDocumentId();
            int idx = documentId.indexOf("@@");
            if (idx > 0) {
                docType = documentId.substring(0, idx);
            }
        }
        return docType;
    }

}
