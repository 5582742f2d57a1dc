/*
 * Stacks a header view above a web view that starts scaled down, and implements vertical and
 * horizontal scrolling, flings, pinch zoom and double-tap zoom across both children itself instead
 * of through View's own scroll offsets. Touches pass through onInterceptTouchEvent into a
 * GestureDetector and a ScaleGestureDetector, whose callbacks end up in scrollBy or in the scale
 * listener. scrollBy hands each delta to ContainerScroller, which passes it along a chain of
 * consumers: header offset, web view top gap, web view content scroll and overscroll vertically,
 * and left margin, content scroll and right margin horizontally. Each consumer takes what fits its
 * range and returns the rest. The virtual scroll position is rebuilt from this shared state by
 * getScrollContainerX and getScrollContainerY. setHeader must run before the first measure,
 * because onMeasure and onLayout use the header.
 */
package com.bridelio.android.view.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.uikit.actionbar.ActionBarController;
import ru.pelraro.uikit.actionbar.ActionBarFactory;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.V, logTag = "MailMessageContainer")
public class MailMessageContainer extends RelativeLayout implements MailMessageScroller.ScrollingListener {
    private static final Log LOG = Log.getLog(MailMessageContainer.class);
    /**
     * Target scale for the first double tap, since MailGestureListener.zoomedIn starts as true.
     */
    private static final float SCALE_FACTOR_ZOOM_IN = 1.4f;

    /**
     * Each consumer instance is shared by ContainerScroller's lists and by
     * checkHorizontalBounds/checkVerticalBounds; these fields must stay above mContainerScroller
     * because field initializers run in textual order and ContainerScroller's constructor reads
     * them.
     */
    private final WebViewLeftMarginScroller mWebViewLeftMarginScroller = new WebViewLeftMarginScroller();
    private final WebViewInnerScroller mWebViewInnerScroller = new WebViewInnerScroller();
    private final HeaderScroller mHeaderScroller = new HeaderScroller();
    private final WebViewTopMarginScroller mWebViewTopMarginScroller = new WebViewTopMarginScroller();
    private final WebViewRightMarginScroller mWebViewRightMarginScroller = new WebViewRightMarginScroller();

    private BaseWebView mWebView;
    private View mHeader;

    /**
     * Drives fling animations and reports absolute positions back through onScrollTo, since this
     * view is passed as its ScrollingListener.
     */
    private final MailMessageScroller mScroller;

    /**
     * Attach state for devices below KitKat, where isAttachedToWindow is not available; see
     * attachedToWindow.
     */
    private boolean mAttachedToWindow = false;

    /**
     * How far the header has been moved up, from 0 to HeaderScroller.getMaxHeaderScrollY; onLayout
     * resets it to 0 and then replays the scroll.
     */
    private int mHeaderScrollY = 0;
    /**
     * Extra upward shift of the web view once its content is scrolled to the end, from 0 to
     * getMaxWebViewAdditionalExtent.
     */
    private int mWebViewOverScroll;
    /**
     * Gap between the header bottom and the web view top; it shrinks from the vertical padding to
     * 0 as the user scrolls down.
     */
    private int mWebViewTopMargin;
    /**
     * Horizontal margins kept by the left and right margin consumers, each between 0 and
     * getMaxHorizontalMargin; updateWebViewLeftAndRight turns their difference into the web view's
     * left edge.
     */
    private int mWebViewLeftMargin;
    private int mWebViewRightMargin;

    private final ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleListener();
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new MailGestureListener();

    private final ScaleGestureDetector mScaleGestureDetector;
    private final GestureDetector mGestureDetector;
    /**
     * Must be created after the five consumer fields above, because its constructor puts them into
     * its ordered lists.
     */
    private ContainerScroller mContainerScroller = new ContainerScroller();

    private OnScrollListener mScrollListener;
    private ClickListener mClickListener;
    private ActionBarController mToolbarAnimator;
    /**
     * Container-level scale applied to the web view; 0 means not yet initialised, and after
     * initWebView it stays between getInitialScaleFactor and 1.
     */
    private float mCustomWebViewScaleFactor;
    private int mTouchSlop;
    /**
     * Position of ACTION_DOWN, used by ACTION_MOVE to decide whether the gesture is horizontal or
     * vertical.
     */
    private float mInitialMotionY;
    private float mInitialMotionX;

    /**
     * These three flags describe the current gesture and are reset on each ACTION_DOWN in
     * onInterceptTouchEvent.
     */
    private boolean mIsStartGestureOnWebView;
    private boolean mIsNeedScrollChildVertically;
    private boolean mIsNeedScrollChildHorizontally;

    public MailMessageContainer(Context context) {
        this(context, null);
    }

