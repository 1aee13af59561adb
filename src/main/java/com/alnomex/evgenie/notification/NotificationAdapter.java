/*
 * Backs a swipeable RecyclerView list of event notifications for NotificationDetailListActivity.
 * The caller supplies a set of notifications, and rebuildList copies it into the visible list,
 * optionally keeping only unhandled ones. getItemViewType checks the event repository and the
 * Couchbase database to pick one of three row layouts. onBindViewHolder fills each row and wires
 * selection, swipe, delete, invitation-response and deletion-confirmation actions. Those actions
 * call back into the activity for selection, into DataAccess and EventController for persistence,
 * and into sendResponse, which reads the pendingResponse field that the response buttons or dialog
 * fill in first.
 */
package com.alnomex.evgenie.notification;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.daimajia.swipe.SwipeLayout;
import com.alnomex.evgenie.account.AccountNativeActivity;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.authorization.VisitTracker;
import com.alnomex.evgenie.contribution.view.ContributionsListMaterialActivity;
import com.alnomex.evgenie.controller.EventController;
import com.alnomex.evgenie.controller.EventController2;
import com.alnomex.evgenie.couchbase.DatabaseManager;
import com.alnomex.evgenie.data.DataAccess;
import com.alnomex.evgenie.data.EventRepositoryHolder;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.invitation.EventInvitations;
import com.alnomex.evgenie.launch.AlarmLauncher;
import com.alnomex.evgenie.launch.EventLauncher;
import com.alnomex.evgenie.launch.SyncProblemLauncher;
import com.alnomex.evgenie.model.AdminNotification;
import com.alnomex.evgenie.model.EnumInvitationResponse;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventNotification;
import com.alnomex.evgenie.model.EventInvitation;
import com.alnomex.evgenie.utils.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("rawtypes")
public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * The list the RecyclerView shows, rebuilt from allNotifications by rebuildList; every
	 * position the adapter receives indexes into it.
	 */
	private ArrayList<EvEventNotification> notifications;
	
	/**
	 * Source set the visible list is built from; the delete button removes entries from it before
	 * rebuilding.
	 */
	Set<EvEventNotification> allNotifications;

	/**
	 * Starts false so the first screenful binds without animation; onViewDetachedFromWindow turns
	 * it on for good once any row leaves the window.
	 */
	private boolean animateItems;
	NotificationDetailListActivity activity;
	private boolean filterUnread;

	static final Logger LOG = LoggerFactory
			.getLogger(NotificationAdapter.class);

	/**
	 * Labels for the single-choice dialog opened by the more button, loaded from resources in the
	 * constructor.
	 */
	String[] responseOptions;
	/**
	 * Response chosen by the present or not-participate buttons or by the dialog, read by
	 * sendResponse and cleared to null after a successful send.
	 */
	EnumInvitationResponse pendingResponse;
	
	/**
	 * Values returned by getItemViewType and used by onCreateViewHolder to choose the row layout.
	 */
	private static int VIEW_TYPE_NORMAL = 1;
	private static int VIEW_TYPE_RESPONSE = 2;
	private static int VIEW_TYPE_DELETION = 3;

	/**
	 * Position of the last row that was animated, or -1 for none; comparing against it decides
	 * whether a row slides in from the bottom or the top.
	 */
	int lastAnimatedPosition = 		-1;

	public NotificationAdapter(NotificationDetailListActivity activity, Set<EvEventNotification> notifications) {
		this.allNotifications = notifications;
		// Runs before activity is assigned; filterUnread is still false here, so the visible list
		// is a full copy of the set.
		rebuildList();
		this.activity = activity;
		this.animateItems = false;
		responseOptions = activity.getResources().getStringArray(R.array.invitation_response);
	}

	/**
	 * Replaces the source set, resets the animation marker and refreshes the whole list.
	 */
	public final void updateNotifications(Set<EvEventNotification> notifications) {
		lastAnimatedPosition = -1;
		this.allNotifications = notifications;
		rebuildList();
		notifyDataSetChanged();
	}

	@Override
	public final int getItemViewType(int position) {
		
		// Type 9 rows use the response layout only while the event's invitation still has
		// NO_RESPONSE. Type 11 rows use the deletion layout only when the admin document named by
		// getExtraData reports EVENT_DELETION_IN_PROGRESS and the invitation is not yet confirmed.
		// Any missing event, invitation or document falls through to the normal layout.
		if (notifications.size() > 0) {
			EvEventNotification n = notifications.get(position);
			if (n.getType() == 9) {
				// check for pending reply
				EvEventNotification notification = notifications.get(position);
				if (notification.getEventId() != null) {
					EvEvent e = EventRepositoryHolder.getInstance().getEvent(notification.getEventId());
					if (e != null) {
						EventInvitation invitation = EventInvitations.getEventInvitation(e);
						if (invitation != null) {
							if (EnumInvitationResponse.NO_RESPONSE.equals(invitation.getInvitationResponse())) {
								return VIEW_TYPE_RESPONSE;
							}
						}
					}
				}
			} else if (n.getType() == 11) {
				// check if deletion confirmation is required
				String docId = n.getExtraData();
				if (docId != null) {
					Database database = DatabaseManager.getInstance().getDatabase();
					Document document = database.getExistingDocument(docId);
					if (document != null) {
						AdminNotification admin = new AdminNotification(document.getProperties());
						if (AdminNotification.EnumAdminNotificationType.EVENT_DELETION_IN_PROGRESS.equals(admin.getType())) {
							EvEvent e = EventRepositoryHolder.getInstance().getEvent(n.getEventId());
							if (e != null) {
								EventInvitation invitation = EventInvitations.getEventInvitation(e);
								if (invitation != null) {
									if (!invitation.isEventDeletionConfirmed()) {
										return VIEW_TYPE_DELETION;
									}
								}
							}
						}
					}
				}
			}
		}
		
		return VIEW_TYPE_NORMAL;
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(
			ViewGroup viewGroup, int viewType) {
		View v;
		// Each view type inflates its own layout; the holder keeps viewType so onBindViewHolder
		// knows which extra buttons to wire.
		if (viewType == VIEW_TYPE_RESPONSE) {
			v = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.notification_list_swipable_item_response,
					viewGroup, false);
		} else if (viewType == VIEW_TYPE_DELETION) {
			v = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.notification_list_swipable_item_deletion_in_progress, viewGroup,
					false);
		} else {
			v = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.notification_list_swipable_item,
					viewGroup, false);
		}

		return new NotificationViewHolder(v, viewType);
	}

	@Override
	public final void onViewDetachedFromWindow(
			RecyclerView.ViewHolder holder) {
		((NotificationViewHolder) holder).swipeLayout.clearAnimation();
		// From now on every bind plays a slide-in animation.
		animateItems = true;
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		
		final NotificationViewHolder holder = (NotificationViewHolder) viewHolder;
		final EvEventNotification notification = notifications.get(position);
		// Title fallback: the repository event's title, then the title stored on the notification,
		// then the subject alone. For example, event title "Party" and subject "Moved" give
		// "Party: Moved"; a null or empty title gives just "Moved".
		String title = null;
		if (notification.getEventId() != null) {
			EvEvent e = EventRepositoryHolder.getInstance().getEvent(notification.getEventId());
			if (e != null) {
				title = e.getTitle();
			}
		}
		if (title == null) {
			title = notification.getEventTitle();
		}
		if (title == null || "".equals(title)) {
			title = notification.getSubject();
		} else {
			title = title + ": " + notification.getSubject();
		}

		holder.titleText.setText(title);
		holder.descriptionText.setText(notification.getContent());
		Date d = new Date(notification.getDate());
		holder.dateText.setText(AppUtils.formatDate(d, DateFormats.getLongDateFormat()));
		holder.timeText.setText(DateFormats.formatTime(d));
		
		// Selected rows show a check icon in place of the type icon.
		if (activity != null && activity.isSelected(notification)) {
			holder.iconView.setImageResource(R.drawable.ic_check_circle_white_36dp);
		} else {
			setTypeIcon(holder.iconView, notification);
		}
		
		
		holder.iconView.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {

				// Toggles selection. Deselecting shrinks the icon horizontally over 150 ms,
				// restores the type icon when that ends, and grows it back; selecting shrinks it
				// with IconHiddenListener. The background is updated right away to match the new
				// selection state.
				if (activity != null) {
					if (activity.isSelected(notification)) {
						holder.iconView.animate().setDuration(150).scaleX(0).setListener(new Animator.AnimatorListener() {
							
							@Override
							public final void onAnimationStart(Animator animation) {
								
							}
							
							@Override
							public final void onAnimationRepeat(Animator animation) {
								
							}
							
							@Override
							public final void onAnimationEnd(Animator animation) {									
								setTypeIcon(holder.iconView, notification);
								holder.iconView.animate().setDuration(150).scaleX(1).setListener(null);
							}
							
							@Override
							public final void onAnimationCancel(Animator animation) {
								
							}
						});
						activity.deselect(notification);
					} else {
						holder.iconView.animate().setDuration(150).scaleX(0).setListener(new IconHiddenListener(NotificationAdapter.this, holder.iconView));
						activity.select(notification);
					}
			
					setItemBackground(holder, notification);
				}
			}
		
		});

		// Holders are recycled, so listeners, front-view offset and open state left over from the
		// previous row are cleared before rebinding.
		holder.swipeLayout.removeAllSwipeListener();
		// reset position
		holder.frontView.setTranslationX(0);
		setItemBackground(holder, notification);
		
		holder.swipeLayout.close();
		
		holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

		holder.swipeLayout.addSwipeListener(new NotificationSwipeListener(this));

		holder.swipeLayout.getSurfaceView().setOnClickListener(new NotificationClickListener(this, notification));

		holder.swipeLayout.getSurfaceView().setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public final boolean onLongClick(View v) {
				// Long press only selects and never deselects; returning true consumes the press,
				// so the surface's click listener does not also run.
				if (activity != null && !activity.isSelected(notification)) {
					holder.iconView.animate().setDuration(150).scaleX(0).setListener(new IconHiddenListener(NotificationAdapter.this, holder.iconView));
					
					activity.select(notification);
					
					setItemBackground(holder, notification);
				}
				return true;
			}
		});


		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View itemView) {
				// Deletes from storage, then from the source set, rebuilds the visible list and
				// reports the removal at the position captured when this row was bound.
				DataAccess.getInstance().deleteEventNotification(notification.getId());
				lastAnimatedPosition = position;
				allNotifications.remove(notification);
				rebuildList();
				notifyItemRemoved(position);
			}
		});
		
		// The three response buttons exist only in the response layout, so each is null-checked.
		// Present and not-participate set pendingResponse and send at once; the more button clears
		// it and lets the dialog's listeners choose and confirm.
		if (holder.viewType == VIEW_TYPE_RESPONSE) {
			if (holder.presentButton != null) {
				holder.presentButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						pendingResponse = EnumInvitationResponse.PRESENT;
						
						sendResponse(notification);
					}
					
				});					
			}
			
			if (holder.notParticipateButton != null) {
				holder.notParticipateButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						pendingResponse = EnumInvitationResponse.NO_PARTICIPATION;
						
						sendResponse(notification);
					}
					
				});
			}
			
			if (holder.moreButton != null) {
				holder.moreButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			
						pendingResponse = null;
						
						android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(activity);
						b.setTitle(R.string.select_response);
						
						b.setSingleChoiceItems(responseOptions, -1 , new ResponseChoiceListener(NotificationAdapter.this));
						
						b.setPositiveButton(activity.getResources().getString(R.string.dialog_ok), new ResponseConfirmListener(NotificationAdapter.this, notification));
						b.setNegativeButton(activity.getResources().getString(R.string.dialog_cancel), new ResponseCancelListener(NotificationAdapter.this));
						b.show();
					}
					
				});					
			}

		}
		
		if (holder.viewType == VIEW_TYPE_DELETION) {
			if (holder.confirmButton != null) {
				// Marks the notification handled and shows the toast only when
				// EventController.confirmDeletion returns true; a missing event or failed
				// confirmation leaves the row unchanged.
				holder.confirmButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public final void onClick(View v) {
						EvEvent e = EventRepositoryHolder.getInstance().getEvent(
								notification.getEventId());
						if (e != null) {
							boolean success = EventController.confirmDeletion(e);
							if (success) {
								markHandled(notification);
								Toast.makeText(activity, R.string.event_deletion_confirmation_sent_msg, Toast.LENGTH_LONG).show();
							}
						}
					}

				});
			}
		}

		// Direction follows scroll direction: with lastAnimatedPosition 4, binding position 5
		// slides in from the bottom and binding 3 slides in from the top.
		if (animateItems) {
			holder.swipeLayout
					.startAnimation(position > lastAnimatedPosition ? AnimationUtils
							.loadAnimation(activity, R.anim.abc_slide_in_bottom)
							: AnimationUtils.loadAnimation(activity, R.anim.abc_slide_in_top));
			lastAnimatedPosition = position;
		}
	}

	/**
	 * Stores the pending invitation response for the notification's event
	 * and marks the notification as handled.
	 */
	void sendResponse(EvEventNotification notification) {
		// Stays true unless the notification has an event id, the event is found and a response is
		// pending; any of these missing shows the error toast.
		boolean error = true;
		
		if (notification.getEventId() != null) {
			EvEvent e = EventController2.findEvent(notification.getEventId());
			if (e != null && pendingResponse != null) {
				
				EventInvitation invitation = EventInvitations.getEventInvitation(e);
				
				// An invitation in SENT state is moved to VIEWED and stored together with the
				// response; any other state keeps its state and stores only the response.
				if (!EventInvitation.EnumInvitationState.SENT.equals(invitation.getState())) {											
					DataAccess.updateInvitationResponse(invitation, pendingResponse);
					
				} else {
					invitation.setState(EventInvitation.EnumInvitationState.VIEWED);
					DataAccess.updateInvitationResponse(invitation, pendingResponse, EventInvitation.EnumInvitationState.VIEWED);
				}
				notification.setHandled(true);
				DataAccess.getInstance().dismissEventNotification(notification.getId());
				
				//clean up:
				pendingResponse = null;
				error = false;
			}
		}
		
		if (error) {
			Toast.makeText(activity, R.string.error_occured, Toast.LENGTH_LONG).show();

		} else {
			Toast.makeText(activity, R.string.response_sent, Toast.LENGTH_LONG).show();

			// Rebinds every row so icons and backgrounds reflect the now-handled notification and
			// view types are evaluated again.
			notifyDataSetChanged();
		}
	}

	// slides the front view back over the swipe actions
	void closeSwipe(SwipeLayout layout) {
		// Animates the front view's translation back to 0 over 500 ms; SwipeCloseAnimationListener
		// receives the front view and layout.
		View front = layout.findViewById(R.id.front);
		front.animate().setDuration(500L).translationX(0.0F).setListener(new SwipeCloseAnimationListener(this, front, layout));
	}

	// slides the front view aside by the width of the swipe actions
	void openSwipe(SwipeLayout layout) {
		View bottom = layout.findViewById(R.id.bottom);
		View front = layout.findViewById(R.id.front);
		// Animates only when the front is not already offset by the bottom view's width; with
		// width 240 and translation 240, nothing happens.
		int width = bottom.getWidth();
		if (width != front.getTranslationX()) {
			front.animate().setDuration(500L).translationX(width).setListener(new SwipeOpenAnimationListener(this, front, layout, width));
		}
	}

	void openNotification(EvEventNotification notification) {
		// Opening always marks an unhandled notification handled first, even when no screen is
		// launched afterwards.
		if (!notification.isHandled()) {
			markHandled(notification);
		}
		try {
			// Type 11 notifications are routed through the admin document named by getExtraData:
			// TAKEN_EMAIL_ADDRESS opens the account screen, EVENT_DELETION_IN_PROGRESS shows an
			// already-confirmed dialog or the confirm-delete dialog, and other admin types open
			// the event when there is an event id.
			if (notification.getType() == 11) {
				String docId = notification.getExtraData();
				Document document = DatabaseManager.getInstance().getDatabase()
						.getExistingDocument(docId);
				if (document != null) {
					AdminNotification admin = new AdminNotification(document.getProperties());
					if (admin.getType() == AdminNotification.EnumAdminNotificationType.TAKEN_EMAIL_ADDRESS) {
						Intent intent = new Intent(activity, AccountNativeActivity.class);
						activity.startActivity(intent);
					} else if (admin.getType()
							== AdminNotification.EnumAdminNotificationType.EVENT_DELETION_IN_PROGRESS) {
						EvEvent e = EventRepositoryHolder.getInstance().getEvent(notification.getEventId());
						if (e != null) {
							EventInvitation invitation = EventInvitations.getEventInvitation(e);
							if (invitation != null) {
								if (invitation.isEventDeletionConfirmed()) {
									android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(activity);
									b.setTitle(R.string.dialog_confirmation);
									b.setMessage(R.string.event_deletion_already_confirmed_msg);
									b.setPositiveButton(R.string.button_ok, null);
									b.show();
								} else {
									DeleteEventDialog.confirmDelete(activity, e, notification);
								}
							}
						}
					} else if (notification.getEventId() != null) {
						EvEvent e = EventController2.findEvent(notification.getEventId());
						VisitTracker.getInstance().setVisitedEvent(e);
						EventLauncher launcher = new EventLauncher(activity, e);
						launcher.prepare();
						launcher.launch();
					}
				}
			} else if (notification.getEventId() != null) {
				// All other types need an event id and an event found by EventController2; the
				// type then picks the screen to launch, and unknown types show a toast.
				EvEvent e = EventController2.findEvent(notification.getEventId());
				if (e != null) {
					switch (notification.getType()) {
					case 1: {
						VisitTracker.getInstance().setVisitedEvent(e);
						EventLauncher launcher = new EventLauncher(activity, e);
						launcher.prepare();
						launcher.launch();
						break;
					}
					case 2:
						Toast.makeText(activity, "Not yet implemented", Toast.LENGTH_LONG).show();
						break;
					case 3:
						new SyncProblemLauncher(activity, e).launch();
						break;
					case 4:
					case 5:
					case 11: {
						VisitTracker.getInstance().setVisitedEvent(e);
						EventLauncher launcher = new EventLauncher(activity, e);
						launcher.prepare();
						launcher.launch();
						break;
					}
					case 6:
						ContributionsListMaterialActivity.start(activity, e.getId());
						break;
					case 9: {
						// Type 9 opens the event on the tab named by the tab_news_lowercase
						// string.
						EventLauncher launcher = new EventLauncher(activity, e, activity.getResources().getString(R.string.tab_news_lowercase));
						launcher.prepare();
						launcher.launch();
						break;
					}
					case 10:
						new AlarmLauncher(activity, e).launch();
						break;
					default:
						Toast.makeText(activity, "Not yet implemented", Toast.LENGTH_LONG).show();
						break;
					}
				}
			}
		} catch (Exception ex) {
			// Any failure while looking up or launching is logged rather than thrown, so a bad
			// notification does not crash the list.
			LOG.error(ex.getMessage(), ex);
		}
	}
	
	/**
	 * Precedence is selected, then handled (read), then unread.
	 */
	private void setItemBackground(final NotificationViewHolder holder,
			EvEventNotification notification) {
		if (activity != null && activity.isSelected(notification)) {	
			holder.frontView.setBackgroundResource(
					R.drawable.notification_background_selector_selected);
		} else if (notification.isHandled()) {
			holder.frontView.setBackgroundResource(
					R.drawable.notification_background_selector_read);
		} else {
			holder.frontView.setBackgroundResource(
					R.drawable.notification_background_selector_unread);
		}
	}



	@Override
	public final int getItemCount() {
		return notifications.size();
	}
	
	
	/**
	 * Sets the type's glyph and draws a circular backdrop sized to the icon's current height.
	 * Handled notifications always get the dark blue-gray circle; unhandled ones are coloured by
	 * type.
	 */
	private void setTypeIcon(ImageView icon,
			EvEventNotification notification) {
		switch (notification.getType()) {
		case 2:
			icon.setImageResource(R.drawable.ic_perm_media_white_36dp);
			break;
		case 1:
			icon.setImageResource(R.drawable.ic_alarm_white_36dp);
			break;
		case 3:
			icon.setImageResource(R.drawable.ic_sync_problem_white_48dp);
			break;
		case 6:
			icon.setImageResource(R.drawable.ic_perm_media_white_36dp);
			break;
		case 4:
			icon.setImageResource(R.drawable.ic_note_add_white_36dp);
			break;
		case 5:
			icon.setImageResource(R.drawable.ic_edit_white_36dp);
			break;
		case 9:
			icon.setImageResource(R.drawable.ic_speaker_notes_off_white_36dp);
			break;
		case 11:
			icon.setImageResource(R.drawable.ic_announcement_white_36dp);
			break;
		case 10:
			icon.setImageResource(R.drawable.ic_alarm_white_36dp);
			break;
		default:
			icon.setImageResource(R.drawable.ic_alarm_white_36dp);
			break;
		}
		
		int size = icon.getHeight();
		ShapeDrawable sd = new ShapeDrawable(new OvalShape());
		sd.setIntrinsicHeight(size);
		sd.setIntrinsicWidth(size);
		sd.setBounds(new Rect(0, 0, size, size));
		
		if (notification.isHandled()) {
			sd.getPaint().setColor(activity.getResources().getColor(R.color.notification_item_blue_gray_dark));
		} else {
			switch (notification.getType()) {
			case 2:
				sd.getPaint().setColor(activity.getResources().getColor(R.color.notification_item_yellow));
				break;
			// Types 1 and 10 are coloured by the event's start time: red once it has passed, green
			// when it is still ahead and not today, yellow when it is later today.
			case 1:
			case 10:
				Date d = new Date(notification.getEventStartDate());
				if ((new Date()).after(d)) {
					sd.getPaint().setColor(activity.getResources().getColor(R.color.notification_item_red));
				} else if (!AppUtils.isToday(d)) {
					sd.getPaint().setColor(activity.getResources().getColor(R.color.notification_item_green));
				} else {
					sd.getPaint().setColor(activity.getResources().getColor(R.color.notification_item_yellow));
				}
				break;
			case 3:
				sd.getPaint().setColor(activity.getResources().getColor(R.color.notification_item_red));
				break;
			case 6:
				sd.getPaint().setColor(activity.getResources().getColor(R.color.notification_item_green));
				break;
			case 4:
				sd.getPaint().setColor(activity.getResources().getColor(R.color.notification_item_green));
				break;
			case 5:
				sd.getPaint().setColor(activity.getResources().getColor(R.color.notification_item_blue));
				break;
			case 9:
				sd.getPaint().setColor(activity.getResources().getColor(R.color.notification_item_pink));
				break;
			default:
				sd.getPaint().setColor(activity.getResources().getColor(R.color.notification_item_yellow));
				break;
			}
		}
	
		icon.setBackgroundDrawable(sd);
	}
	
	/**
	 * Holds the row's views, looked up once per inflated layout; buttons that a layout lacks stay
	 * null, which is why the binding code null-checks them.
	 */
	public final class NotificationViewHolder extends RecyclerView.ViewHolder {

		public SwipeLayout swipeLayout;
		public TextView titleText, descriptionText, dateText, timeText;
		public ImageView iconView;
		public View frontView, bottomView, deleteButton, presentButton, notParticipateButton, moreButton, confirmButton;
		/**
		 * Layout variant this holder was created for, compared against the VIEW_TYPE constants
		 * during binding.
		 */
		private int viewType;
		
		public NotificationViewHolder(View itemView, int viewType) {
			super(itemView);
			this.viewType = viewType;

			swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipeLayoutItem);

			frontView = itemView.findViewById(R.id.front);
			titleText = (TextView) frontView.findViewById(R.id.titleTv);
			descriptionText = (TextView) frontView.findViewById(R.id.descriptionTv);
			dateText = (TextView) frontView.findViewById(R.id.dateTv);
			timeText = (TextView) frontView.findViewById(R.id.timeTv);
			iconView = (ImageView) frontView.findViewById(R.id.icon);
			
			bottomView = itemView.findViewById(R.id.bottom);
			deleteButton = bottomView.findViewById(R.id.deleteImg);
			presentButton = bottomView.findViewById(R.id.presentImg);
			notParticipateButton = bottomView.findViewById(R.id.notPaticipateImg);
			moreButton = bottomView.findViewById(R.id.moreImg);
			confirmButton = bottomView.findViewById(R.id.imgConfirm);
		}
	}

	/**
	 * Does nothing for null or already handled notifications, so calling it twice dismisses only
	 * once; failures are logged and swallowed.
	 */
	private static void markHandled(EvEventNotification notification) {
		try {
			if (notification != null && !notification.isHandled()) {
				notification.setHandled(true);
				DataAccess.getInstance().dismissEventNotification(notification.getId());
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
		}
	}

	/**
	 * Only stores the flag; the visible list changes on the next rebuildList or
	 * updateNotifications call.
	 */
	public final void setFilterUnread(boolean filterUnread) {
		this.filterUnread = filterUnread;
	}

	/**
	 * Visible order follows the source set's iteration order. Resets the animation marker and
	 * notifies a full data change each time.
	 */
	public final void rebuildList() {
		
		if (filterUnread) {
			notifications = new ArrayList<EvEventNotification>();
			for (EvEventNotification n : allNotifications) {
				if (!n.isHandled()) {
					notifications.add(n);
				}
			}
		} else {
			notifications = new ArrayList<EvEventNotification>(allNotifications);
		}
		lastAnimatedPosition = -1;
		notifyDataSetChanged();
	}

	/**
	 * Returns the live visible list rather than a copy, and it is replaced whenever rebuildList
	 * runs.
	 */
	public final ArrayList getNotifications() {
		return notifications;
	}

}
