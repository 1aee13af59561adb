/*
 * Stores at most one ContributionAction document per contribution and user, because the document
 * id is built from the contribution id and a login. The MEDIA_CONTRIBUTION_ACTION view serves
 * reads for one contribution. findContributionAction instead looks up ids directly for a list of
 * actors. Writes record the share-event state through DocumentUtils, and updates first copy the
 * contribution's current share state into the action.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.alnomex.evgenie.account.manager.AccountFacade;
import com.alnomex.evgenie.model.ContributionAction;
import com.alnomex.evgenie.model.MediaContribution;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContributionActionStore {

    private static final Logger log = LoggerFactory.getLogger(ContributionActionStore.class);

    /**
     * Results are sorted by DocumentDateComparator. Because a TreeSet is used, actions that this
     * comparator ranks as equal are kept only once. Couchbase errors return null.
     */
    public static Set<ContributionAction> getContributionActions(String contributionId) {
        try {
            Set<ContributionAction> result;
            Database database = DatabaseManager.getInstance().getDatabase();
            View view = database.getView("MEDIA_CONTRIBUTION_ACTION");
            if (view.getMap() == null) {
                view.setMap(new ContributionActionMapper(), "1");
            }
            Query query = view.createQuery();
            query.setIncludeDeleted(false);
            // The key range covers only rows whose first key element equals this contributionId.
            query.setStartKey(new String[]{contributionId, ""});
            query.setEndKey(new String[]{contributionId, DocumentUtils.EMPTY_PLACEHOLDER});
            QueryEnumerator rows = query.run();
            result = new TreeSet<>(new DocumentDateComparator());
            while (rows.hasNext()) {
                Document document = rows.next().getDocument();
                ContributionAction action = new ContributionAction(document.getProperties());
                result.add(action);
            }
            return result;
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    public static void saveContributionAction(ContributionAction action) {
        try {
            // The id is fixed for each pair. For example, contribution "c1" and email "u@x" give
            // "ContributionAction@@c1@@u@x".
            String id = contributionActionId(action.getContributionId(),
                    AccountFacade.getMainEmail());
            Document document = DatabaseManager.getInstance().getDatabase().getDocument(id);
            DocumentUtils.recordEventStateWhenShared(action);
            // Writes only when the document has no current revision, so saving again for the same
            // contribution and user changes nothing.
            if (document.getCurrentRevision() == null) {
                document.putProperties(action);
                action.setId(document.getId());
            }
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }

    private static String contributionActionId(String contributionId, String login) {
        return "ContributionAction@@"
                + contributionId + "@@" + login;
    }

    public final void updateContributionAction(final ContributionAction action) {
        try {
            final Document document = DatabaseManager.getInstance().getDatabase().getExistingDocument(action.getId());
            if (document != null) {
                final ContributionStore contributionStore = new ContributionStore();
                // Copies the contribution's current share state into the action before saving,
                // when the contribution can be found.
                final MediaContribution contribution = contributionStore.getContribution(action.getContributionId());
                if (contribution != null) {
                    action.setShareState(contribution.getShareState());
                }
                // record the share state again if it differs from the stored one
                Document existingDocument = DatabaseManager.getInstance().getDatabase()
                        .getExistingDocument(action.getId());
                if (existingDocument != null && existingDocument.getProperties() != null) {
                    ContributionAction existingAction = new ContributionAction(existingDocument.getProperties());
                    boolean stateChanged = action.getShareState() != existingAction.getShareState();
                    if (stateChanged) {
                        DocumentUtils.recordEventStateWhenShared(action);
                    }
                }
                DocumentUtils.recordEventStateWhenShared(action);
                // Merges the action into the stored properties, so keys missing from the action
                // keep their stored values.
                document.update(new Document.DocumentUpdater() {
                    @Override
                    public boolean update(UnsavedRevision newRevision) {
                        Map<String, Object> properties = newRevision.getUserProperties();
                        properties.putAll(action);
                        DocumentUtils.updateRevisionProperties(newRevision, properties);
                        return true;
                    }
                });
            }
            else {
                log.warn("Can't find ContributionAction " + action.getId());
            }
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }

    public static void deleteContributionAction(ContributionAction action) {
        try {
            Document document = DatabaseManager.getInstance().getDatabase().getExistingDocument(action.getId());
            if (document != null) {
                // delete leaves a tombstone revision in the database.
                document.delete();
            }
            else {
                log.warn("Can't find ContributionAction " + action.getId());
            }
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }

    public static void purgeContributionAction(ContributionAction action) {
        try {
            Document document = DatabaseManager.getInstance().getDatabase().getExistingDocument(action.getId());
            if (document != null) {
                // purge removes the document locally and leaves no tombstone.
                document.purge();
            }
            else {
                log.warn("Can't find ContributionAction " + action.getId());
            }
        }
        catch (CouchbaseLiteException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Finds the first action for a contribution among the provided actors
     */
    public static ContributionAction findContributionAction(String contributionId, List<String> actors) {
        try {
            // The order of the actors list sets the priority: the first actor with a live document
            // wins. An empty list, or no match at all, gives null.
            for (String actor : actors) {
                String id = contributionActionId(contributionId, actor);
                Document document = DatabaseManager.getInstance().getDatabase().getExistingDocument(id);
                if (document != null && document.getCurrentRevision() != null) {
                    return new ContributionAction(document.getProperties());
                }
            }
            return null;
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
