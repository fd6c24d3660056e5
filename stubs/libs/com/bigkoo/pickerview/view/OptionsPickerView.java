// Stand-in for Android-PickerView 4.x (not served here): a picker of one to three linked levels of
// options, shown in a dialog at the bottom of the window, one NumberPicker per level.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;
import java.util.List;

public class OptionsPickerView<T> {
    private final Context context;
    private final String title;
    private final OnOptionsSelectListener listener;

    private List<T> items1;
    private List<List<T>> items2;
    private List<List<List<T>>> items3;
    private int option1;
    private int option2;
    private int option3;

    private Dialog dialog;
    private NumberPicker picker1;
    private NumberPicker picker2;
    private NumberPicker picker3;

    public OptionsPickerView(Context context, String title, OnOptionsSelectListener listener) {
        this.context = context;
        this.title = title;
        this.listener = listener;
    }

    public void setPicker(List<T> options1Items) {
        setPicker(options1Items, null, null);
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items) {
        setPicker(options1Items, options2Items, null);
    }

    /** Level two lists the choices under each level-one item, level three those under each level-two item. */
    public void setPicker(List<T> options1Items, List<List<T>> options2Items,
                          List<List<List<T>>> options3Items) {
        items1 = options1Items;
        items2 = options2Items;
        items3 = options3Items;
        if (isShowing()) fillAll();
    }

    public void setSelectOptions(int option1) {
        setSelectOptions(option1, 0, 0);
    }

    public void setSelectOptions(int option1, int option2) {
        setSelectOptions(option1, option2, 0);
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        if (isShowing()) fillAll();
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show() {
        if (isShowing()) return;
        // Each show builds a new Dialog and new wheels, and fillAll then restores the kept
        // selection; the library, unless set to dialog mode, instead adds its picker view into the
        // window's decor view.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(createContent());
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        fillAll();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    private View createContent() {
        int pad = dp(12);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0xFFF5F5F5);
        TextView cancel = barText("取消", pad);
        cancel.setOnClickListener(v -> dismiss());
        TextView titleView = barText(title == null ? "" : title, pad);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        TextView confirm = barText("确定", pad);
        confirm.setOnClickListener(v -> {
            if (listener != null) listener.onOptionsSelect(option1, option2, option3, v);
            dismiss();
        });
        bar.addView(cancel);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(confirm);
        root.addView(bar);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setPadding(pad, pad, pad, pad);
        picker1 = newPicker(wheels);
        picker2 = newPicker(wheels);
        picker3 = newPicker(wheels);
        picker1.setOnValueChangedListener((p, oldValue, newValue) -> {
            option1 = newValue;
            option2 = fill(picker2, level2(), 0);
            option3 = fill(picker3, level3(), 0);
        });
        picker2.setOnValueChangedListener((p, oldValue, newValue) -> {
            option2 = newValue;
            option3 = fill(picker3, level3(), 0);
        });
        picker3.setOnValueChangedListener((p, oldValue, newValue) -> option3 = newValue);
        root.addView(wheels);
        return root;
    }

    private TextView barText(String text, int pad) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(0xFF057DFF);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    private NumberPicker newPicker(LinearLayout parent) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void fillAll() {
        if (picker1 == null) return;
        option1 = fill(picker1, items1, option1);
        option2 = fill(picker2, level2(), option2);
        option3 = fill(picker3, level3(), option3);
    }

    private List<T> level2() {
        if (items2 == null || option1 >= items2.size()) return null;
        return items2.get(option1);
    }

    private List<T> level3() {
        if (items3 == null || option1 >= items3.size()) return null;
        List<List<T>> under = items3.get(option1);
        if (under == null || option2 >= under.size()) return null;
        return under.get(option2);
    }

    /** Shows items on the picker (hidden when there are none) and returns the index it now shows. */
    private int fill(NumberPicker picker, List<T> items, int selected) {
        if (items == null || items.isEmpty()) {
            picker.setVisibility(View.GONE);
            return 0;
        }
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) texts[i] = textOf(items.get(i));
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(texts.length - 1);
        picker.setDisplayedValues(texts);
        picker.setWrapSelectorWheel(false);
        int index = selected >= 0 && selected < texts.length ? selected : 0;
        picker.setValue(index);
        picker.setVisibility(View.VISIBLE);
        return index;
    }

    private static String textOf(Object item) {
        String text = item instanceof IPickerViewData
                ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        return text == null ? "" : text;
    }

    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
