/*
 * Callback that receives the int position of a clicked item.
 */
package com.minevan.bubbles.grey.wallpapers;

public interface ItemClickListener {

    void onItemClicked(int position);
}
