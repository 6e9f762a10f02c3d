// Stand-in for the Android support library's LinearLayoutManager (not served by any reachable registry): the members this app calls, on the stand-in RecyclerView's rows.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		View row = recyclerView != null ? recyclerView.getRow(position) : null;
		if (row != null)
			recyclerView.scrollTo(0, row.getTop());
	}

	// the first row that is shown whole, or NO_POSITION
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null)
			return RecyclerView.NO_POSITION;
		int top = recyclerView.getScrollY();
		int bottom = top + recyclerView.getHeight();
		for (int position = 0; position < recyclerView.getRowCount(); ++position) {
			View row = recyclerView.getRow(position);
			if (row.getTop() >= top && (row.getBottom() <= bottom || recyclerView.getHeight() == 0))
				return position;
		}
		return RecyclerView.NO_POSITION;
	}
}
