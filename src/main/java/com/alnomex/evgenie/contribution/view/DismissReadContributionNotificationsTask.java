/*
 * Background task that dismisses the event notifications tied to contributions the adapter has
 * marked as read. Each id in pendingReadIds is looked up in notificationIdsByContribution, and ids
 * with no entry are skipped.
 */
package com.alnomex.evgenie.contribution.view;

import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.task.BackgroundTask;

import java.util.List;

final class DismissReadContributionNotificationsTask extends BackgroundTask {

	final MediaContributionAdapter adapter;

	DismissReadContributionNotificationsTask(MediaContributionAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void run() {

		try {
			for (String contributionId : adapter.pendingReadIds.keySet()) {
				List<Long> eventNotificationIds = adapter.notificationIdsByContribution.get(contributionId);
				if (eventNotificationIds != null) {
					for (Long eventNotificationId : eventNotificationIds) {
						DataAccess.getInstance().dismissEventNotification(eventNotificationId);
					}
				}
			}

			// The clear happens only after every dismissal succeeds; an exception skips it, so
			// those ids stay pending.
			adapter.pendingReadIds.clear();

		} catch (Exception e) {
			MediaContributionAdapter.logger.error(e.getMessage(), e);
		}
	}
}
