/*
 * Wraps a ManageListAdapter so the RecyclerView shows one header row above its items and no
 * footer. The listener given to the constructor is put on the header's add image once, when the
 * header holder is created. Binding does nothing, so the header row stays as inflated.
 */
package co.torveza.nineloop.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.torveza.nineloop.R;

import com.h6ah4i.android.widget.advrecyclerview.headerfooter.AbstractHeaderFooterWrapperAdapter;

/**
 * The 1/n list with its header row, whose add button calls the listener.
 */
public class ManageListHeaderWrapperAdapter extends AbstractHeaderFooterWrapperAdapter<ManageListHeaderWrapperAdapter.HeaderViewHolder, ManageListHeaderWrapperAdapter.FooterViewHolder> {
    /**
     * This is set once in the constructor, and the same listener goes to every header holder this
     * adapter creates.
     */
    private final View.OnClickListener onAddClickListener;

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    public ManageListHeaderWrapperAdapter(ManageListAdapter adapter, View.OnClickListener onAddClickListener) {
        setAdapter(adapter);
        this.onAddClickListener = onAddClickListener;
    }

    @Override
    public int getHeaderItemCount() {
        // There is one header, at position 0, so the wrapped adapter's items start at position 1.
        return 1;
    }

    @Override
    public int getFooterItemCount() {
        return 0;
    }

    @Override
    public HeaderViewHolder onCreateHeaderItemViewHolder(ViewGroup parent, int viewType) {
        HeaderViewHolder holder = new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_header, parent, false));
        // Setting the listener at creation rather than on bind means a recycled header holder
        // keeps it without being set again.
        holder.itemView.findViewById(R.id.ivAddAccount).setOnClickListener(onAddClickListener);
        return holder;
    }

    @Override
    public FooterViewHolder onCreateFooterItemViewHolder(ViewGroup parent, int viewType) {
        // With a footer count of 0 there is no footer position to build a holder for.
        return null;
    }

    @Override
    public void onBindHeaderItemViewHolder(HeaderViewHolder holder, int localPosition) {
    }

    @Override
    public void onBindFooterItemViewHolder(FooterViewHolder holder, int localPosition) {
    }
}
