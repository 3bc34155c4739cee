package shared.ui.actionscontentview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the sliding side-panel view of the ActionsContentView library. Its first child is
 * the actions panel, its second the content, which lies on top. Swiping the content to the side,
 * or toggleActions(), uncovers the actions panel up to 56 dp from the far edge; the listener hears
 * when the content ends up shown or hidden.
 */
public class ActionsContentView extends FrameLayout {

    /**
     * Listener of the panel.
     */
    public interface OnActionsContentListener {
        /**
         * The content came to rest; contentShown is false when the actions panel is uncovered.
         */
        void onContentStateChanged(ActionsContentView view, boolean contentShown);

        /**
         * The content started to move; contentShown tells where it starts from.
         */
        void onContentStateInAction(ActionsContentView view, boolean contentShown);

        /**
         * The content moved to offset (0 shown, 1 hidden); angle is the drag's direction.
         */
        void onContentOffsetChanged(ActionsContentView view, float offset, float angle);
    }

    /**
     * Controls whether the content's own views get touches.
     */
    public class ContentController {
        /**
         * true keeps touches from the content's views; a tap on the content then closes the
         * actions panel.
         */
        public void setIgnoreTouchEvents(boolean ignoreTouchEvents) {
            ignoreContentTouches = ignoreTouchEvents;
        }
    }

    private final ContentController contentController = new ContentController();
    private final int touchSlop;
    private final int spacing;
    private OnActionsContentListener listener;
    private boolean swipingEnabled = true;
    private boolean ignoreContentTouches;
    private boolean actionsShown;
    private View[] touchDisabledViews = new View[0];
    private float downX;
    private float downY;
    private float startTranslation;
    private boolean dragging;
    private boolean touchAllowed;

    public ActionsContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        spacing = (int) (56 * context.getResources().getDisplayMetrics().density);
    }

    public void setOnActionsContentListener(OnActionsContentListener listener) {
        this.listener = listener;
    }

    public ContentController getContentController() {
        return contentController;
    }

    public boolean isActionsShown() {
        return actionsShown;
    }

    public void toggleActions() {
        moveContent(!actionsShown);
    }

    public void setSwipingEnabled(boolean enabled) {
        swipingEnabled = enabled;
    }

    /**
     * Drags that start on these views don't move the panel.
     */
    public void setTouchDisabledView(View... views) {
        touchDisabledViews = views;
    }

    private View content() {
        return getChildAt(getChildCount() - 1);
    }

    private float openOffset() {
        return getWidth() - spacing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslation = content().getTranslationX();
                dragging = false;
                touchAllowed = swipingEnabled && !startsOnDisabledView(event);
                // With the actions uncovered, a touch on the content goes to this view, which
                // closes the panel on release.
                return actionsShown && ignoreContentTouches && downX >= startTranslation;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (touchAllowed && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    if (listener != null) {
                        listener.onContentStateInAction(this, !actionsShown);
                    }
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // A touch taken at once (a tap on the content while the actions show) turns into
                // a drag once it moves far enough sideways.
                if (!dragging && touchAllowed && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                    if (listener != null) {
                        listener.onContentStateInAction(this, !actionsShown);
                    }
                }
                if (dragging) {
                    float translation = Math.max(0, Math.min(openOffset(), startTranslation + event.getX() - downX));
                    content().setTranslationX(translation);
                    if (listener != null) {
                        listener.onContentOffsetChanged(this, translation / openOffset(), (float) Math.atan2(event.getY() - downY, event.getX() - downX));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    moveContent(content().getTranslationX() > openOffset() / 2);
                } else if (actionsShown) {
                    moveContent(false);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private boolean startsOnDisabledView(MotionEvent event) {
        Rect rect = new Rect();
        for (View view : touchDisabledViews) {
            if (view != null && view.isShown() && view.getGlobalVisibleRect(rect)
                    && rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                return true;
            }
        }
        return false;
    }

    private void moveContent(final boolean showActions) {
        final View content = content();
        ValueAnimator animator = ValueAnimator.ofFloat(content.getTranslationX(), showActions ? openOffset() : 0);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                content.setTranslationX((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                actionsShown = showActions;
                if (listener != null) {
                    listener.onContentStateChanged(ActionsContentView.this, !showActions);
                }
            }
        });
        animator.start();
    }
}
