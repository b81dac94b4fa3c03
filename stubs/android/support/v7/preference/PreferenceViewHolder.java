/*
 * Stand-in for the support library's PreferenceViewHolder, which is not served anywhere we can
 * reach: holds the view of a bound preference and finds views in it.
 */
package android.support.v7.preference;

import android.view.View;

/**
 * Not a RecyclerView.ViewHolder, unlike the support class.
 */
public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
