// Stand-in for hongyang's FlowLayout 1.1.x (com.zhy:flowlayout-lib, not served here): a FlowLayout of the tags an adapter makes, reporting taps on them.
package com.zhy.view.flowlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Lays out one view per adapter item, in wrapping rows, and tells the listener which was tapped. */
public class TagFlowLayout extends FlowLayout {
    private TagAdapter tagAdapter;
    private OnTagClickListener onTagClickListener;

    public interface OnTagClickListener {
        /** Tag at position was tapped; the returned value is not used here. */
        boolean onTagClick(View view, int position, FlowLayout parent);
    }

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    public void setAdapter(TagAdapter adapter) {
        tagAdapter = adapter;
        if (adapter != null) adapter.layout = this;
        changeAdapter();
    }

    public TagAdapter getAdapter() {
        return tagAdapter;
    }

    /** Drops every tag and asks the adapter for them again. */
    @SuppressWarnings("unchecked")
    void changeAdapter() {
        removeAllViews();
        if (tagAdapter == null) return;
        for (int i = 0; i < tagAdapter.getCount(); i++) {
            final int position = i;
            final View tag = tagAdapter.getView(this, i, tagAdapter.getItem(i));
            addView(tag);
            tag.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTagClickListener != null) onTagClickListener.onTagClick(tag, position, TagFlowLayout.this);
                }
            });
        }
    }
}
