/*
 * Animates views' height, visibility, position and scale. expand and collapse run a custom
 * Animation that rewrites the view's layout height on every frame and requests layout, with the
 * duration scaled to about one density-independent pixel per millisecond. showPopupNear places a
 * popup beside an anchor inside a container, sets its width to the room on the chosen side, and
 * grows it from zero scale while sliding it out from the anchor; it returns the corner it used.
 * hidePopup works out the side from the popup's and anchor's current positions and shrinks the
 * popup away before hiding it.
 */
package com.alnomex.evgenie.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class ViewAnimations {

    public static void expand(final View v) {
        // Measured at the parent's width with unbounded height; the result is the height that
        // measurement yields.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Example: content measuring 300 px inside a 600 px wide parent gives targetHeight 300.
        final int targetHeight = v.getMeasuredHeight();

        // Height is zeroed before the view becomes visible, so the first frame shows it collapsed
        // rather than at full size.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT, so the view can still resize with its
                // content afterwards instead of staying pinned at the measured pixel height.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Returning true tells the animation framework that this animation changes the
                // view's bounds.
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        // Duration is height divided by density, e.g. 300 px at density 2.0 gives 150 ms; a view
        // that measures 0 animates for 0 ms.
        v.startAnimation(a);
    }

    public static void collapse(final View v) {
        // Uses the last measured height, so the view must already have been laid out; an
        // unmeasured view gives 0 and a zero-length animation.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden rather than set to height 0, so its params
                // keep the previous frame's height; expand resets the height to 0 before showing
                // it again.
                if (interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    // Example: initialHeight 200 at interpolatedTime 0.25 gives 200 - 50 = 150.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     *
     * @param popup Popup view to animate
     * @param anchor Anchor view
     * @param containerWidth The width of the container that the popup can appear in
     * @param containerHeight The height of the container that the popup can appear in
     * @param offsetX Needed for views that are inside other sized containers
     * @param offsetY Like above
     * @param anchorHeight Vertical gap added when the popup is placed below the anchor
     * @return The corner constant matching where the popup was placed
     */
    public static int showPopupNear(final ViewGroup popup, final View anchor,
                                    final int containerWidth, final int containerHeight,
                                    final int offsetX, final int offsetY, final int anchorHeight) {
        float translationX;
        float translationY;

        // x is the anchor's left edge shifted by offsetX into the container's coordinates.
        float x = anchor.getX() + offsetX;

        int popupWidth;

        boolean positionedRight = true;
        // Compares the anchor's centre with the container's centre: with containerWidth 1000, an
        // anchor at x 100 and 200 wide has centre 200 < 500, so the popup goes to its right.
        boolean toTheRight = (anchor.getWidth() / 2) + x < containerWidth / 2;

        if (toTheRight) {
            x += anchor.getWidth();

            // Continuing the example, x becomes 300 and the popup is 700 wide, filling to the
            // container's right edge.
            popupWidth = (int)(containerWidth - x);
            // On this branch positionedRight is false, which makes the start translation positive
            // and selects the *_RIGHT corners below.
            positionedRight = false;
        } else {
            // The popup starts at the container's left edge and spans up to the anchor
            popupWidth = (int)x;
            x = 0;
            positionedRight = true;
        }

        float y = anchor.getY() + offsetY;

        boolean positionedBottom = true;
        // The side test uses the raw anchor Y without offsetY, although y itself includes the
        // offset.
        boolean isNearTop = anchor.getY() < containerHeight / 2;

        ViewGroup.LayoutParams layoutParams = popup.getLayoutParams();

        if (isNearTop) {
            // From top to bottom
            y += anchorHeight;
            positionedBottom = true;
        }
        else {
            // Placing the popup above needs layoutParams.height to be a pixel height; with
            // WRAP_CONTENT, a constant of -2, y would rise by 2 instead of moving up by the
            // popup's size.
            y -= layoutParams.height;
            positionedBottom = false;
        }

        // Hey, don't overlap outside of the container
        if (y < offsetY) { y = offsetY; }

        popup.setX(x);
        layoutParams.width = popupWidth;

        popup.setY(y);

        popup.setVisibility(View.VISIBLE);
        // Starting at zero scale and shifted toward the anchor lets the animator grow the popup
        // out of the anchor.
        popup.setScaleX(0f);
        popup.setScaleY(0f);

        // Start offset is half the popup width plus half the anchor width, with integer halves,
        // e.g. 700 and 200 give 350 + 100 = 450, negated when positionedRight.
        translationX = (popupWidth / 2) + (anchor.getWidth() / 2);
        if (positionedRight) { translationX *= -1; }

        // This replaces the translation that setX just set; after translationXBy(translationX) the
        // translation ends at exactly x, so the popup lands at x only if its layout left is 0.
        popup.setTranslationX(x - translationX);

        // The vertical start offset is half the anchor height, toward the anchor: upward for a
        // popup below it, downward for one above it.
        translationY = (anchor.getHeight() / 2);
        if (!positionedBottom) { translationY *= -1; }

        popup.setTranslationY(y - translationY);

        // animate() returns the view's single ViewPropertyAnimator, so setListener replaces any
        // listener left from an earlier show or hide.
        ViewPropertyAnimator animator = popup.animate();
        animator.setDuration(700).scaleX(1f).scaleY(1f).translationXBy(translationX)
        .translationYBy(translationY)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        popup.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onAnimationEnd(Animator animation) { }
                    @Override
                    public void onAnimationCancel(Animator animation) { }
                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });

        // The corner follows the branches above: positionedRight false gives a *_RIGHT corner, and
        // positionedBottom true gives a BELOW_* corner.
        if (!positionedRight) {
            if (positionedBottom) {
                return BubbleCorner.BELOW_RIGHT;
            }
            else {
                return BubbleCorner.ABOVE_RIGHT;
            }
        }
        else {
            if (positionedBottom) {
                return BubbleCorner.BELOW_LEFT;
            }
            else {
                return BubbleCorner.ABOVE_LEFT;
            }
        }
    }

    public static void hidePopup(final ViewGroup popup, final View anchor, final int offsetY) {
        // Both flags start true and keep that value when anchor or popup is null.
        boolean positionedRight = true;
        boolean positionedBottom = true;

        // getX includes translation, so this compares the popup's current on-screen left with the
        // anchor's; a popup further left clears positionedRight.
        if (anchor != null && popup != null && popup.getX() - 0 < anchor.getX()) {
            positionedRight = false;
        }

        if (anchor != null && popup != null) {
            // offsetY is removed from the popup's Y before comparing, matching the offset added
            // when it was shown; a popup above the anchor clears positionedBottom.
            if (popup.getY() - offsetY < anchor.getY()) {
                positionedBottom = false;
            }
        }

        // Float it back into its original position

        int directionX = positionedRight ? -1 : 1;
        int directionY = positionedBottom ? -1 : 1;

        if (popup != null) {
            // Example: positionedRight false and positionedBottom true give directionX 1 and
            // directionY -1, so a 400x200 popup drifts 200 px right and 100 px up while it
            // shrinks.
            popup.animate().scaleX(0f).scaleY(0f).setDuration(700).translationXBy(popup.getWidth() / (directionX * 2))
                    .translationYBy(popup.getHeight() / (directionY * 2))
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) { }
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE is set only when the shrink ends, so the popup stays visible
                            // for the whole animation.
                            popup.setVisibility(View.GONE);
                        }
                        @Override
                        public void onAnimationCancel(Animator animation) { }
                        @Override
                        public void onAnimationRepeat(Animator animation) { }
                    });
        }

        return;
    }
}
