/*
 * Draws one milestone of an event lifecycle as a vertical timeline segment: a circle with an icon
 * at the top, a 15 degree connector to its label, date and done check, rows of reminders and tasks
 * below it, and a line running down to the next milestone's view. bindMilestone must run first. It
 * stores the milestone and its successor, picks the reminders to show, sets the view height and
 * returns the height the states bar should use. onSizeChanged then derives the connector size from
 * the laid-out width, and onDraw lays out every element from the shared static geometry and
 * paints. Clicks are passed to the owning MilestonesBar, which manages selection.
 */
package com.alnomex.evgenie.lifecycle.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.lifecycle.action.ActionIcons;
import com.alnomex.evgenie.lifecycle.action.MilestoneHelper;
import com.alnomex.evgenie.lifecycle.model.Milestone;
import com.alnomex.evgenie.lifecycle.model.Task;
import com.alnomex.evgenie.model.EvEventReminder;

import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MilestoneView extends View {
    private static final Logger logger = LoggerFactory.getLogger(MilestoneView.class);
    /**
     * Paints are static, so every MilestoneView shares them. A style change made while drawing one
     * view, as onDraw does with currentPaint, carries over to the next view drawn.
     */
    private static final Paint circlePaint = new Paint();
    private static final Paint afterCurrentCirclePaint;
    private static final Paint selectedCirclePaint;
    private static final Paint lineNotDonePaint;
    private static final Paint lineDonePaint;
    private static final TextPaint labelPaint;
    private static final TextPaint datePaint;
    private static final Paint reminderPaint;
    private static final TextPaint taskPaint;
    private static final Paint currentPaint;
    /**
     * Pixel geometry shared by all instances. The static block fills it once, from dimension
     * resources or from the literal fallbacks when no application context exists.
     */
    private static int lineMarginLeft;
    private static int circleRadius;
    private static int iconSize;
    private static int reminderRadius;
    private static int taskRadius;
    private static int currentRadius;
    private static int milestoneHeight;
    private static int maxLineWidth;
    private static int reminderLineWidth;
    private static int taskLineWidth;
    private static int maxTextWidth;
    private static int textLeftMargin;
    private static int dateTopMargin;
    private static int dateTextSize;
    private static int compMargin;
    private static int taskTextWidth;
    private static int reminderTextSize;
    private static int smallTextMargin;
    private static float strokeWidth;
    private static float smallStrokeWidth;

    private static int reminderRowHeight;
    private static int taskRowHeight;

    private static Bitmap doneIcon;
    private static Bitmap alarmIcon;

    /**
     * These are final because they are derived after either branch of the static block has set the
     * widths and radius they depend on.
     */
    private static final int reminderLineOffset;
    private static final int taskLineOffset;
    private static final int currentInnerRadius;

    /**
     * Set by bindMilestone and read by onDraw. Drawing before binding reaches the null milestone
     * and ends in a caught, logged exception.
     */
    private MilestonesBar milestonesBar;
    private Milestone milestone;
    private Milestone nextMilestone;
    private String dateText;
    private Bitmap milestoneIcon;
    /**
     * Reminders of this milestone with a non-negative trigger are drawn under the circle.
     * Reminders of the next milestone with a negative trigger are drawn at the bottom of this
     * view, just above the next circle.
     */
    private ArrayList<EvEventReminder> topReminders;
    private ArrayList<EvEventReminder> bottomReminders;
    /**
     * Size of the connector from the circle to the label, recomputed on each size change.
     */
    private int diagonalWidth;
    private int diagonalHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Position relative to the lifecycle's current milestone; isDone holds
     * MilestoneHelper.isBeforeCurrent. Together they choose the circle and line colours.
     */
    private boolean isCurrent;
    private boolean isDone;


    static {
        circlePaint.setAntiAlias(true);
        selectedCirclePaint = new Paint();
        selectedCirclePaint.setAntiAlias(true);
        selectedCirclePaint.setStyle(Paint.Style.STROKE);
        afterCurrentCirclePaint = new Paint();
        afterCurrentCirclePaint.setAntiAlias(true);
        lineNotDonePaint = new Paint();
        lineNotDonePaint.setAntiAlias(true);
        lineDonePaint = new Paint();
        lineDonePaint.setAntiAlias(true);
        labelPaint = new TextPaint();
        labelPaint.setAntiAlias(true);
        datePaint = new TextPaint();
        datePaint.setAntiAlias(true);
        reminderPaint = new Paint();
        reminderPaint.setAntiAlias(true);
        taskPaint = new TextPaint();
        taskPaint.setAntiAlias(true);
        currentPaint = new Paint();
        currentPaint.setAntiAlias(true);
        currentPaint.setStyle(Paint.Style.STROKE);

        // Colours, text sizes, dimensions and bitmaps come from resources only when the
        // application context exists. In the else branch the paints keep their default colour and
        // text size, and the two bitmaps stay null.
        if (EvgenieApplication.getAppContext() != null) {
            circlePaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.color_milestone_circle));
            afterCurrentCirclePaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.color_milestone_after_current_circle));
            selectedCirclePaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.color_milestone_circle_selected));
            reminderPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.color_milestone_reminder_color));
            currentPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.color_milestone_current_color));
            taskPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.color_milestone_task_color));

            lineNotDonePaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.color_milestone_line_not_done));
            lineDonePaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.color_milestone_circle));

            labelPaint.setTextSize(EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_text_size));
            labelPaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.milestone_text_color));

            dateTextSize = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_date_text_size);
            datePaint.setTextSize(dateTextSize);
            datePaint.setColor(EvgenieApplication.getAppContext().getResources().getColor(R.color.milestone_date_text_color));

            reminderTextSize = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_reminder_text_size);
            reminderPaint.setTextSize(reminderTextSize);

            taskPaint.setTextSize(EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_task_text_size));

            lineMarginLeft = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_view_line_margin_left);
            circleRadius = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_circle_radius);
            iconSize = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_icon_size);
            reminderRadius = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_reminder_radius);
            taskRadius = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_task_radius);
            currentRadius = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_current_radius);
            milestoneHeight = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_height);
            maxLineWidth = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_max_line_width);
            reminderLineWidth = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_reminder_line_width);
            taskLineWidth = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_task_line_width);
            maxTextWidth = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_max_text_width);
            textLeftMargin = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_text_left_margin);
            dateTopMargin = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_date_top_margin);
            compMargin = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_comp_margin);
            taskTextWidth = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_task_text_width);
            smallTextMargin = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_small_text_margin);
            strokeWidth = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_stroke_width);
            smallStrokeWidth = (int) EvgenieApplication.getAppContext().getResources().getDimension(R.dimen.lifecycle_milestone_small_stroke_width);

            // A row is one circle diameter plus a margin, so stacked reminder or task circles
            // never overlap. The fallback branch sets these two heights directly instead.
            reminderRowHeight = reminderRadius * 2 + compMargin;
            taskRowHeight = taskRadius * 2 + compMargin;

            doneIcon = BitmapFactory.decodeResource(EvgenieApplication.getAppContext().getResources(), R.drawable.ic_done_blue_500_36dp);
            alarmIcon = BitmapFactory.decodeResource(EvgenieApplication.getAppContext().getResources(), R.drawable.ic_alarm_white_18dp);
        } else {
            lineMarginLeft = 100;
            circleRadius = 40;
            iconSize = 24;
            reminderRadius = 30;
            taskRadius = 20;
            currentRadius = 30;
            milestoneHeight = 300;
            reminderRowHeight = 50;
            taskRowHeight = 30;
            maxLineWidth = 200;
            reminderLineWidth = 60;
            taskLineWidth = 60;
            maxTextWidth = 150;
            textLeftMargin = 20;
            dateTopMargin = 20;
            compMargin = 8;
            taskTextWidth = 80;
            reminderTextSize = 20;
            smallTextMargin = 8;
            dateTextSize = 30;
            strokeWidth = 10;
            smallStrokeWidth = 6;
        }

        // Vertical drop of the 15 degree slanted connector lines
        reminderLineOffset = (int) (reminderLineWidth * Math.tan(Math.toRadians(15)));
        // Computed from taskLineWidth; both widths are 60 in the fallback values,
        // so the offsets match there, about 16 px.
        taskLineOffset = (int) (taskLineWidth * Math.tan(Math.toRadians(15)));
        // Radius of the filled dot inside the current-position ring, a third of the ring radius;
        // with the fallback 30 it is 9.
        currentInnerRadius = (int) (currentRadius * .33f);

        // Stroke widths are applied after the branch so they use whichever values it set. The main
        // circle and line get the thick stroke; reminders, tasks and the current marker get the
        // thin one.
        lineNotDonePaint.setStrokeWidth(strokeWidth);
        lineDonePaint.setStrokeWidth(strokeWidth);
        circlePaint.setStrokeWidth(strokeWidth);
        afterCurrentCirclePaint.setStrokeWidth(strokeWidth);
        selectedCirclePaint.setStrokeWidth(strokeWidth);
        reminderPaint.setStrokeWidth(smallStrokeWidth);
        taskPaint.setStrokeWidth(smallStrokeWidth);
        currentPaint.setStrokeWidth(smallStrokeWidth);
    }

    public MilestoneView(Context context) {
        super(context);
    }

    public MilestoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MilestoneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept for onDraw, which anchors the vertical line and the bottom reminders to the view
        // height and limits the label width by the view width.
        viewWidth = w;
        viewHeight = h;
        // Takes half of the width right of the circle, less the text margin and the done icon,
        // capped at maxLineWidth. With w 1000 and the fallback values, (1000 - 40 - 100) / 2 - 20
        // is 410 before the icon width is subtracted, so the cap of 200 applies for any icon
        // narrower than 210.
        diagonalWidth = Math.min(maxLineWidth, (w - circleRadius - lineMarginLeft) / 2 - textLeftMargin - doneIcon.getWidth());
        // The drop keeps the connector at 15 degrees; a width of 200 gives 53.
        diagonalHeight = (int) (diagonalWidth * Math.tan(Math.toRadians(15)));
    }

    /**
     * Binds the milestone, sizes the view and returns the height this milestone takes in the states bar.
     */
    public final int bindMilestone(MilestonesBar bar, Milestone milestone, Milestone nextMilestone) {
        // These defaults are returned if an exception is thrown before they are reassigned, for
        // example 10 when milestone is null.
        int viewHeight = circleRadius * 4;
        int predecessorViewHeight = 10;
        try {
            this.milestone = milestone;
            this.nextMilestone = nextMilestone;
            this.milestonesBar = bar;
            // The reached date wins over the deadline; with neither, dateText keeps its previous
            // value.
            Date d = milestone.getReachedOn();
            if (d != null) {
                dateText = DateFormats.formatShortDate(d, true);
            } else {
                d = milestone.getDeadline();
                if (d != null) {
                    dateText = DateFormats.formatShortDate(d, true);
                }
            }
            milestoneIcon = ActionIcons.loadMilestoneIcon(milestone);

            // A milestone with a successor takes the full milestoneHeight, and the bar gets the
            // same value. The last one is two circle diameters tall, while the height it returns
            // starts from only one diameter.
            if (nextMilestone == null) {
                viewHeight = circleRadius * 4;
                predecessorViewHeight = circleRadius * 2;
            } else {
                viewHeight = milestoneHeight;
                predecessorViewHeight = viewHeight;
            }
            topReminders = new ArrayList<>();
            if (milestone.getReminders() != null) {
                for (EvEventReminder reminder : milestone.getReminders()) {
                    // Only reminders with a trigger of zero or more are shown under this
                    // milestone's circle.
                    if (reminder.getTrigger() >= 0) {
                        topReminders.add(reminder);
                        viewHeight += reminderRowHeight;
                        predecessorViewHeight += reminderRowHeight;
                    }
                }
            }
            bottomReminders = new ArrayList<>();
            if (nextMilestone != null && nextMilestone.getReminders() != null) {
                for (EvEventReminder reminder : nextMilestone.getReminders()) {
                    // Negative triggers of the next milestone are shown here, at the bottom of
                    // this view, not at the top of the next one.
                    if (reminder.getTrigger() < 0) {
                        bottomReminders.add(reminder);
                        viewHeight += reminderRowHeight;
                        predecessorViewHeight += reminderRowHeight;
                    }
                }
            }
            // Each shown reminder and each next task adds one row to both heights. With the
            // fallbacks, a milestone with a successor, two shown top reminders and three next
            // tasks gives 300 + 2 * 50 + 3 * 30 = 490.
            viewHeight += milestone.getMilestoneDef().getNextTasks().size() * taskRowHeight;
            predecessorViewHeight += milestone.getMilestoneDef().getNextTasks().size() * taskRowHeight;
            // A view created in code has no layout params yet, so new full-width ones are set.
            // Otherwise only the height of the existing ones is changed.
            ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams == null) {
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHeight));
            } else {
                layoutParams.height = viewHeight;
            }

            isCurrent = MilestoneHelper.isCurrent(milestone);
            isDone = MilestoneHelper.isBeforeCurrent(milestone);

            // A click hands this view to the bar, which deselects the other milestone views,
            // informs its listener and selects this one.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    milestonesBar.selectMilestone(MilestoneView.this);
                }
            });
        } catch (Exception e) {
            // Any failure is logged, and the method still returns whatever height had been reached
            // so far.
            logger.error(e.getMessage(), e);
        }
        return predecessorViewHeight;
    }

    public final Milestone getMilestone() {
        return milestone;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);

            // Milestones at or before the current one use the main circle colour; later ones use
            // the after-current colour.
            Paint currentCirclePaint = (isCurrent || isDone ? MilestoneView.circlePaint : MilestoneView.afterCurrentCirclePaint);
            canvas.drawCircle(lineMarginLeft, circleRadius, circleRadius, currentCirclePaint);
            Paint currPaint = currentCirclePaint;
            if (isSelected()) {
                // The selected ring is inset by half the stroke so its outer edge lines up with
                // the filled circle's edge.
                canvas.drawCircle(lineMarginLeft, circleRadius, (circleRadius - strokeWidth / 2), selectedCirclePaint);
                currPaint = selectedCirclePaint;
            }
            if (milestoneIcon != null) {
                // A square of iconSize centred on the circle centre (lineMarginLeft,
                // circleRadius); the circle's top touches the top of the view.
                Rect iconBounds = new Rect(lineMarginLeft - iconSize / 2, circleRadius - iconSize / 2, lineMarginLeft - iconSize / 2 + iconSize, circleRadius - iconSize / 2 + iconSize);
                canvas.drawBitmap(milestoneIcon, null, iconBounds, currentCirclePaint);
            }
            // The connector starts a stroke width inside the circle's right edge so the two
            // overlap without a gap. It uses the selection colour while the view is selected.
            canvas.drawLine(lineMarginLeft + circleRadius - strokeWidth, circleRadius, lineMarginLeft + circleRadius + diagonalWidth, circleRadius + diagonalHeight, currPaint);
            if (nextMilestone != null) {
                Paint linePaint = (!isDone && !isCurrent ? MilestoneView.lineNotDonePaint : MilestoneView.lineDonePaint);
                // Runs from the circle's bottom to the view's bottom, where the next MilestoneView
                // begins. Done or current milestones get the done colour. For the current one, the
                // part below the position marker is drawn over again later in the not-done colour.
                canvas.drawLine(lineMarginLeft, circleRadius * 2, lineMarginLeft, viewHeight, linePaint);
            }

            // The label column begins where the connector ends, plus textLeftMargin.
            int textX1 = lineMarginLeft + circleRadius + diagonalWidth + textLeftMargin;

            // The done icon's width is kept free to the right of the label.
            int textWidth = Math.min(maxTextWidth, viewWidth - textX1 - doneIcon.getWidth());
            StaticLayout textLayout = new StaticLayout(milestone.getMilestoneDef().getLabel(), labelPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
            // Centres the label and date block on the connector's end, clamped to 0 so it never
            // starts above the view. With circleRadius 40, diagonalHeight 53, a 40 px label,
            // dateTopMargin 20 and dateTextSize 30, the result is 93 - 90 / 2 = 48.
            int textY1 = circleRadius + diagonalHeight - (textLayout.getHeight() + dateTopMargin + dateTextSize) / 2;
            textY1 = textY1 < 0 ? 0 : textY1;
            canvas.save();
            canvas.translate(textX1, textY1);
            textLayout.draw(canvas);
            canvas.restore();

            if (dateText != null) {
                // drawText takes a baseline, so the date's baseline sits dateTopMargin below the
                // label's bottom.
                canvas.drawText(dateText, textX1, textY1 + textLayout.getHeight() + dateTopMargin, MilestoneView.datePaint);
            }

            if (MilestoneHelper.isPassed(milestone)) {
                // A StaticLayout's width is the textWidth it was built with, so the check icon
                // sits just right of the label column, top-aligned with it.
                int checkIconX = textX1 + textLayout.getWidth();
                int checkIconY = textY1;
                canvas.drawBitmap(MilestoneView.doneIcon, checkIconX, checkIconY, circlePaint);
            }

            // Centre of the first top reminder circle, one margin below the main circle. With the
            // fallbacks this is 80 + 30 + 8 = 118, and each later row adds 50.
            int ry1 = circleRadius * 2 + reminderRadius + compMargin;
            for (EvEventReminder reminder : topReminders) {
                // Each reminder gets a thin 15 degree connector from the small circle, the circle
                // itself and a centred alarm icon. When formatReminderTrigger returns text, a
                // label follows, with its baseline half a text size below the connector's end.
                canvas.drawLine(lineMarginLeft + reminderRadius - smallStrokeWidth, ry1, lineMarginLeft + reminderRadius + reminderLineWidth, ry1 + reminderLineOffset, reminderPaint);
                canvas.drawCircle(lineMarginLeft, ry1, reminderRadius, reminderPaint);
                canvas.drawBitmap(alarmIcon, lineMarginLeft - alarmIcon.getWidth() / 2, ry1 - alarmIcon.getHeight() / 2, reminderPaint);

                String reminderDesc = MilestoneHelper.formatReminderTrigger(reminder);
                if (reminderDesc != null) {
                    float reminderTextMargin = lineMarginLeft + reminderRadius + reminderLineWidth;
                    canvas.drawText(reminderDesc, reminderTextMargin + smallTextMargin, ry1 + reminderLineOffset + reminderTextSize / 2, reminderPaint);
                }
                ry1 += reminderRowHeight;
            }

            // After the loop ry1 is one row past the last reminder; tasks start one margin lower.
            int realY1 = ry1 + compMargin;
            for (Task task : milestone.getDoneTasks()) {
                drawTask(task, canvas, realY1);
                realY1 += taskRowHeight;
            }

            // Marker for the current position between done and pending tasks
            if (isCurrent && nextMilestone != null) {
                // Drawn after the full-length done line, this repaints the line from the marker
                // down in the not-done colour.
                canvas.drawLine(lineMarginLeft, realY1, lineMarginLeft, viewHeight, lineNotDonePaint);
                // currentPaint is shared and the previous draw left it filled, so the ring's
                // stroke style is set again each time before use.
                currentPaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(lineMarginLeft, realY1, currentRadius, currentPaint);
                currentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawCircle(lineMarginLeft, realY1, currentInnerRadius, currentPaint);
                // A tick from the left edge to the ring's outer edge.
                canvas.drawLine(0, realY1, lineMarginLeft - currentRadius, realY1, currentPaint);
                // The marker takes one task row, so pending tasks continue below it.
                realY1 += taskRowHeight;
            }

            for (Task task : milestone.getNotDoneTasks()) {
                drawTask(task, canvas, realY1);
                realY1 += taskRowHeight;
            }

            // Reminders of the next milestone are anchored to the bottom of this view
            int ry2 = viewHeight - bottomReminders.size() * reminderRowHeight + compMargin;
            // The first bottom row's centre is viewHeight minus all bottom rows plus one margin.
            // For a 490 px view with two such reminders and the fallbacks, that is 490 - 100 + 8 =
            // 398, and the next is 448.
            for (EvEventReminder reminder : bottomReminders) {
                canvas.drawLine(lineMarginLeft + reminderRadius - smallStrokeWidth, ry2, lineMarginLeft + reminderRadius + reminderLineWidth, ry2 + reminderLineOffset, reminderPaint);
                canvas.drawCircle(lineMarginLeft, ry2, reminderRadius, reminderPaint);
                canvas.drawBitmap(alarmIcon, lineMarginLeft - alarmIcon.getWidth() / 2, ry2 - alarmIcon.getHeight() / 2, reminderPaint);

                String reminderDesc = MilestoneHelper.formatReminderTrigger(reminder);
                if (reminderDesc != null) {
                    float reminderTextMargin = lineMarginLeft + reminderRadius + reminderLineWidth;
                    canvas.drawText(reminderDesc, reminderTextMargin + smallTextMargin, ry2 + reminderLineOffset + reminderTextSize / 2, reminderPaint);
                }
                ry2 += reminderRowHeight;
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Static because it uses only the shared geometry. The circle and connector are drawn for
     * every task, even a null one; the label is drawn only when the task, its definition and its
     * label are all present.
     */
    private static void drawTask(Task task, Canvas canvas, int realY1) {
        canvas.drawCircle(lineMarginLeft, realY1, taskRadius, taskPaint);
        canvas.drawLine(lineMarginLeft + taskRadius - smallStrokeWidth, realY1, lineMarginLeft + taskRadius + taskLineWidth, realY1 + taskLineOffset, taskPaint);
        if (task != null && task.getTaskDef() != null && task.getTaskDef().getLabel() != null) {
            String taskLabel = task.getTaskDef().getLabel();
            StaticLayout textLayout = new StaticLayout(taskLabel, taskPaint, taskTextWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);

            canvas.save();
            // The text starts past the connector's end and is centred vertically on it.
            canvas.translate(lineMarginLeft + taskRadius + taskLineWidth + smallTextMargin, realY1 + taskLineOffset - textLayout.getHeight() / 2);
            textLayout.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
