/*
 * Wraps the group list adapter so the RecyclerView shows the groups, then exactly one footer row,
 * and no header. The footer's button opens a GroupInputDialog built from the activity and the
 * wrapped adapter, with null as its third argument. The edit flag from setIsEdit is read only when
 * the footer binds. After changing it, the caller must get the footer rebound before the button
 * hides or shows.
 */
package co.torveza.nineloop.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.R;
import co.torveza.nineloop.dialog.GroupInputDialog;

import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter;

/**
 * The group list with one row after the last group, whose button adds a group. The row hides
 * while the list is in edit mode.
 */
public class GroupListFooterWrapperAdapter extends AbstractHeaderFooterWrapperAdapter<GroupListFooterWrapperAdapter.HeaderViewHolder, GroupListFooterWrapperAdapter.FooterViewHolder> {
    private final Activity activity;
    private final GroupListAdapter groupListAdapter;
    /**
     * This flag is read only in onBindFooterItemViewHolder. Its default of false keeps the add
     * button visible.
     */
    private boolean isEdit = false;

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        final View tvAddGroup;

        FooterViewHolder(View itemView) {
            super(itemView);
            tvAddGroup = itemView.findViewById(R.id.tvAddGroup);
        }
    }

    public GroupListFooterWrapperAdapter(Activity activity, GroupListAdapter groupListAdapter, GlobalApplication globalApplication) {
        // The wrapped list's items come first and the footer follows them, so the footer's
        // position is the group count.
        setAdapter(groupListAdapter);
        this.activity = activity;
        this.groupListAdapter = groupListAdapter;
    }

    /**
     * This only stores the flag and rebinds nothing, so the visible footer keeps its state until
     * it is bound again.
     */
    public void setIsEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    @Override
    public int getHeaderItemCount() {
        // With a count of 0 there is no header position, so onCreateHeaderItemViewHolder has
        // nothing to build.
        return 0;
    }

    @Override
    public int getFooterItemCount() {
        return 1;
    }

    @Override
    public HeaderViewHolder onCreateHeaderItemViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public FooterViewHolder onCreateFooterItemViewHolder(ViewGroup parent, int viewType) {
        // Inflating with the parent but with attachToRoot false gives the row the parent's layout
        // params and leaves attaching to the RecyclerView.
        return new FooterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.base_group_footer, parent, false));
    }

    @Override
    public void onBindHeaderItemViewHolder(HeaderViewHolder holder, int localPosition) {
    }

    @Override
    public void onBindFooterItemViewHolder(FooterViewHolder holder, int localPosition) {
        // INVISIBLE rather than GONE keeps the button's space, so the footer row keeps its height
        // when edit mode toggles.
        holder.tvAddGroup.setVisibility(isEdit ? View.INVISIBLE : View.VISIBLE);
        // The listener is set again on each bind, and each click builds a new dialog.
        holder.tvAddGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GroupInputDialog(activity, groupListAdapter, null).show();
            }
        });
    }
}
