/*
 * Runnable tied to a CalendarDayMoveContainer that refreshes the day fragment's pager, then, if
 * the container has a tileView, adds it flattened to zero height and grows it back to full height
 * over 500 ms.
 */
package com.alnomex.evgenie.calendar_v2;

// shows the moved tile with a grow animation
final class ShowMovedTileRunnable implements Runnable {
    final CalendarDayMoveContainer container;
    ShowMovedTileRunnable(CalendarDayMoveContainer container) {
        this.container = container;
    }
    @Override
    public final void run() {
        try {
            container.dayFragment.pager.refresh();
            if (container.tileView != null) {
                // Scale is zeroed before addView, so the tile is never drawn at full height before
                // the animation starts.
                container.tileView.setScaleY(0f);
                container.addView(container.tileView);
                container.tileView.animate().setDuration(500L).scaleY(1f);
            }
        } catch (Exception e) {
            CalendarDayMoveContainer.LOG.error(e.getMessage(), e);
        }
    }
}
