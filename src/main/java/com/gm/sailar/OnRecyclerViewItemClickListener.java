/*
 * A single-method callback, so a lambda can implement it; T is the type of the row's item.
 */
package com.gm.sailar;

import android.view.View;

// Told of a tap on a RecyclerView row, with the item that row shows.
public interface OnRecyclerViewItemClickListener<T> {
    void onItemClick(View view, T item);
}
