// Stand-in for hongyang's FlowLayout 1.1.x (com.zhy:flowlayout-lib, not served here): gives a TagFlowLayout one view per item of a list.
package com.zhy.view.flowlayout;

import android.view.View;
import java.util.List;

/** Keeps the list itself, so changing the list and calling notifyDataChanged redraws the tags. */
public abstract class TagAdapter<T> {
    private final List<T> datas;
    /** The layout showing this adapter, told to rebuild its tags on notifyDataChanged. */
    TagFlowLayout layout;

    public TagAdapter(List<T> datas) {
        this.datas = datas;
    }

    int getCount() {
        return datas == null ? 0 : datas.size();
    }

    T getItem(int position) {
        return datas.get(position);
    }

    /** Makes the view of the tag at position, whose item is t. */
    public abstract View getView(FlowLayout parent, int position, T t);

    /** Rebuilds every tag of the layout showing this adapter. */
    public void notifyDataChanged() {
        if (layout != null && layout.getAdapter() == this) layout.changeAdapter();
    }
}
