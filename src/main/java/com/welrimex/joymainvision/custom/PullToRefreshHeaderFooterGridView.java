/*
 * Wraps HeaderFooterGridView in the pull-to-refresh library's adapter-view base, so a grid with
 * full-width headers can be pulled vertically to refresh. The base calls createRefreshableView to
 * build the inner grid. The inner class sends empty-view calls through the outer view and passes
 * every over-scroll to OverscrollHelper, so pulls at the ends of the grid also move the outer
 * layout.
 */
package com.welrimex.joymainvision.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.R;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * 下拉刷新的HeaderFooterGridView，仿照PullToRefreshGridView。
 * getRefreshableView() returns the HeaderFooterGridView typed as GridView.
 */
public class PullToRefreshHeaderFooterGridView extends PullToRefreshAdapterViewBase<GridView> {

	public PullToRefreshHeaderFooterGridView(Context context) {
		super(context);
	}

	public PullToRefreshHeaderFooterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshHeaderFooterGridView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshHeaderFooterGridView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected final GridView createRefreshableView(Context context, AttributeSet attrs) {
		final GridView gv = new InternalHeaderFooterGridView(context, attrs);

		// Use Generated ID (from res/values/ids.xml)
		gv.setId(R.id.gridview);
		return gv;
	}

	final class InternalHeaderFooterGridView extends HeaderFooterGridView implements EmptyViewMethodAccessor {

		public InternalHeaderFooterGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public void setEmptyView(View emptyView) {
			// Calls on the grid go to the outer view; setEmptyViewInternal is the path that
			// reaches GridView's own setEmptyView, so the outer view can hand the view down
			// without looping back into this override.
			PullToRefreshHeaderFooterGridView.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

			// GridView's own result is kept and returned unchanged; the helper call afterwards
			// only adds the outer view's reaction to the same scroll.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
					scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

			// Does all of the hard work...
			OverscrollHelper.overScrollBy(PullToRefreshHeaderFooterGridView.this, deltaX, scrollX, deltaY, scrollY,
					isTouchEvent);

			return returnValue;
		}
	}
}
