// Stand-in for the Android support library's PreferenceViewHolder (not served by any reachable registry): the view of a bound preference.
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {

	PreferenceViewHolder(View itemView) {
		super(itemView);
	}

	public View findViewById(int id) {
		return itemView.findViewById(id);
	}
}
