/*
 * Draws a draggable handle and an optional letter bubble beside a RecyclerView. setViewsToUse must
 * run first, because the handle view is read on every touch and position update. setRecyclerView
 * then registers a scroll listener, so list scrolling moves the handle in proportion to the scroll
 * offset. Dragging the handle does the reverse: it scrolls a LinearLayoutManager to the matching
 * item and asks the adapter, which must implement BubbleTextProvider, for the bubble text. While
 * the handle is selected, scroll updates are ignored so the finger keeps control.
 */
package mag.com.infotel.trial.showcontact;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

public class RecyclerViewFastScroller extends LinearLayout {

    /**
     * Same fourteen colours as ContactAdapter's avatar palette, so the bubble for a letter matches
     * that letter's avatars.
     */
    private static List<Integer> colors = Arrays.asList(
            0xffdb4437, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5,
            0xff4285f4, 0xff039be5, 0xff0097a7, 0xff009688, 0xff0f9d58,
            0xff689f38, 0xffef6c00, 0xffff5722, 0xff757575
    );

    private TextView bubbleView;

    private View handleView;
    private RecyclerView recyclerView;

    private int viewHeight;
    private boolean initialized = false;

    public interface BubbleTextProvider {
        String getBubbleText(int position);
    }

    private ObjectAnimator animator = null;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            updatePosition();
        }
    };

    // Contructors
    public RecyclerViewFastScroller(Context context) {
        super(context);
        init(context);
    }
    public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private int clamp(int min, int max, int value) {
        return Math.min(Math.max(value, min), max);
    }

    public static int pickColor(Object o) {
        int index = Math.abs(o.hashCode()) % colors.size();
        return colors.get(index);
    }

    private void updatePosition() {
        // Skipped while the handle is selected during a drag; the handle only follows scrolling
        // when a bubble view exists.
        if (bubbleView != null && !handleView.isSelected()) {
            // With a scroll range of 5000, a view height of 1000 and an offset of 2000, the
            // fraction is 2000 / 4000 = 0.5, so the handle centres at y = 500.
            float scrollFraction = ((float) recyclerView.computeVerticalScrollOffset() / ((float) recyclerView.computeVerticalScrollRange() - viewHeight));
            setBubbleAndHandlePosition(viewHeight * scrollFraction);
        }
    }

    // Shows the bubble
    private void showBubble() {
        if (bubbleView != null) {
            bubbleView.setVisibility(VISIBLE);
            // Cancels any fade still running so two alpha animations never compete.
            if (animator != null) {
                animator.cancel();
            }
            animator = ObjectAnimator.ofFloat(bubbleView, "alpha", 0f, 1f).setDuration(100);
            animator.start();
        }
    }

    // Hides the bubble
    private void hideBubble() {
        if (bubbleView != null) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ObjectAnimator.ofFloat(bubbleView, "alpha", 1f, 0f).setDuration(100);
            // The bubble is set INVISIBLE whether the fade ends or is cancelled, and the animator
            // reference is cleared either way.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    super.onAnimationCancel(animation);
                    bubbleView.setVisibility(INVISIBLE);
                    animator = null;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bubbleView.setVisibility(INVISIBLE);
                    animator = null;
                }
            });
            animator.start();
        }
    }

    private void setBubbleAndHandlePosition(float y) {
        int handleHeight = handleView.getHeight();
        // Centres the handle on y and keeps it inside the view; with height 1000, a handle of 100
        // and y = 30, the value 30 - 50 = -20 clamps to 0.
        handleView.setY(clamp(0, viewHeight - handleHeight, (int) (y - handleHeight / 2)));
        if (bubbleView != null) {
            int bubbleHeight = bubbleView.getHeight();
            // The bubble's bottom edge sits at y, capped so it stays above the lower half of the
            // handle.
            bubbleView.setY(clamp(0, viewHeight - bubbleHeight - handleHeight / 2, (int) (y - bubbleHeight)));
        }
    }

    private void setRecyclerViewPosition(float y) {
        if (recyclerView != null) {
            int itemCount = recyclerView.getAdapter().getItemCount();
            float proportion;
            // The ends snap exactly: a handle at the top maps to the first item, and one within 5
            // px of the bottom maps to the last.
            if (handleView.getY() == 0) {
                proportion = 0f;
            } else if (handleView.getY() + handleView.getHeight() >= viewHeight - 5) {
                proportion = 1f;
            } else {
                proportion = y / viewHeight;
            }
            // With 200 items and y = 450 of 1000, the target is 0.45 × 200 = 90; a proportion of 1
            // gives 200, which clamps to 199.
            int targetPos = clamp(0, itemCount - 1, (int) (proportion * itemCount));
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(targetPos, 0);
            String bubbleText = ((BubbleTextProvider) recyclerView.getAdapter()).getBubbleText(targetPos);
            if (bubbleView != null) {
                Drawable d = bubbleView.getBackground();
                // Both background types are recoloured from the bubble text; other drawables keep
                // their colour.
                if (d instanceof GradientDrawable) {
                    ((GradientDrawable) d).setColor(pickColor(bubbleText));
                } else if (d instanceof ColorDrawable) {
                    ((ColorDrawable) d).setColor(pickColor(bubbleText));
                }
                bubbleView.setText(bubbleText);
            }
        }
    }

    protected void init(Context context) {
        // The flag lets init run its setup only once per view.
        if (!initialized) {
            initialized = true;
            setOrientation(HORIZONTAL);
            // Disabling child clipping lets the bubble draw beyond its own bounds.
            setClipChildren(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (recyclerView != null) {
            // Detaching unregisters the listener and drops the list reference, so setRecyclerView
            // must be called again after reattaching.
            recyclerView.removeOnScrollListener(scrollListener);
            recyclerView = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // viewHeight is the basis of every proportion used for the handle, bubble and target item.
        viewHeight = h;
        updatePosition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Check if we're over the handle
                if (event.getX() < handleView.getX() - ViewCompat.getPaddingStart(handleView)) {
                    return false;
                }

                // Cancelling a running fade-out makes its listener set the bubble INVISIBLE, so
                // the check below then fades it back in.
                if (animator != null) {
                    animator.cancel();
                }
                if (bubbleView != null && bubbleView.getVisibility() == INVISIBLE) {
                    showBubble();
                }
                // ACTION_DOWN has no break and falls through to ACTION_MOVE, so the first touch
                // already moves the handle and scrolls the list.
                handleView.setSelected(true);
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                setBubbleAndHandlePosition(y);
                setRecyclerViewPosition(y);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Deselecting the handle lets scroll events move it again.
                handleView.setSelected(false);
                hideBubble();
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        // Setting the same list again is a no-op, so the listener is never registered twice.
        if (this.recyclerView != recyclerView) {
            if (this.recyclerView != null) {
                this.recyclerView.removeOnScrollListener(scrollListener);
            }
            this.recyclerView = recyclerView;
            if (this.recyclerView != null) {
                recyclerView.addOnScrollListener(scrollListener);
            }
        }
    }

    public void setViewsToUse(int layoutResId,
                              int bubbleResId, int handleResId) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates into this layout; the bubble id may be missing, and every bubble use checks for
        // null, but the handle id must resolve.
        inflater.inflate(layoutResId, this, true);
        bubbleView = (TextView) findViewById(bubbleResId);
        if (bubbleView != null) {
            bubbleView.setVisibility(INVISIBLE);
        }
        handleView = findViewById(handleResId);
    }
}
