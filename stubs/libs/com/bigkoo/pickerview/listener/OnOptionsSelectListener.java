// Stand-in for Android-PickerView 4.x (not served here): told the chosen index of each level.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    /** Indices chosen in levels one to three (0 for a level that has no choices); v is the confirm button. */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
