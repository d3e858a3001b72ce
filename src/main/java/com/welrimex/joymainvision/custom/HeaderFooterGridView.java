package com.welrimex.joymainvision.custom;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * 可添加头部的GridView：每个头部占一整行，横跨所有列。
 * 
 * The adapter set here is wrapped: each header takes the first cell of its row and the other
 * cells of that row are invisible placeholders. The item click listener is also wrapped, so the
 * position it receives indexes the caller's own adapter, headers not counted.
 */
public class HeaderFooterGridView extends GridView {

	/**
	 * AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER (hidden in the SDK): a view of this type is never
	 * put into the recycler, so each header keeps its one container.
	 */
	private static final int ITEM_VIEW_TYPE_HEADER = -2;

	private ArrayList<HeaderContainer> listHeader = new ArrayList<HeaderContainer>();
	private HeaderViewGridAdapter wrapperAdapter;
	private int numColumns = 1; // 实际列数，测量后更新

	public HeaderFooterGridView(Context context) {
		super(context);
	}

	public HeaderFooterGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 添加头部，头部占一整行
	 * @param v 头部View
	 */
	public void addHeaderView(View v) {
		HeaderContainer container = new HeaderContainer(getContext());
		container.addView(v);
		listHeader.add(container);
		if (wrapperAdapter != null) {
			wrapperAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		wrapperAdapter = new HeaderViewGridAdapter(adapter);
		super.setAdapter(wrapperAdapter);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header cells are disabled, so only items reach here; their position is shifted
				// back to the wrapped adapter's index.
				int headerCellCount = getHeaderCellCount();
				if (position >= headerCellCount) {
					listener.onItemClick(parent, view, position - headerCellCount, id);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The column count is known only after measuring (it may be auto_fit), and the header rows
		// depend on it.
		int columns = getNumColumns();
		if (columns > 0 && columns != numColumns) {
			numColumns = columns;
			if (wrapperAdapter != null) {
				wrapperAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void layoutChildren() {
		// A header can change its height without any data change; its placeholders are measured
		// again so the header row keeps the header's height.
		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);
			if (child instanceof Placeholder) {
				child.forceLayout();
			}
		}
		super.layoutChildren();
	}

	private int getHeaderCellCount() {
		return listHeader.size() * numColumns;
	}

	/**
	 * 头部的容器，宽度为整个GridView的宽度
	 */
	private class HeaderContainer extends FrameLayout {

		public HeaderContainer(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = HeaderFooterGridView.this.getMeasuredWidth()
					- HeaderFooterGridView.this.getPaddingLeft() - HeaderFooterGridView.this.getPaddingRight();
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec)),
					heightMeasureSpec);
		}
	}

	/**
	 * 头部所在行中其余列的占位View，不可见，高度与头部相同。
	 * GridView takes a row's height from the row's last cell, so the placeholders carry the
	 * header's height.
	 */
	private class Placeholder extends View {

		private HeaderContainer header;

		public Placeholder(Context context) {
			super(context);
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), header.getMeasuredHeight());
		}
	}

	/**
	 * 包装适配器：前面的若干行为头部，其后为被包装适配器的数据
	 */
	private class HeaderViewGridAdapter extends BaseAdapter implements WrapperListAdapter {

		private ListAdapter adapter;

		public HeaderViewGridAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public int getCount() {
			return getHeaderCellCount() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			int headerCellCount = getHeaderCellCount();
			return position < headerCellCount ? null : adapter.getItem(position - headerCellCount);
		}

		@Override
		public long getItemId(int position) {
			int headerCellCount = getHeaderCellCount();
			return position < headerCellCount ? -1 : adapter.getItemId(position - headerCellCount);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return listHeader.isEmpty() && adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			int headerCellCount = getHeaderCellCount();
			return position >= headerCellCount && adapter.isEnabled(position - headerCellCount);
		}

		@Override
		public int getViewTypeCount() {
			// The wrapped adapter's types plus one for the placeholders.
			return adapter.getViewTypeCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			int headerCellCount = getHeaderCellCount();
			if (position < headerCellCount) {
				return position % numColumns == 0 ? ITEM_VIEW_TYPE_HEADER : adapter.getViewTypeCount();
			}
			return adapter.getItemViewType(position - headerCellCount);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int headerCellCount = getHeaderCellCount();
			if (position < headerCellCount) {
				HeaderContainer header = listHeader.get(position / numColumns);
				if (position % numColumns == 0) {
					return header;
				}
				Placeholder placeholder = convertView != null ? (Placeholder) convertView
						: new Placeholder(parent.getContext());
				placeholder.header = header;
				placeholder.forceLayout();
				return placeholder;
			}
			return adapter.getView(position - headerCellCount, convertView, parent);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
