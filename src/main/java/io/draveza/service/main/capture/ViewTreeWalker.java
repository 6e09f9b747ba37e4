/*
 * Walks the views under a ViewGroup depth-first, calling a caller-supplied ViewVisitor on each
 * non-null child before descending into it. A NullPointerException thrown by the visitor is
 * printed, and the walk continues.
 */
package io.draveza.service.main.capture;

import android.view.View;
import android.view.ViewGroup;

public class ViewTreeWalker {

    private final ViewVisitor visitor;

    private ViewTreeWalker(final ViewVisitor visitor) {
        this.visitor = visitor;
    }

    public static ViewTreeWalker of(final ViewVisitor visitor) {
        return new ViewTreeWalker(visitor);
    }

    /**
     * Nested groups are walked with the same depth as the group itself, and the counter goes up by
     * one only after each ViewGroup child. For children A (a group) and B under depth 0, A and A's
     * children get 0, and B gets 1.
     */
    public void walk(final ViewGroup view, int depth) {
        if (view != null) {
            int childCount = view.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = view.getChildAt(i);
                if (child != null) {
                    try {
                        visitor.visit(child, depth);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    if (child instanceof ViewGroup) {
                        this.walk((ViewGroup) child, depth);
                        depth++;
                    }
                }
            }
        }
    }

    public interface ViewVisitor {
        void visit(View v, int depth);
    }
}
