// Stand-in for the Android support library's RecyclerView (not served by any reachable registry): the members this app calls.
// It really creates and binds a row per item of its adapter and lays the rows out in a vertical, scrolling list.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {

	public static final int NO_POSITION = -1;

	private final LinearLayout rows;
	private Adapter adapter;
	private LayoutManager layoutManager;

	public RecyclerView(Context context) {
		this(context, null);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		addView(rows, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The flag is ignored in this stub, while the library's RecyclerView keeps it to skip
	 * relayouts on adapter changes.
	 */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layout) {
		layoutManager = layout;
		layout.recyclerView = this;
	}

	public Adapter getAdapter() {
		return adapter;
	}

	public void setAdapter(Adapter adapter) {
		swapAdapter(adapter, true);
	}

	public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
		if (this.adapter != null)
			this.adapter.views.remove(this);
		this.adapter = adapter;
		if (adapter != null)
			adapter.views.add(this);
		bindRows();
	}

	// creates and binds one row per item
	@SuppressWarnings("unchecked")
	void bindRows() {
		rows.removeAllViews();
		if (adapter == null)
			return;
		int count = adapter.getItemCount();
		// Every item gets a freshly created row here and nothing is recycled, unlike the library,
		// which creates rows only for what is on screen and reuses their holders.
		for (int position = 0; position < count; ++position) {
			ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(position));
			holder.position = position;
			adapter.onBindViewHolder(holder, position);
			rows.addView(holder.itemView);
		}
	}

	View getRow(int position) {
		return position >= 0 && position < rows.getChildCount() ? rows.getChildAt(position) : null;
	}

	int getRowCount() {
		return rows.getChildCount();
	}

	public abstract static class Adapter<VH extends ViewHolder> {
		final ArrayList<RecyclerView> views = new ArrayList<>();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		public int getItemViewType(int position) {
			return 0;
		}

		public final void notifyDataSetChanged() {
			for (RecyclerView view : new ArrayList<>(views))
				view.bindRows();
		}
	}

	public abstract static class ViewHolder {
		public final View itemView;
		int position = NO_POSITION;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}

		public final int getAdapterPosition() {
			return position;
		}
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}
}
