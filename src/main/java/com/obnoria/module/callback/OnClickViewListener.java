package com.obnoria.module.callback;

import android.view.View;

/**
 * What IClickListener hands a click on to. Java, so that implementations may take the view as
 * nullable or not.
 */
public interface OnClickViewListener {
    void onClickView(View v);
}
