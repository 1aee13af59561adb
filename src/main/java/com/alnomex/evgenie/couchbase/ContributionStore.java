/*
 * Stores MediaContribution documents in the Couchbase Lite database held by DatabaseManager and
 * reads them back through map/reduce views keyed by event, root contribution, parent or level.
 * Most reads run a view query over a key range and wrap each row's document properties in a
 * MediaContribution. The results become sorted sets, a parent/child IdTree, or level-0 items
 * marked with their latest activity. Writes cascade: saving first stores unsaved media, and
 * changing a share state pushes it to the media and the actions. Delete and purge walk child
 * contributions depth-first before removing actions, media and the document itself. Failures are
 * logged and become null results or silent returns.
 */
package com.alnomex.evgenie.couchbase;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.support.LazyJsonArray;
import com.alnomex.evgenie.model.ContributionAction;
import com.alnomex.evgenie.model.EvgenieMedia;
import com.alnomex.evgenie.model.MediaContribution;
import com.alnomex.evgenie.observerevent.ContributionObserverEvent;
import com.alnomex.evgenie.utils.IdTree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContributionStore
{
	/**
	 * Also used inside the view map functions and by LastEventDateComparator.
	 */
	static final Logger log = LoggerFactory.getLogger(ContributionStore.class);

	/**
	 * Builds an unbounded query over the MEDIA_CONTRIBUTION view, whose keys are [eventId, _id]
	 * for each MediaContribution document; callers set the key range. The map is registered only
	 * if this View has none yet. The version string "1" must change whenever the map logic changes
	 * so that Couchbase Lite rebuilds the index.
	 */
	private static Query createContributionQuery()
	{
		final String CB_VIEWNAME = "MEDIA_CONTRIBUTION";
		Database database = DatabaseManager.getInstance().getDatabase();
		com.couchbase.lite.View view = database.getView(CB_VIEWNAME);
		if (view.getMap() == null)
		{
			view.setMap(new Mapper()
			{
				public void map(Map<String, Object> document, Emitter emitter)
				{
					String docType = (String) document.get("docType");
					if ("MediaContribution".equals(docType))
					{
						Object id = document.get("_id");
						// Putting _id second keeps keys distinct within an event. A range from
						// [eventId, ""] to [eventId, placeholder] then selects one event.
						emitter.emit(new Object[]{document.get("eventId"), id}, document);
					}
				}
			}, "1");
		}

		Query query = view.createQuery();
		// Tombstones left by deleteContribution are excluded from the rows.
		query.setIncludeDeleted(false);

		return query;
	}

	/**
	 * Loads every contribution whose rootContributionId is the root's id and links them under
	 * pRootContribution by parentId. If pContributionToKeepAsParent is among the loaded nodes, the
	 * subtree rooted at it is returned instead. Levels are linked deepest first, so that node
	 * already holds its descendants from deeper levels when it is reached. Example: root R, A at
	 * level 1 with parent R, B at level 2 with parent A, keep A: level 2 attaches B to A, then
	 * level 1 hits A and returns a tree rooted at A with child B. Returns null if the query fails.
	 */
	public final IdTree<MediaContribution> buildContributionTree(MediaContribution pContributionToKeepAsParent, MediaContribution pRootContribution)
	{
		IdTree<MediaContribution> result = null;

		final String CB_VIEWNAME = "MEDIA_CONTRIBUTION_ROOT_VIEW_NAME";
		Database database = DatabaseManager.getInstance().getDatabase();
		com.couchbase.lite.View view = database.getView(CB_VIEWNAME);
		if (view.getMap() == null)
		{
			view.setMap(new Mapper()
			{

				@Override
				public void map(final Map<String, Object> document, final Emitter emitter)
				{
					String docType = (String) document.get("docType");
					if ("MediaContribution".equals(docType))
					{
						String rootContributionId = (String) document.get("rootContributionId");
						if (rootContributionId != null)
						{
							Object id = document.get("_id");
							// Only documents carrying a rootContributionId are indexed, under the
							// key [rootContributionId, _id].
							emitter.emit(new Object[]{rootContributionId, id}, document);
						}

					}
				}
			}, "1");

		}

		Query query = null;
		try
		{
			String rootId = pRootContribution.getId();
			query = view.createQuery();
			query.setIncludeDeleted(false);
			// Both bounds share rootId as their first element, so only rows of this root fall in
			// range; the second element spans the ids.
			String[] start = new String[]{rootId, ""};
			String[] end = new String[]{rootId, DocumentUtils.EMPTY_PLACEHOLDER};
			query.setStartKey(start);
			query.setEndKey(end);
			Map<String, IdTree.Node<MediaContribution>> contributionById = new HashMap<>();
			Map<Integer, List<IdTree.Node<MediaContribution>>> contributionsByLevel = new HashMap<>();
			int maxLevel = 0;
			QueryEnumerator enumerator = query.run();
			while (enumerator.hasNext())
			{
				QueryRow row = enumerator.next();
				Document doc = row.getDocument();
				MediaContribution contribution = new MediaContribution(doc.getProperties());
				// Nodes are bucketed by getLevel so that parents can be linked after all rows are
				// read, whatever order the rows came in.
				int level = contribution.getLevel();
				maxLevel = Math.max(level, maxLevel);
				List<IdTree.Node<MediaContribution>> children = contributionsByLevel.get(level);
				if (children == null)
				{
					children = new ArrayList<>();
				}

				IdTree.Node<MediaContribution> node = new IdTree.Node<>(contribution);

				children.add(node);
				contributionsByLevel.put(level, children);

				contributionById.put(contribution.getId(), node);
			}

			IdTree<MediaContribution> tree = new IdTree<>(pRootContribution);
			// The root node replaces any level-0 bucket from the query, and its id entry lets
			// level-1 nodes find it as their parent.
			contributionsByLevel.put(0, Collections.singletonList(tree.getRoot()));
			contributionById.put(pRootContribution.getId(), tree.getRoot());

			// Level 0 is never visited, so the root is never matched against
			// pContributionToKeepAsParent; in that case the whole tree is returned.
			for (int level = maxLevel; level > 0; --level)
			{
				List<IdTree.Node<MediaContribution>> children = contributionsByLevel.get(level);
				for (IdTree.Node<MediaContribution> child : children)
				{
					if (pContributionToKeepAsParent != null && child.getItem().getId().equals(pContributionToKeepAsParent.getId()))
						return new IdTree<>(child);

					IdTree.Node<MediaContribution> parentOfChild = contributionById.get(child.getItem().getParentId());
					// A node whose parentId is missing or not among the loaded ids stays detached
					// and is absent from the returned tree.
					if (parentOfChild != null)
						parentOfChild.addChild(child);
				}
			}
			result = tree;
		} catch (CouchbaseLiteException e)
		{
			log.error(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Returns the contributions of one event whose parentId equals pParentId, ordered by
	 * DocumentDateComparator, or null on query failure. deleteContribution and purgeContribution
	 * use it to find children for their recursion.
	 */
	@Deprecated
	public final Set<MediaContribution> getChildContributions(String pParentId, String pEventId)
	{
		TreeSet<MediaContribution> result = null;
		final String CB_VIEWNAME = "MEDIA_CONTRIBUTION_CHILDREN";
		Database database = DatabaseManager.getInstance().getDatabase();
		com.couchbase.lite.View view = database.getView(CB_VIEWNAME);

		if (view.getMap() == null)
		{
			view.setMap(new Mapper()
			{
				public void map(Map<String, Object> document, Emitter emitter)
				{
					String docType = (String) document.get("docType");
					if ("MediaContribution".equals(docType))
					{
						Object id = document.get("_id");
						String eventId = (String) document.get("eventId");
						String parentId = (String) document.get("parentId");
						// Key [eventId, parentId, _id]; a top-level contribution has a null
						// parentId in its key.
						emitter.emit(new Object[]{eventId, parentId, id}, document);
					}
				}
			}, "1");
		}

		Query query = null;
		try
		{
			query = view.createQuery();
			query.setIncludeDeleted(false);
			String[] startKey = new String[]{pEventId, pParentId, ""};
			String[] endKey = new String[]{pEventId, pParentId, DocumentUtils.EMPTY_PLACEHOLDER};
			query.setStartKey(startKey);
			query.setEndKey(endKey);
			// The TreeSet drops any contribution that the comparator ranks equal to one already
			// added.
			result = new TreeSet<>(new DocumentDateComparator());
			QueryEnumerator enumerator = query.run();
			while (enumerator.hasNext())
			{
				QueryRow row = enumerator.next();
				Document doc = row.getDocument();
				MediaContribution contribution = new MediaContribution(doc.getProperties());
				result.add(contribution);
			}

		} catch (CouchbaseLiteException e)
		{
			log.error(e.getMessage(), e);
			result = null;
		}
		return result;
	}

	/**
	 * Same event-range query as deleteContributionsForEvent, collected into a
	 * DocumentDateComparator-ordered set; returns null if the query fails.
	 */
	@Deprecated
	public static Set<MediaContribution> getContributionsForEvent(String pEventId)
	{

		Set<MediaContribution> contributions = null;
		try
		{
			Query query = createContributionQuery();
			String[] startKey = new String[]{pEventId, ""};
			String[] endKey = new String[]{pEventId, DocumentUtils.EMPTY_PLACEHOLDER};
			query.setStartKey(startKey);
			query.setEndKey(endKey);
			QueryEnumerator enumerator = query.run();
			contributions = new TreeSet<>(new DocumentDateComparator());
			while (enumerator.hasNext())
			{
				QueryRow row = enumerator.next();
				Document doc = row.getDocument();
				MediaContribution contribution = new MediaContribution(doc.getProperties());
				contributions.add(contribution);
			}
		} catch (CouchbaseLiteException e)
		{
			log.error(e.getMessage(), e);
		}
		return contributions;
	}

	/**
	 * Returns the level-0 contributions, each with lastEventDate and lastEventContribId set from
	 * the latest creation date among itself and its direct level-1 children. They are sorted by
	 * LastEventDateComparator, latest first. Example: A created at t1 with children B at t3 and C
	 * at t2 gets lastEventDate t3 and lastEventContribId B's id. Returns null on any failure.
	 */
	public final Set<MediaContribution> getContributionsWithLastEvent()
	{
		final Integer LEVEL_0 = 0;
		final Integer LEVEL_1 = 1;
		Set<MediaContribution> contributions = null;
		final String CB_VIEWNAME = "MEDIA_CONTRIBUTION_LEVEL";
		Database database = DatabaseManager.getInstance().getDatabase();
		com.couchbase.lite.View view = database.getView(CB_VIEWNAME);

		if (view.getMap() == null)
		{
			view.setMap(
				new Mapper()
				{
					public void map(Map<String, Object> document, Emitter emitter)
					{
						String docType = (String) document.get("docType");
						if ("MediaContribution".equals(docType))
						{
							String eventId = (String) document.get("eventId");
							// When level is absent it is derived: 0 without a parentId, 1 with
							// one. A non-Integer value is parsed from its text, and if parsing
							// fails the document is left out of the index.
							Integer level = null;
							Object levelObject = document.get("level");
							if (levelObject == null)
							{
								String parentId = (String) document.get("parentId");
								if(parentId == null)
									level = LEVEL_0;
								else
									level = LEVEL_1;
							}
							else if (levelObject instanceof Integer)
								level = (Integer) levelObject;
							else
							{
								try	{level = Integer.parseInt(levelObject.toString());} catch (Exception e){log.error(e.getMessage(), e);}
							}
							if(level != null)
							{
								Object id = document.get("_id");
								emitter.emit(new Object[]{level, eventId, id}, document);
							}
						}
					}
				}, "3");
		}

		Query query = view.createQuery();
		query.setIncludeDeleted(false);
		// Level is the first key element, so all level-0 rows come back before any level-1 row.
		// The loop relies on this: a child can only be linked once its parent is in elementsById.
		Object[] levelStartKey = new Object[]{LEVEL_0, "", ""};
		Object[] levelEndKey = new Object[]{LEVEL_1, DocumentUtils.EMPTY_PLACEHOLDER, DocumentUtils.EMPTY_PLACEHOLDER};
		query.setStartKey(levelStartKey);
		query.setEndKey(levelEndKey);

		Map<String, Date> elementsByLevel0Id = new HashMap<>(); //Element Id, LastUpdate
		Map<String, String> level0ContribIdByLevel0Id = new HashMap<>(); //element id, id of contribution with lastupdate date
		// Level-0 contributions by id; only these end up in the result.
		Map<String, MediaContribution> elementsById = new HashMap<>();
		try
		{
			contributions = new TreeSet<>(new LastEventDateComparator());
			QueryEnumerator enumerator = query.run();
			while (enumerator.hasNext())
			{
				QueryRow row = enumerator.next();
				Document doc = row.getDocument();
				// Rows whose document has no properties are skipped.
				if(doc.getProperties() != null)
				{
					MediaContribution contribution = new MediaContribution(doc.getProperties());
					LazyJsonArray lazyLevelKey = (LazyJsonArray) (row.getKey());
					Date date = contribution.getCreationDate();
					String id = contribution.getId();
					String doneOnElementId = null;
					if (lazyLevelKey.get(0).equals(LEVEL_0))
					{
						// The contribution's own creation date is the starting lastEventDate; the
						// final pass overwrites it whenever a dated entry exists for this id.
						contribution.setLastEventDate(contribution.getCreationDate());
						elementsById.put(contribution.getId(), contribution);
						doneOnElementId = contribution.getId();
					}
					else if (lazyLevelKey.get(0).equals(LEVEL_1))
					{
						doneOnElementId = contribution.getParentId();
						if (doneOnElementId != null)
						{
							MediaContribution parent = elementsById.get(doneOnElementId);
							if(parent != null)
								parent.getNextLevelChildren().add(contribution);
							else
								doneOnElementId = null;
						}				
					}
					// Keeps the later date. On equal dates the first row seen wins, because
					// after() is strict.
					if (date != null && doneOnElementId != null)
					{
						Date storedDate = elementsByLevel0Id.get(doneOnElementId);
						if (storedDate == null)
						{
							elementsByLevel0Id.put(doneOnElementId, date);
							level0ContribIdByLevel0Id.put(doneOnElementId, id);
						}
						else
						{
							if (date.after(storedDate))
							{
								elementsByLevel0Id.put(doneOnElementId, date);
								level0ContribIdByLevel0Id.put(doneOnElementId, id);
							}
						}
					}
				}
			}
			// Copies the winning date and contribution id onto each level-0 contribution.
			Set<String> keys = elementsByLevel0Id.keySet();
			for (String level0Id : keys)
			{
				Date date = elementsByLevel0Id.get(level0Id);
				MediaContribution contribution = elementsById.get(level0Id);
				if (contribution!=null)
				{
					contribution.setLastEventDate(date);
					contribution.setLastEventContribId(level0ContribIdByLevel0Id.get(level0Id));
				}
			}

			// Contributions are added only after their dates are final, because the TreeSet places
			// an element by lastEventDate when it is inserted and does not re-sort later changes.
			for (MediaContribution contribution : elementsById.values())
				contributions.add(contribution);

		} catch (CouchbaseLiteException e)
		{
			log.error(e.getMessage(), e);
			contributions = null;
		} catch (Exception e)
		{
			log.error(e.getMessage(), e);
			contributions = null;
		}
		return contributions;
	}

	/**
	 * Stores pContribution as a new document under a freshly generated id, so each call creates a
	 * document, and writes that id back onto the object. Media without an id is saved first so the
	 * contribution records its mediaId. When pNotifyChange is true, observers get a
	 * ContributionObserverEvent for the contribution's event. A CouchbaseLiteException is logged
	 * and nothing is notified; media saved before the failure stays saved.
	 */
	public static void saveContribution(MediaContribution pContribution, boolean pNotifyChange)
	{
		try
		{
			EvgenieMedia media = pContribution.getMedia();
			if (media != null && media.getId() == null)
			{
				MediaStore mediaStore = new MediaStore();
				media = mediaStore.saveMedia(media);
				pContribution.setMediaId(media.getId());
				pContribution.setMedia(media);
			}
			DocumentUtils.recordEventStateWhenShared(pContribution);
			String id = DocumentUtils.generateId("MediaContribution");
			Document document = DatabaseManager.getInstance().getDatabase().getDocument(id);
			document.putProperties(pContribution);
			pContribution.setId(document.getId());
			if (pNotifyChange)
			{
				ContributionObserverEvent event = new ContributionObserverEvent(pContribution.getEventId());
				DatabaseManager.getInstance().notifyChanged(event);
			}
		} catch (CouchbaseLiteException e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Merges pContribution's entries into the stored revision and keeps the stored keys it lacks.
	 * If the share state differs from the stored one, the new state is also pushed to the attached
	 * media and to each ContributionAction of this contribution. A missing document only logs a
	 * warning. Exceptions are logged and swallowed, so a failure midway leaves the earlier writes
	 * in place.
	 */
	public final void updateContribution(MediaContribution pContribution)
	{
		try
		{
			Database database = DatabaseManager.getInstance().getDatabase();
			Document document = database.getExistingDocument(pContribution.getId());
			if (document != null && document.getProperties() != null)
			{
				// The old state is read before the update, since afterwards the document holds the
				// new state.
				MediaContribution oldContribution = new MediaContribution(document.getProperties());
				boolean stateChanged = pContribution.getShareState() != oldContribution.getShareState();
				document.update(new Document.DocumentUpdater()
				{
					@Override
					public boolean update(final UnsavedRevision newRevision)
					{
						Map<String, Object> properties = newRevision.getUserProperties();
						properties.putAll(pContribution);
						DocumentUtils.updateRevisionProperties(newRevision, properties);
						return true;
					}
				});

				if (stateChanged)
				{
					DocumentUtils.recordEventStateWhenShared(pContribution);

					EvgenieMedia media = pContribution.getMedia();
					if (media != null)
					{
						media.setShareState(pContribution.getShareState());
						MediaStore mediaStore = new MediaStore();
						mediaStore.updateMedia(media);
					}

					ContributionActionStore actionStore = new ContributionActionStore();
					Set<ContributionAction> actions = actionStore.getContributionActions(pContribution.getId());
					for (ContributionAction action : actions)
					{
						action.setShareState(pContribution.getShareState());
						actionStore.updateContributionAction(action);
					}
				}

			} else
			{
				log.warn("Can't find MediaContribution " + pContribution.getId());
			}
		} catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}


	/**
	 * Deletes depth-first: children (found by parentId within the same event) recursively, then
	 * the contribution's actions, its media, and finally its own document. Couchbase Lite delete
	 * leaves a tombstone revision, which the queries here exclude. A null id does nothing. Each
	 * call catches its own exceptions, so a failure in a child does not stop its parent.
	 */
	public final void deleteContribution(MediaContribution pContribution)
	{
		try
		{
			String contributionId = pContribution.getId();
			if (contributionId != null)
			{
				ContributionActionStore actionStore = new ContributionActionStore();
				Set<MediaContribution> children = getChildContributions(contributionId, pContribution.getEventId());
				for (MediaContribution child : children)
				{
					deleteContribution(child);
				}
				Set<ContributionAction> actions = actionStore.getContributionActions(contributionId);
				for (ContributionAction action : actions)
				{
					actionStore.deleteContributionAction(action);
				}

				if (pContribution.getMedia() != null)
				{
					MediaStore mediaStore = new MediaStore();
					mediaStore.deleteMedia(pContribution.getMedia());
				}

				Database database = DatabaseManager.getInstance().getDatabase();
				Document document = database.getExistingDocument(pContribution.getId());
				if (document != null)
				{
					document.delete();
				} else
				{
					log.warn("Can't find MediaContribution " + pContribution.getId());
				}
			}
		} catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Same depth-first cascade as deleteContribution, but purge removes documents from the local
	 * database entirely instead of leaving tombstones. Media is purged inside a database
	 * transaction through PurgeMediaTask. The method is synchronized on this store, and the lock
	 * is reentrant, so the recursive calls proceed.
	 */
	synchronized private void purgeContribution(MediaContribution pContribution)
	{
		try
		{
			String contributionId = pContribution.getId();
			if (contributionId != null)
			{
				ContributionActionStore actionStore = new ContributionActionStore();
				Set<MediaContribution> children = getChildContributions(contributionId, pContribution.getEventId());
				for (MediaContribution child : children)
				{
					purgeContribution(child);
				}
				Set<ContributionAction> actions = actionStore.getContributionActions(contributionId);
				for (ContributionAction action : actions)
				{
					actionStore.purgeContributionAction(action);
				}

				if (pContribution.getMedia() != null)
				{
					MediaStore mediaStore = new MediaStore();
					EvgenieMedia media = pContribution.getMedia();
					if (media != null)
					{
						DatabaseManager.getInstance().getDatabase().runInTransaction(new PurgeMediaTask(mediaStore, media));
					}
				}

				Database database = DatabaseManager.getInstance().getDatabase();
				Document document = database.getExistingDocument(pContribution.getId());
				if (document != null)
				{
					document.purge();
				} else
				{
					log.warn("Can't find MediaContribution " + pContribution.getId());
				}
			}
		} catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Reads one document directly by id; returns null if it is missing or on any error.
	 */
	public static MediaContribution getContribution(String pContributionId)
	{
		MediaContribution contribution = null;
		try
		{
			Database database = DatabaseManager.getInstance().getDatabase();
			Document document = database.getExistingDocument(pContributionId);
			if (document != null)
			{
				contribution = new MediaContribution(document.getProperties());
			}
		} catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
		return contribution;
	}

	/**
	 * Loads every contribution of the event and deletes each one with its subtree, synchronized on
	 * this store.
	 */
	synchronized public final void deleteContributionsForEvent(String pEventId)
	{
		try
		{
			Query query = createContributionQuery();
			String[] startKey = new String[]{pEventId, ""};
			String[] endKey = new String[]{pEventId, DocumentUtils.EMPTY_PLACEHOLDER};
			query.setStartKey(startKey);
			query.setEndKey(endKey);
			QueryEnumerator enumerator = query.run();
			while (enumerator.hasNext())
			{
				QueryRow row = enumerator.next();
				Document doc = row.getDocument();
				MediaContribution contribution = new MediaContribution(doc.getProperties());
				deleteContribution(contribution);
			}
		} catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Purges every contribution of the event with its subtree; rows whose document or properties
	 * are null are skipped.
	 */
	synchronized public final void purgeContributionsForEvent(String pEventId)
	{
		try
		{
			Query query = createContributionQuery();
			String[] startKey = new String[]{pEventId, ""};
			String[] endKey = new String[]{pEventId, DocumentUtils.EMPTY_PLACEHOLDER};
			query.setStartKey(startKey);
			query.setEndKey(endKey);
			QueryEnumerator enumerator = query.run();
			while (enumerator.hasNext())
			{
				QueryRow row = enumerator.next();
				Document doc = row.getDocument();
				if(doc != null && doc.getProperties() != null)
				{
					MediaContribution contribution = new MediaContribution(doc.getProperties());
					purgeContribution(contribution);
				}
			}
		} catch (Exception e)
		{
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Orders MediaContribution by lastEventDate, latest first, then by id in reverse order; a
	 * contribution with a date precedes one without. Since descending is fixed to false, the
	 * ascending result is always negated. Example: dates t1 < t2 give -1 before negation and 1
	 * after, so t2 sorts first. An exception while comparing is logged, and the value reached so
	 * far is returned.
	 */
	final class LastEventDateComparator implements Comparator
	{
		private final boolean descending;

		public LastEventDateComparator()
		{
			super();
			descending = false;
		}

		@Override
		public int compare(Object pObject,Object pOther)
		{
			return compareByLastEventDate((MediaContribution) pObject, (MediaContribution) pOther);
		}

		private int compareByLastEventDate(MediaContribution contribution1, MediaContribution contribution2)
		{
			int result = 0;
			try
			{
				Date date1 = contribution1.getLastEventDate();
				Date date2 = contribution2.getLastEventDate();
				if (date1 != null && date2 != null)
					result = date1.compareTo(date2);
				else if (date1 != null)
					result = 1;
				else if (date2 != null)
					result = -1;
				if (result == 0)
					result = contribution1.getId().compareTo(contribution2.getId());


				if (!descending)
					result = result * -1;
			} catch (Exception e)
			{
				log.error(e.getMessage());
			}
			return result;
		}

	}
}
