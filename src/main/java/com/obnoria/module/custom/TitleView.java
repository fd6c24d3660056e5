package com.obnoria.module.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obnoria.module.R;

/**
 * The title bar of a screen: back button, title, and a text or image action at the right. Java,
 * so that callers may reach its parts as properties (titleView.btnBack) or getters.
 */
public class TitleView extends RelativeLayout {
    private final ImageView btnBack;
    private final TextView tvTitle;
    private final LinearLayout btnRightText;
    private final TextView tvRightText;
    private final ImageView btnRightImg;

    public TitleView(Context context) {
        this(context, null);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_title, this, true);
        btnBack = findViewById(R.id.btnBack);
        tvTitle = findViewById(R.id.tvTitle);
        btnRightText = findViewById(R.id.btnRightText);
        tvRightText = findViewById(R.id.tvRightText);
        btnRightImg = findViewById(R.id.btnRightImg);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleView);
        tvTitle.setText(a.getString(R.styleable.TitleView_titleText));
        tvRightText.setText(a.getString(R.styleable.TitleView_rightText));
        if (a.hasValue(R.styleable.TitleView_rightImg)) {
            btnRightImg.setImageDrawable(a.getDrawable(R.styleable.TitleView_rightImg));
            btnRightImg.setVisibility(VISIBLE);
            // The image takes the right slot; a right text set later stays off screen under it.
            btnRightText.setVisibility(GONE);
        }
        a.recycle();
    }

    public ImageView getBtnBack() {
        return btnBack;
    }

    public TextView getTvTitle() {
        return tvTitle;
    }

    public LinearLayout getBtnRightText() {
        return btnRightText;
    }

    public TextView getTvRightText() {
        return tvRightText;
    }

    public ImageView getBtnRightImg() {
        return btnRightImg;
    }
}
