/*
 * Stand-in for thoughtbot expandablerecyclerview's ExpandableRecyclerViewAdapter (not served here).
 * The list shows every group's row, followed by its items' rows while the group is expanded; all
 * groups start collapsed and a click on a group row toggles it.
 */
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int CHILD = 1;
    private static final int GROUP = 2;

    private final List<? extends ExpandableGroup> groups;
    /**
     * Expansion is kept only in this array; the library's adapter also has onSaveInstanceState and
     * onRestoreInstanceState, isGroupExpanded and a public toggleGroup, which this stub lacks.
     */
    private final boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expanded = new boolean[groups.size()];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == CHILD) return onCreateChildViewHolder(parent, viewType);
        GVH holder = onCreateGroupViewHolder(parent, viewType);
        holder.setOnGroupClickListener(this::toggleGroup);
        return holder;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        ExpandableGroup group = groups.get(at[0]);
        if (at[1] < 0) onBindGroupViewHolder((GVH) holder, position, group);
        else onBindChildViewHolder((CVH) holder, position, group, at[1]);
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? GROUP : CHILD;
    }

    @Override
    public int getItemCount() {
        int count = groups.size();
        for (int g = 0; g < groups.size(); g++) if (expanded[g]) count += groups.get(g).getItemCount();
        return count;
    }

    private void toggleGroup(int flatPosition) {
        if (flatPosition == RecyclerView.NO_POSITION) return;
        int g = locate(flatPosition)[0];
        int count = groups.get(g).getItemCount();
        expanded[g] = !expanded[g];
        notifyItemChanged(flatPosition);
        if (expanded[g]) notifyItemRangeInserted(flatPosition + 1, count);
        else notifyItemRangeRemoved(flatPosition + 1, count);
    }

    /** The group index of a list position, and the item index in it (-1 for the group's own row). */
    private int[] locate(int position) {
        for (int g = 0; g < groups.size(); g++) {
            if (position == 0) return new int[]{g, -1};
            position--;
            int shown = expanded[g] ? groups.get(g).getItemCount() : 0;
            if (position < shown) return new int[]{g, position};
            position -= shown;
        }
        throw new IndexOutOfBoundsException("no row at that position");
    }
}
