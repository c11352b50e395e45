/*
 * Stand-in for thoughtbot expandablerecyclerview's ChildViewHolder (not served here): the row of a
 * group's item.
 */
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {
    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
