/*
 * Wraps its first XML child between an added header bar and footer bar, and turns vertical drags
 * on that content into refresh or load-more requests. onInterceptTouchEvent records where the
 * touch went down. Once startPull sees a drag past the touch slop toward an edge the content has
 * reached, the view takes over the gesture. onTouchEvent then shows pull hints through showPull,
 * and on release endPull calls the listener if the drag reached the threshold. The refreshing flag
 * blocks new pulls until the caller reports back through onHeaderRefreshComplete or
 * onFooterRefreshComplete.
 */
package com.quanerix.mywine.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quanerix.mywine.R;

/**
 * 下拉刷新、上拉加载更多的容器。XML中的第一个子视图（列表或ScrollView）为内容，
 * 内容在顶部时下拉超过阈值松开触发刷新，在底部时上拉超过阈值松开触发加载更多。
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * Which edge the current gesture is pulling; reset on every down event and at the start of
	 * endPull.
	 */
	private static final int PULL_NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	private View content;
	private LinearLayout header, footer;
	private ProgressBar progHeaderRefresh, progFooterRefresh;
	private TextView labHeaderTip, labHeaderUpdated, labFooterTip;
	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;
	private boolean enableFooterRefresh = true;
	/**
	 * Set just before a listener is called and cleared only by the two complete methods; while it
	 * is true, startPull refuses to start a pull.
	 */
	private boolean refreshing = false;
	private int pullState = PULL_NONE;
	private float downY;
	private int touchSlop;
	/**
	 * 50 dp, e.g. 100 px at density 2; createBar also derives the label padding from it.
	 */
	private int threshold;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = (int) (50 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Read before the bars are added, so index 0 is the XML content; inserting the header at 0
		// later shifts the content to index 1.
		content = getChildAt(0);
		// 占满高度的内容改为按权重占用剩余高度，使底部条显示时仍有位置
		if (content != null && content.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
			// The cast needs the content's params to be this LinearLayout's params, which holds
			// for a child inflated inside it.
			LayoutParams lp = (LayoutParams) content.getLayoutParams();
			lp.height = 0;
			lp.weight = 1;
		}
		progHeaderRefresh = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		labHeaderTip = new TextView(getContext());
		labHeaderUpdated = new TextView(getContext());
		// Shown only once onHeaderRefreshComplete supplies a last-updated text.
		labHeaderUpdated.setVisibility(View.GONE);
		LinearLayout labels = new LinearLayout(getContext());
		labels.setOrientation(VERTICAL);
		labels.addView(labHeaderTip);
		labels.addView(labHeaderUpdated);
		header = createBar(progHeaderRefresh, labels);
		addView(header, 0);

		progFooterRefresh = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		labFooterTip = new TextView(getContext());
		footer = createBar(progFooterRefresh, labFooterTip);
		addView(footer);
	}

	/** 生成居中的头部或底部条，默认隐藏。 */
	private LinearLayout createBar(View progress, View label) {
		LinearLayout bar = new LinearLayout(getContext());
		bar.setGravity(Gravity.CENTER);
		bar.setVisibility(View.GONE);
		bar.addView(progress);
		bar.addView(label);
		// E.g. a threshold of 100 px gives 20 px of padding on each side of the label.
		int pad = threshold / 5;
		label.setPadding(pad, pad, pad, pad);
		bar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return bar;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		onHeaderRefreshListener = l;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
		onFooterRefreshListener = l;
	}

	public void setEnableFooterRefresh(boolean enable) {
		enableFooterRefresh = enable;
	}

	/**
	 * 刷新完成，收起头部。
	 * @param lastUpdated 上次刷新的提示文字
	 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		// Either complete method clears the same flag, so calling either one re-enables both kinds
		// of pull.
		refreshing = false;
		header.setVisibility(View.GONE);
		labHeaderUpdated.setText(lastUpdated);
		// A null text hides the last-updated line again.
		labHeaderUpdated.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
	}

	/** 加载更多完成，收起底部。 */
	public void onFooterRefreshComplete() {
		refreshing = false;
		footer.setVisibility(View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pullState = PULL_NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true takes the rest of the gesture away from the content; later moves and
			// the release then arrive at onTouchEvent.
			return startPull(ev.getY() - downY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dy = ev.getY() - downY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pullState = PULL_NONE;
			// Claims the down event only when a pull could start, so later events still arrive
			// here when the content itself takes no touches.
			return !refreshing && (onHeaderRefreshListener != null || onFooterRefreshListener != null);
		case MotionEvent.ACTION_MOVE:
			// A move that has not yet passed the slop toward a reachable edge is consumed without
			// showing anything.
			if (pullState == PULL_NONE && !startPull(dy))
				return true;
			showPull(dy);
			return true;
		case MotionEvent.ACTION_UP:
			// A drag that jumps straight to release still gets its direction decided here, so
			// endPull can fire.
			if (pullState == PULL_NONE)
				startPull(dy);
			endPull(dy);
			return true;
		case MotionEvent.ACTION_CANCEL:
			// Cancel passes zero, which is below the threshold, so an active pull only hides its
			// bar.
			endPull(0);
			return true;
		}
		return false;
	}

	/**
	 * 根据移动距离判断是否开始下拉或上拉。
	 * @return 开始拉动true
	 */
	private boolean startPull(float dy) {
		if (refreshing)
			return false;
		// Once chosen, the direction holds for the whole gesture; dragging back past the start
		// does not switch from header to footer.
		if (pullState != PULL_NONE)
			return true;
		// E.g. with a 16 px slop, a 20 px downward move with the content at the top starts
		// PULL_DOWN, while a 10 px move starts nothing. Upward pulls also need the footer enabled
		// and its listener set.
		if (dy > touchSlop && onHeaderRefreshListener != null && isContentAtTop()) {
			pullState = PULL_DOWN;
		} else if (dy < -touchSlop && enableFooterRefresh && onFooterRefreshListener != null
				&& isContentAtBottom()) {
			pullState = PULL_UP;
		}
		return pullState != PULL_NONE;
	}

	/** 拉动中，显示提示。 */
	private void showPull(float dy) {
		// Measures distance from the down point in either direction, so a 120 px drag against a
		// 100 px threshold shows the release text.
		boolean over = Math.abs(dy) >= threshold;
		if (pullState == PULL_DOWN) {
			progHeaderRefresh.setVisibility(View.GONE);
			labHeaderTip.setText(over ? R.string.ptr_header_release : R.string.ptr_header_pull);
			header.setVisibility(View.VISIBLE);
		} else if (pullState == PULL_UP) {
			progFooterRefresh.setVisibility(View.GONE);
			labFooterTip.setText(over ? R.string.ptr_footer_release : R.string.ptr_footer_pull);
			footer.setVisibility(View.VISIBLE);
		}
	}

	/** 松开，超过阈值时触发刷新，否则收起。 */
	private void endPull(float dy) {
		int state = pullState;
		// pullState is cleared before any listener runs and refreshing is set before it, so a
		// listener that completes at once leaves the view idle for the next gesture.
		pullState = PULL_NONE;
		boolean over = Math.abs(dy) >= threshold;
		if (state == PULL_DOWN) {
			if (over) {
				refreshing = true;
				progHeaderRefresh.setVisibility(View.VISIBLE);
				labHeaderTip.setText(R.string.ptr_header_refreshing);
				header.setVisibility(View.VISIBLE);
				onHeaderRefreshListener.onHeaderRefresh(this);
			} else {
				header.setVisibility(View.GONE);
			}
		} else if (state == PULL_UP) {
			if (over) {
				refreshing = true;
				progFooterRefresh.setVisibility(View.VISIBLE);
				labFooterTip.setText(R.string.ptr_footer_refreshing);
				footer.setVisibility(View.VISIBLE);
				onFooterRefreshListener.onFooterRefresh(this);
			} else {
				footer.setVisibility(View.GONE);
			}
		}
	}

	private boolean isContentAtTop() {
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			// With no rows laid out, only the first visible position decides. Otherwise the first
			// child must also sit at or below the top padding, not be scrolled partly out.
			if (list.getCount() == 0 || list.getChildCount() == 0)
				return list.getFirstVisiblePosition() == 0;
			return list.getFirstVisiblePosition() == 0
					&& list.getChildAt(0).getTop() >= list.getPaddingTop();
		}
		if (content instanceof ScrollView)
			return content.getScrollY() <= 0;
		return true;
	}

	private boolean isContentAtBottom() {
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			int count = list.getCount();
			// An empty list counts as being at the bottom, so load-more can still be pulled.
			if (count == 0)
				return true;
			View last = list.getChildAt(list.getChildCount() - 1);
			return list.getLastVisiblePosition() == count - 1 && last != null
					&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
		}
		if (content instanceof ScrollView) {
			View child = ((ScrollView) content).getChildAt(0);
			// E.g. a 600 px view scrolled by 400 px over a 1000 px child gives 400 + 600 >= 1000,
			// so it is at the bottom; a ScrollView with no child also counts as at the bottom.
			return child == null || content.getScrollY() + content.getHeight() >= child.getHeight();
		}
		// Content of any other type always counts as being at both edges.
		return true;
	}

	/** 下拉刷新的事件处理。 */
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	/** 上拉加载更多的事件处理。 */
	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