    public MailMessageContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MailMessageContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The inflated layout must contain a BaseWebView with id web_view, because the next line
        // casts it.
        LayoutInflater.from(getContext()).inflate(R.layout.web_view, this);
        mWebView = (BaseWebView) findViewById(R.id.web_view);
        setVerticalScrollBarEnabled(true);
        setHorizontalScrollBarEnabled(true);
        setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mWebViewTopMargin = Math.round(getWebViewVerticalMargin());
        mGestureDetector = new GestureDetector(context, mGestureListener);
        mScroller = new MailMessageScroller(context, this);
        mScaleGestureDetector = new ScaleGestureDetector(getContext(), mScaleGestureListener);
        // ViewGroups skip their own drawing by default; turning that off lets this container draw
        // the scroll bars that scrollBy and onScale awaken.
        setWillNotDraw(false);
    }

    public BaseWebView getWebView() {
        return mWebView;
    }

    private int getHeaderHeight() {
        return mHeader.getHeight();
    }

    /**
     * GONE also drops the web view terms from computeVerticalScrollRange and getScrollContainerY,
     * and the vertical consumers then pass deltas through untouched.
     */
    public void setNeedDrawBody(boolean needDraw) {
        mWebView.setVisibility(needDraw ? VISIBLE : GONE);
    }

    private interface HorizontalScrollConsumer {
        /**
         * @param delta value on which scroller would try to scroll child.
         * @return remaining value that's too much to scroll with custom behaviour
         */
        int scrollHorizontal(int delta);
    }

    private interface VerticalScrollConsumer {
        /**
         * @param delta value on which scroller would try to scroll child.
         * @return remaining value that's too much to scroll with custom behaviour
         */
        int scrollVertical(int delta);
    }

    /**
     * The header is measured at full width with an unspecified height, so it takes its natural
     * height. The web view is measured taller by 1 / initial scale so that, once scaled down, it
     * fills the container height. For example, width 1000 with 50 px padding gives scale 0.9, and
     * height 1800 gives a web view height of 2000, which shows as 1800.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        setMeasuredDimension(width, height);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int headerHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED);
        mHeader.measure(widthSpec, headerHeightSpec);
        int webViewHeightSpec = MeasureSpec.makeMeasureSpec(Math.round(height / getInitialScaleFactor()), MeasureSpec.EXACTLY);
        mWebView.measure(widthSpec, webViewHeightSpec);
        // The scale is reapplied on every measure, keeping any pinch scale that is already stored
        // in mCustomWebViewScaleFactor.
        initWebView();
    }

    /**
     * Fraction of the width left after removing the padding on both sides; for example width 1000
     * and padding 50 give (1000 - 100) / 1000 = 0.9.
     */
    private float getInitialScaleFactor() {
        final float horizontalMargins = 2 * getHorizontalWebViewMargin();
        final float width = getMeasuredWidth();
        return (width - horizontalMargins) / width;
    }

    private int getHorizontalWebViewMargin() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.mail_view_header_horizontal_padding);
    }

    private void initWebView() {
        if (mCustomWebViewScaleFactor == 0) {
            mCustomWebViewScaleFactor = getInitialScaleFactor();
        }
        // A pivot at the top centre shrinks the web view towards its top edge and by equal amounts
        // on both sides, which is what getWebViewHorizontalScaleMargin assumes.
        mWebView.setPivotY(0);
        mWebView.setPivotX(mWebView.getMeasuredWidth() / 2f);
        setWebViewScale(mCustomWebViewScaleFactor);
    }

    /**
     * @return WebView's excess size in px. e.g. for webView with scaled down by 0.5, it will be webViewHeight * ( 1.0 / 0.5) -  webViewHeight => / 2 - webViewHeight => webViewHeight
     */
    private int getMaxWebViewAdditionalExtent() {
        // With a measured height of 1800 and initial scale 0.9 this is round(2000) - 1800 = 200
        // px, the limit for WebViewOverScroller.
        return Math.round((getMeasuredHeight() / getInitialScaleFactor())) - getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lays out the unscrolled arrangement from scratch and then replays the old vertical
        // position, so a relayout does not visibly jump.
        final int prevScrollY = getScrollContainerY();
        mWebViewTopMargin = getWebViewVerticalMargin();
        mWebViewOverScroll = 0;
        mHeaderScrollY = 0;
        int top = 0;
        top += layoutHeader(0, top, r - l);
        // layoutWebView returns the top gap plus the web view height, so top ends at the web
        // view's bottom edge.
        top += layoutWebView(0, top, r - l);
        //scroll such layout parameters doesn't change apparently scrolled position
        mWebView.scrollTo(mWebView.getScrollX(), 0);
        // After the resets above and with the web view scrolled to 0, getScrollContainerY reads 0
        // when the web view is visible, so this replays prevScrollY as one positive delta through
        // the vertical consumers.
        scrollTo(getScrollContainerX(), prevScrollY);
    }

    /**
     * Puts the web view's top edge at the header bottom plus the current top gap, using the
     * measured height, and returns the height used including the gap.
     */
    private int layoutWebView(int l, int top, int r) {
        final int webBottom = top + mWebViewTopMargin;
        final int webTop = webBottom + mWebView.getMeasuredHeight();
        mWebView.layout(l, webBottom, r, webTop);
        return webTop - top;
    }

    private int layoutHeader(int l, int t, int r) {
        int headerHeight = mHeader.getMeasuredHeight();
        int headerTop = t;
        int headerBottom = headerTop + headerHeight;
        mHeader.layout(l, headerTop, r, headerBottom);
        return headerHeight;
    }

    /**
     * Wraps EditableHeaderLayout headers with a size listener that keeps their scrolled position.
     * The web view is brought back to the front so it draws above the header when the two overlap.
     */
    public void setHeader(View header) {
        mHeader = header;
        if (mHeader instanceof EditableHeaderLayout) {
            ((EditableHeaderLayout) mHeader).setOnSizeChangedListener(new HeaderSizeListener());
        }
        addView(mHeader);
        bringChildToFront(mWebView);
    }

    private void setWebViewScale(float scale) {
        mWebView.setScaleX(scale);
        mWebView.setScaleY(scale);
    }

    /**
     * Tests against the web view's layout bounds in container coordinates. These move with
     * offsetTopAndBottom and offsetLeftAndRight but do not include the scale or the setY
     * translation.
     */
    private boolean isWebViewContainsPoint(int x, int y) {
        Rect rect = new Rect();
        rect.top = mWebView.getTop();
        rect.bottom = mWebView.getBottom();
        rect.right = mWebView.getRight();
        rect.left = mWebView.getLeft();
        return rect.contains(x, y);
    }

    /**
     * The container scales only while the web view's own content zoom is 1 or less. The pinch
     * factor is incremental and multiplies the stored scale, then it is clamped; for example 0.9
     * times 1.2 gives 1.08, which is clamped to 1.
     */
    private void updateWebViewScaleFactor(float newFactor) {
        if (getWebViewScaleFactor() <= 1) {
            mCustomWebViewScaleFactor *= newFactor;
            ensureInsideBounds();
            setWebViewScale(mCustomWebViewScaleFactor);
        }
    }

    /**
     * Keeps the scale between the initial scale-down and 1. Clamping to exactly 1f is what lets
     * canDispatchScaleToWebView hand later pinches to the web view.
     */
    private void ensureInsideBounds() {
        if (mCustomWebViewScaleFactor < getInitialScaleFactor()) {
            mCustomWebViewScaleFactor = getInitialScaleFactor();
        } else {
            if (mCustomWebViewScaleFactor > 1f) {
                mCustomWebViewScaleFactor = 1f;
            }
        }
    }

    /**
     * Ratio of the web view's horizontal content range to its width; it is 1 when the content fits
     * and grows as the web view zooms its own content.
     */
    private float getWebViewScaleFactor() {
        return mWebView.computeHorizontalScrollRange() / (float) mWebView.getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Each new gesture starts without a claimed direction and without the started-on-web-view
        // mark.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsNeedScrollChildHorizontally = false;
            mIsNeedScrollChildVertically = false;
            mIsStartGestureOnWebView = false;
        }
        boolean handled = false;
        // Once a horizontal scroll is claimed for a child, nothing reaches the detectors and false
        // is returned, so the child gets the rest of the gesture.
        if (!mIsNeedScrollChildHorizontally) {
            switch (action & MotionEvent.ACTION_MASK) {
                // A second finger means a pinch. Parents are told not to intercept, and this
                // container intercepts so its detectors see the whole pinch.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    requestDisallowInterceptTouchEvent(true);
                    mGestureDetector.onTouchEvent(event);
                    mScaleGestureDetector.onTouchEvent(event);
                    return true;
                }
                case MotionEvent.ACTION_DOWN:
                    // Gestures that begin over the web view are the only ones allowed horizontal
                    // scroll and horizontal fling in MailGestureListener.
                    if (isWebViewContainsPoint((int) event.getX(), (int) event.getY())) {
                        mIsStartGestureOnWebView = true;
                    }
                    mInitialMotionY = event.getY();
                    mInitialMotionX = event.getX();
                    handled = dispatchToGestureDetectors(event);
                    // Touching down stops any running fling.
                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }
                    break;

                case MotionEvent.ACTION_MOVE: {
                    final float dx = Math.abs(event.getX() - mInitialMotionX);
                    final float dy = Math.abs(event.getY() - mInitialMotionY);
                    // Horizontal needs dx past the touch slop and more than twice dy. With slop 8,
                    // dx 30 and dy 10 counts as horizontal (15 > 10), while dy 16 does not. It is
                    // also ruled out once vertical is claimed or when the gesture began on the web
                    // view.
                    boolean isLikelyHorizontalScroll = isDxMoreThanTwiceDy(dx, dy) && !mIsNeedScrollChildVertically && !mIsStartGestureOnWebView;
                    boolean isLikelyVerticalScroll = dy > mTouchSlop;
                    if (isLikelyHorizontalScroll) {
                        mIsNeedScrollChildHorizontally = true;
                    } else {
                        if (isLikelyVerticalScroll) {
                            mIsNeedScrollChildVertically = true;
                        }
                    }
                    handled = dispatchToGestureDetectors(event);
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    handled = dispatchToGestureDetectors(event);
                    break;
                case MotionEvent.ACTION_UP:
                    handled = dispatchToGestureDetectors(event);
                    // An up event that neither detector reports as handled, for example one that
                    // does not end a fling or a double tap, counts as a click.
                    if (!handled) {
                        notifyClickListener();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerCount() == 1) {
                        requestDisallowInterceptTouchEvent(false);
                    }
                    handled = dispatchToGestureDetectors(event);
                    break;
            }
        }
        // Intercepting from here on routes the rest of the gesture to onTouchEvent, which keeps
        // feeding the detectors.
        if ((handled && mIsStartGestureOnWebView) || mIsNeedScrollChildVertically) {
            return true;
        }
        return false;
    }

    private void notifyClickListener() {
        if (mClickListener != null) {
            mClickListener.onClicked();
        }
    }

    private boolean isDxMoreThanTwiceDy(float dx, float dy) {
        // Both dx and dy are absolute distances from ACTION_DOWN.
        return dx > mTouchSlop && dx * 0.5 > dy;
    }

    /**
     * The scale detector always sees the event, and an ongoing pinch counts as handled even when
     * the GestureDetector reports nothing.
     */
    private boolean dispatchToGestureDetectors(MotionEvent event) {
        boolean handled = mGestureDetector.onTouchEvent(event);
        mScaleGestureDetector.onTouchEvent(event);
        handled |= mScaleGestureDetector.isInProgress();
        return handled;
    }

    @SuppressWarnings("PointlessBooleanExpression")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // ACTION_DOWN always passes through onInterceptTouchEvent first, which already gave it to
        // the detectors, so it is not fed twice here. Returning true keeps the rest of the stream
        // coming to this view.
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
        } else {
            mGestureDetector.onTouchEvent(event);
            mScaleGestureDetector.onTouchEvent(event);

        }
        return true;
    }

    @Override
    public void onScrollTo(int dx, int dy) {
        if (attachedToWindow()) {
            final int prevScrollX = getScrollContainerX();
            final int prevScrollY = getScrollContainerY();
            scrollTo(dx, dy);
            if (prevScrollX != getScrollContainerX() || prevScrollY != getScrollContainerY()) {
                invalidate();
            }
        }
    }

    private boolean attachedToWindow() {
        // isAttachedToWindow exists from KitKat on; older versions use the flag set in
        // onAttachedToWindow and onDetachedFromWindow.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? isAttachedToWindow() : mAttachedToWindow;
    }

    @Override
    public void scrollTo(int x, int y) {
        int dX = x - getScrollContainerX();
        int dY = y - getScrollContainerY();
        scrollBy(dX, dY);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void scrollBy(int dx, int dy) {
        // Horizontal is applied before vertical, and the remainders the consumers could not take
        // are dropped, so scrolling stops at the ends.
        if (attachedToWindow() && (dx != 0 || dy != 0)) {
            final int prevScrollX = getScrollContainerX();
            final int prevScrollY = getScrollContainerY();
            mContainerScroller.scrollHorizontal(dx);
            mContainerScroller.scrollVertical(dy);
            // Listeners get the virtual positions, because View's own scroll offsets never change
            // here.
            onScrollChanged(getScrollContainerX(), getScrollContainerY(), prevScrollX, prevScrollY);
            // awakenScrollBars returns false when it did not start a fade, and only then is a
            // redraw requested explicitly.
            if (!awakenScrollBars()) {
                invalidate();
            }
        }
    }

    //we can't use original setScrollX, so we skip their behaviour and implement them in scrollBy
    @Override
    public void setScrollX(int value) {
    }

    @Override
    public void setScrollY(int value) {

    }

    @Override
    protected void onScrollChanged(int newLeft, int newTop, int oldLeft, int oldTop) {
        super.onScrollChanged(newLeft, newTop, oldLeft, oldTop);
        // The listener gets relative deltas, not absolute positions.
        if (mScrollListener != null) {
            mScrollListener.onScrolled(this, newLeft - oldLeft, newTop - oldTop);
        }
    }

    private void addOffsetForHeaderAndWebView(int value) {
        // Header scrolling moves both children's layout positions instead of scrolling this view.
        // Zero is skipped to avoid a needless offset.
        if (value != 0) {
            mHeader.offsetTopAndBottom(value);
            mWebView.offsetTopAndBottom(value);
        }
    }

    private int getWebViewVerticalMargin() {
        return Math.round(getResources().getDimensionPixelSize(R.dimen.mail_view_header_vertical_padding));
    }

    private float getWebViewTop() {
        // The y value for setY. mHeader.getBottom already includes the header offset; for example
        // header bottom 300, gap 24 and no overscroll give 324.
        return mHeader.getBottom() - mWebViewOverScroll + mWebViewTopMargin;
    }


    private boolean isHeaderVisible() {
        return mHeaderScrollY < getHeaderHeight();
    }


    private int getMaxWebViewScrollY() {
        // Content height times the web view's zoom, minus its height, floored at 0. Content 1000
        // at scale 2 in a 2000 px view gives 0.
        return Math.max(0, (int) (mWebView.getContentHeight() * mWebView.getScale() - mWebView.getHeight()));
    }

    private int getMaxWebViewScrollX() {
        return mWebView.computeHorizontalScrollRange() - mWebView.getWidth();
    }

    private int getHeaderScrollY() {
        return mHeaderScrollY;
    }

    private int getWebViewScrollY() {
        return mWebView.getScrollY();
    }

    private int getScrollContainerX() {
        // Virtual X adds the left margin already used up (maximum minus current), the content
        // scroll and the right margin. At the initial scale the maximum margin is 0, so this
        // reduces to the content scroll.
        return mWebView.getScrollX() + (getMaxHorizontalMargin() - mWebViewLeftMargin) + mWebViewRightMargin;
    }

    public final int getScrollContainerY() {
        final int headerScrollY = getHeaderScrollY();
        int result = headerScrollY;
        boolean isWebViewVisible = isWebViewVisible();
        if (isWebViewVisible) {
            // The part of the top gap already closed is added back. For example, a header fully
            // scrolled by 300, a closed 24 px gap and content scrolled by 500 give 824.
            result += getWebViewScrollY() + mWebViewOverScroll - mWebViewTopMargin + getWebViewVerticalMargin();
        }
        return result;
    }

    private boolean isWebViewVisible() {
        return mWebView.getVisibility() == View.VISIBLE;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        // The thumb is pushed down by the visible toolbar height scaled to the range, plus the
        // virtual Y scaled by extent over height.
        final float scrollRatio = (float) computeVerticalScrollRange() / (float) getHeight();
        int offset = Math.round((mToolbarAnimator != null ? mToolbarAnimator.getVisibleToolbarHeight() * scrollRatio : 0.0F)
                + ((float) computeVerticalScrollExtent()) / ((float) getHeight()) * ((float) getScrollContainerY()));
        return offset;
    }

    @Override
    protected int computeVerticalScrollRange() {
        int range = 0;
        // A hidden web view contributes nothing, so the range is then just the header height.
        if (isWebViewVisible()) {
            range += mWebView.computeVerticalScrollRange();
            range += getWebViewVerticalMargin();
        }
        range += getHeaderHeight();
        return range;
    }

    public int getMaxScrollContainerY() {
        return Math.max(0, computeVerticalScrollRange() - getHeight());
    }

    @Override
    protected int computeVerticalScrollExtent() {
        // The visible part of an overlaid toolbar is not counted as viewport.
        return mToolbarAnimator != null ? getHeight() - mToolbarAnimator.getVisibleToolbarHeight() : getHeight();
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return getScrollContainerX();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Adds room on both sides for the margin consumers to pan across the padding.
        return mWebView.computeHorizontalScrollRange() + getMaxHorizontalMargin() * 2;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    private boolean canDispatchScaleToWebView() {
        // True only after ensureInsideBounds has clamped the scale to exactly 1f; pinches then go
        // to the web view's own zoom.
        return mCustomWebViewScaleFactor == 1f;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttachedToWindow = true;
    }

    public void setScrollListener(OnScrollListener scrollListener) {
        mScrollListener = scrollListener;
    }

    public void setClickListener(ClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }

    public void setToolbarAnimator(ActionBarController toolbarAnimator) {
        mToolbarAnimator = toolbarAnimator;
    }

    public interface OnScrollListener {
        void onScrolled(MailMessageContainer container, int dx, int dy);
    }

    public interface ClickListener {
        void onClicked();
    }

    @Override
    public boolean canScrollVertically(int dir) {
        // In overlay mode the answer comes from the virtual position, and direction 0 always
        // reports false.
        if (ActionBarFactory.isOverlayEnabled()) {
            if (dir < 0) {
                return getScrollContainerY() > 0;
            } else if (dir == 0) {
                return false;
            } else {
                return getScrollContainerY() < getMaxScrollContainerY();
            }
        } else {
            return super.canScrollVertically(dir);
        }
    }

    private class MailGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Alternates on each double tap inside the web view, choosing between zooming in and
         * zooming back out.
         */
        private boolean zoomedIn = true;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Horizontal fling is dropped unless the gesture began on the web view. Velocities are
            // negated because a finger moving down or right scrolls content the other way. Bounds
            // are left unlimited because the consumers clamp each position.
            velocityX = mIsStartGestureOnWebView ? velocityX : 0;
            mScroller.fling(getScrollContainerX(), getScrollContainerY(), -(int) velocityX, -(int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Distances are already in scroll direction. X needs the gesture to start on the web
            // view, and Y is ignored once a horizontal child scroll is claimed.
            distanceX = mIsStartGestureOnWebView ? distanceX : 0;
            distanceY = mIsNeedScrollChildHorizontally ? 0 : distanceY;
            scrollBy((int) distanceX, (int) distanceY);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Acts on the up event of the second tap inside the web view. The target scale is read
            // before toggling, so the first double tap uses SCALE_FACTOR_ZOOM_IN.
            if (e.getAction() == MotionEvent.ACTION_UP && isWebViewContainsPoint((int) e.getX(), (int) e.getY())) {
                float scaleFactor = getTargetZoomScale();
                toggleZoom();
                Handler handler = getHandler();
                handler.post(new DoubleTapRunnable(getContext(), handler, e, mScaleGestureListener, scaleFactor, mScaleGestureDetector));
                return true;
            }
            return false;

        }

        protected float getTargetZoomScale() {
            // When zooming back out the factor is 1 / current content ratio / 1.2; a ratio of 1.4
            // gives about 0.595.
            return zoomedIn ? SCALE_FACTOR_ZOOM_IN : 1 / getWebViewScaleFactor() / 1.2f;
        }

        protected void toggleZoom() {
            zoomedIn = !zoomedIn;
        }

    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * Whether the web view's own scale listener has received onScaleBegin and not yet
         * onScaleEnd.
         */
        private boolean webViewScaling;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (attachedToWindow()) {
                // The container scale changes first. Once it reaches 1, the same pinch is
                // forwarded to the web view, started with a decorator using factor 1f when the
                // pinch crosses that point mid-gesture.
                updateWebViewScaleFactor(detector.getScaleFactor());
                if (canDispatchScaleToWebView()) {
                    if (!webViewScaling) {
                        mWebView.getScaleGestureListener().onScaleBegin(new ScaleGestureDetectorDecorator(getContext(), 1f, detector));
                        webViewScaling = true;
                    }
                    mWebView.getScaleGestureListener().onScale(detector);
                }
                // A scale change alters the maximum margins and scroll ranges, so positions are
                // pulled back into range and the web view is repositioned.
                checkHorizontalBounds();
                checkVerticalBounds();
                updateWebViewLeftAndRight();
                awakenScrollBars();
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            // Only pinches centred on the web view are taken. Returning false leaves the detector
            // not in progress, so dispatchToGestureDetectors does not count the pinch as handled.
            if (attachedToWindow() && isWebViewContainsPoint((int) detector.getFocusX(), (int) detector.getFocusY())) {
                if (canDispatchScaleToWebView()) {
                    mWebView.getScaleGestureListener().onScaleBegin(detector);
                    webViewScaling = true;
                }
                //Scale handled, notify that we're handle original event
                return true;
            }
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // onScaleEnd is forwarded only when the web view actually began a scale.
            if (attachedToWindow() && canDispatchScaleToWebView()) {
                if (webViewScaling) {
                    mWebView.getScaleGestureListener().onScaleEnd(detector);
                    webViewScaling = false;
                }
            }
        }
    }

    private class HeaderSizeListener implements EditableHeaderLayout.OnSizeChangedListener {

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // ceilDelta compares the header top with its scroll amount after a resize.
            final int ceilDelta = mHeader.getTop() - mHeaderScrollY;
            //keep the header at its scrolled position after its size changes
            if (ceilDelta != 0) {
                EditableHeaderLayout editableHeaderLayout = (EditableHeaderLayout) mHeader;
                // The listener is removed while top and bottom are reset, so the size change this
                // causes does not call back into this method.
                editableHeaderLayout.setOnSizeChangedListener(null);
                mHeader.setTop(-mHeaderScrollY);
                mHeader.setBottom(-mHeaderScrollY + mHeader.getMeasuredHeight());
                editableHeaderLayout.setOnSizeChangedListener(this);
            }
        }
    }

    /**
     * consume only vertical scroll, and scroll only on itself
     */
    private class WebViewOverScroller implements VerticalScrollConsumer {

        @Override
        public int scrollVertical(int delta) {
            if (isWebViewVisible()) {
                // Positive deltas push the web view up past the end of its content. Example:
                // overscroll 150, limit 200 and delta 80 give 230, so 30 is returned and 200 is
                // kept. Below 0, the negative rest goes back to earlier consumers.
                mWebViewOverScroll += delta;
                if (mWebViewOverScroll < 0) {
                    delta = mWebViewOverScroll;
                    mWebViewOverScroll = 0;
                } else {
                    if (mWebViewOverScroll > getMaxWebViewAdditionalExtent()) {
                        delta = mWebViewOverScroll - getMaxWebViewAdditionalExtent();
                        mWebViewOverScroll = getMaxWebViewAdditionalExtent();
                    } else {
                        //all ok, scrolled in allowed range
                        delta = 0;
                    }
                }
                mWebView.setY(getWebViewTop());
            }
            return delta;
        }
    }

    /**
     * consume only vertical scroll, and scroll only on itself
     */
    private class HeaderScroller implements VerticalScrollConsumer {

        @Override
        public int scrollVertical(int delta) {
            final int prevScrollHeaderY = mHeaderScrollY;
            // Example: header height 300 as the limit, scroll 250 and delta 100 give 350, so 50 is
            // returned. diff is 250 - 300 = -50, which moves both children up 50.
            mHeaderScrollY += delta;
            if (mHeaderScrollY < 0) {
                delta = mHeaderScrollY;
                mHeaderScrollY = 0;
            } else {
                if (mHeaderScrollY > getMaxHeaderScrollY()) {
                    delta = mHeaderScrollY - getMaxHeaderScrollY();
                    mHeaderScrollY = getMaxHeaderScrollY();
                } else {
                    delta = 0;
                }
            }
            final int diff = prevScrollHeaderY - getHeaderScrollY();
            addOffsetForHeaderAndWebView(diff);
            return delta;
        }

        public int getMaxHeaderScrollY() {
            // Capped by the total scrollable extent, so a short message cannot push the header
            // further than the container can scroll.
            return Math.min(getMaxScrollContainerY(), getHeaderHeight());
        }
    }

    /**
     * consume only vertical scroll, and scroll only on itself
     */
    private class WebViewTopMarginScroller implements VerticalScrollConsumer {

        @Override
        public int scrollVertical(int delta) {
            if (isWebViewVisible()) {
                // A positive delta closes the gap. Gap 24 and delta 30 give -6, so 6 is passed on
                // and the gap is 0. Gap 20 and delta -10 give 30 > 24, so -6 is passed on.
                mWebViewTopMargin -= delta;
                if (mWebViewTopMargin < 0) {
                    delta = -mWebViewTopMargin;
                    mWebViewTopMargin = 0;
                } else {
                    if (mWebViewTopMargin > getWebViewVerticalMargin()) {
                        delta = -(mWebViewTopMargin - getWebViewVerticalMargin());
                        mWebViewTopMargin = getWebViewVerticalMargin();
                    } else {
                        //all ok, scrolled in allowed range
                        delta = 0;
                    }
                }
                mWebView.setY(getWebViewTop());
            }
            return delta;
        }

    }

    /**
     * scrolls the web view's own content in the relevant direction
     */
    private class WebViewInnerScroller implements HorizontalScrollConsumer, VerticalScrollConsumer {

        @Override
        public int scrollVertical(int delta) {
            if (isWebViewVisible()) {
                // The delta becomes an absolute target, is clamped, and the web view scrolls by
                // the difference. Scroll 100, maximum 400 and delta 350 give target 400 with 50
                // remaining.
                delta += mWebView.getScrollY();
                int targetY;
                int remainingDelta;
                if (delta > getMaxWebViewScrollY()) {
                    remainingDelta = delta - getMaxWebViewScrollY();
                    targetY = getMaxWebViewScrollY();
                } else {
                    if (delta < 0) {
                        remainingDelta = delta;
                        targetY = 0;
                    } else {
                        targetY = delta;
                        remainingDelta = 0;
                    }
                }
                mWebView.scrollBy(0, targetY - mWebView.getScrollY());
                delta = remainingDelta;
            }
            return delta;
        }


        @Override
        public int scrollHorizontal(int delta) {
            if (isWebViewVisible()) {
                // Same clamping horizontally; content that fits the width has a maximum of 0, so
                // every positive delta passes through.
                delta += mWebView.getScrollX();
                int targetX;
                int remainingDelta;
                if (delta < 0) {
                    remainingDelta = delta;
                    targetX = 0;
                } else {
                    if (delta > getMaxWebViewScrollX()) {
                        remainingDelta = delta - getMaxWebViewScrollX();
                        targetX = getMaxWebViewScrollX();
                    } else {
                        targetX = delta;
                        remainingDelta = 0;
                    }
                }

                mWebView.scrollBy(targetX - mWebView.getScrollX(), 0);
                delta = remainingDelta;
            }
            return delta;
        }
    }

    /**
     * consume only horizontal scroll, and scroll only on itself
     */
    private class WebViewLeftMarginScroller implements HorizontalScrollConsumer {

        @Override
        public int scrollHorizontal(int delta) {
            // A positive delta uses up left margin. With a maximum of 50 and a margin of 50, delta
            // 20 leaves 30 and returns 0, while delta 70 leaves 0 and returns 20.
            mWebViewLeftMargin -= delta;
            int  remainingDelta;
            if (mWebViewLeftMargin < 0) {
                remainingDelta = -mWebViewLeftMargin;
                mWebViewLeftMargin = 0;
            } else {
                if (mWebViewLeftMargin > getMaxHorizontalMargin()) {
                    remainingDelta = -(mWebViewLeftMargin - getMaxHorizontalMargin());
                    mWebViewLeftMargin = getMaxHorizontalMargin();
                } else {
                    //all ok, scrolled in allowed range
                    remainingDelta = 0;
                }

            }
            updateWebViewLeftAndRight();
            return remainingDelta;
        }
    }

    /**
     * consume only horizontal scroll, and scroll only on itself
     */
    private class WebViewRightMarginScroller implements HorizontalScrollConsumer {

        @Override
        public int scrollHorizontal(int delta) {
            // Positive deltas grow the right margin, and the overflow past the maximum is
            // returned.
            mWebViewRightMargin += delta;
            int remainingDelta;
            if (mWebViewRightMargin < 0) {
                remainingDelta = mWebViewRightMargin;
                mWebViewRightMargin = 0;
            } else {
                if (mWebViewRightMargin > getMaxHorizontalMargin()) {
                    remainingDelta = mWebViewRightMargin - getMaxHorizontalMargin();
                    mWebViewRightMargin = getMaxHorizontalMargin();
                } else {
                    //all ok, scrolled in allowed range
                    remainingDelta = 0;
                }
            }
            updateWebViewLeftAndRight();
            return remainingDelta;
        }

    }

    private int getWebViewHorizontalScaleMargin() {
        // Blank space on each side created by scaling around the centre pivot; width 1000 at scale
        // 0.9 gives 50.
        return Math.round((1 - mCustomWebViewScaleFactor) * mWebView.getWidth() / 2);
    }

    private int getMaxHorizontalMargin() {
        // With padding 50, this is 0 at the initial scale 0.9 and grows to 50 at scale 1, which is
        // when the margins can be panned.
        return getHorizontalWebViewMargin() - getWebViewHorizontalScaleMargin();
    }

    /**
     * Positive deltas walk the lists in order and negative deltas walk them in reverse, so
     * scrolling back undoes the steps in the opposite order. A zero delta touches no consumer.
     */
    private class ContainerScroller implements HorizontalScrollConsumer, VerticalScrollConsumer {

        /**
         * order of elements that will be used for scrolling vertically, while positive delta comes
         */
        List<VerticalScrollConsumer> verticalScrollers;
        /**
         * order of elements that will be used for scrolling horizontally, while positive delta comes
         */
        List<HorizontalScrollConsumer> horizontalScrollers;


        public ContainerScroller() {
            verticalScrollers = new ArrayList<>();
            // Scrolling down first hides the header, then closes the gap, then scrolls the
            // content, and finally overscrolls.
            verticalScrollers.add(mHeaderScroller);
            verticalScrollers.add(mWebViewTopMarginScroller);
            verticalScrollers.add(mWebViewInnerScroller);
            verticalScrollers.add(new WebViewOverScroller());

            horizontalScrollers = new ArrayList<>();
            horizontalScrollers.add(mWebViewLeftMarginScroller);
            horizontalScrollers.add(mWebViewInnerScroller);
            horizontalScrollers.add(mWebViewRightMarginScroller);
        }

        @Override
        public int scrollVertical(int delta) {
            if (delta > 0) {
                for (final VerticalScrollConsumer verticalScroller : verticalScrollers) {
                    delta = verticalScroller.scrollVertical(delta);
                }
            } else {
                if (delta < 0) {
                    for (int i = verticalScrollers.size() - 1; i >= 0; i--) {
                        delta = verticalScrollers.get(i).scrollVertical(delta);
                    }
                }
            }
            return delta;
        }

        @Override
        public int scrollHorizontal(int delta) {
            if (delta > 0) {
                for (final HorizontalScrollConsumer horizontalScroller : horizontalScrollers) {
                    delta = horizontalScroller.scrollHorizontal(delta);
                }
            } else {
                if (delta < 0) {
                    for (int i = horizontalScrollers.size() - 1; i >= 0; i--) {
                        delta = horizontalScrollers.get(i).scrollHorizontal(delta);
                    }
                }
            }
            return delta;
        }
    }

    public void checkHorizontalBounds() {
        // Moves as much of the current content scroll X as the left margin can absorb into that
        // margin, then scrolls the content back so only the rest remains. Scroll 30 with a left
        // margin of 40 ends with a margin of 10 and a scroll of 0.
        int horizontalRemainingDelta = mWebView.getScrollX();
        if (horizontalRemainingDelta > 0) {
            horizontalRemainingDelta = mWebViewLeftMarginScroller.scrollHorizontal(horizontalRemainingDelta);
            //apply more to scroll to allowed offset
            mWebViewInnerScroller.scrollHorizontal(horizontalRemainingDelta - mWebView.getScrollX());
        }
        horizontalRemainingDelta = mWebView.getScrollX();
        if (horizontalRemainingDelta < getMaxWebViewScrollX() && mWebViewRightMargin > 0) {
            //move the right margin first, then apply the rest to the content
            final int rightDelta = horizontalRemainingDelta - getMaxWebViewScrollX();
            horizontalRemainingDelta = new WebViewRightMarginScroller().scrollHorizontal(rightDelta);

            //apply more to scroll to allowed offset
            mWebViewInnerScroller.scrollHorizontal(horizontalRemainingDelta - rightDelta);
        }
        // A larger scale shrinks getMaxHorizontalMargin, so stored margins are clamped to the new
        // maximum.
        if (mWebViewLeftMargin > getMaxHorizontalMargin()) {
            mWebViewLeftMargin = getMaxHorizontalMargin();
        }
        if (mWebViewRightMargin > getMaxHorizontalMargin()) {
            mWebViewRightMargin = getMaxHorizontalMargin();
        }
    }

    public void checkVerticalBounds() {
        // Moves the web view's content scroll Y into header scroll and then into the gap. Scroll
        // 100 with 50 header room and a 24 gap leaves 26 as content scroll, because the content is
        // scrolled by 26 - 100.
        int verticalRemainingDelta = mWebView.getScrollY();
        if (verticalRemainingDelta > 0) {
            verticalRemainingDelta = mHeaderScroller.scrollVertical(verticalRemainingDelta);
            //move margins to allowed state
            verticalRemainingDelta = mWebViewTopMarginScroller.scrollVertical(verticalRemainingDelta);
            //apply more to scroll to allowed offset
            mWebViewInnerScroller.scrollVertical(verticalRemainingDelta - mWebView.getScrollY());
        }
    }

    public void updateWebViewLeftAndRight() {
        // Offsets the web view so its left edge equals left margin minus right margin; a left
        // margin of 20 and right of 0 with a current left of 0 shifts it by 20.
        mWebView.offsetLeftAndRight(mWebViewLeftMargin - mWebViewRightMargin - mWebView.getLeft());
    }
}
