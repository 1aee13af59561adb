/*
 * Turns icon resource names from lifecycle definitions into Android drawable ids, and for
 * milestones into decoded bitmaps, all looked up in the application's own package.
 */
package com.alnomex.evgenie.lifecycle.action;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.lifecycle.model.def.MilestoneAction;
import com.alnomex.evgenie.lifecycle.model.def.TaskDef;
import com.alnomex.evgenie.lifecycle.model.def.Transition;

public final class ActionIcons {

	/**
	 * A null name gives null without a lookup, while a name with no matching drawable gives 0 from
	 * getIdentifier, not null, so callers that test only for null still receive 0.
	 */
	private static Integer resolveDrawableId(String iconResId) {
		return iconResId == null ? null : EvgenieApplication.getAppContext().getResources()
				.getIdentifier(iconResId, "drawable", EvgenieApplication.getAppContext().getPackageName());
	}

	/**
	 * Icon bitmap for milestone.
	 */
	public static Bitmap loadMilestoneIcon(Milestone m) {
		// A milestone definition without an icon name yields a null bitmap.
		Integer resourceId = resolveDrawableId(m.getMilestoneDef().getIconResourceId());
		return resourceId != null ? BitmapFactory.decodeResource(EvgenieApplication.getAppContext().getResources(),
				resourceId) : null;
	}

	public static Integer getTransitionIconId(Transition t) {
		return resolveDrawableId(t.getIconResourceId());
	}

	public static Integer getDarkIconId(MilestoneAction action) {
		return resolveDrawableId(action.getDarkIconResourceId());
	}

	public static Integer getLightIconId(MilestoneAction action) {
		return resolveDrawableId(action.getLightIconResourceId());
	}

	/**
	 * Task icons always use the light icon name.
	 */
	public static Integer getTaskIconId(TaskDef t) {
		return resolveDrawableId(t.getLightIconResourceId());
	}
}
