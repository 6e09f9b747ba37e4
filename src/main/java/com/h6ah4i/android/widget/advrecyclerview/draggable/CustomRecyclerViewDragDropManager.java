package com.h6ah4i.android.widget.advrecyclerview.draggable;

/**
 * The drag manager of the 1/n member list: advrecyclerview's RecyclerViewDragDropManager.
 */
public class CustomRecyclerViewDragDropManager extends RecyclerViewDragDropManager {
}
