/*
 * Sizes a phone-mockup preview: the frame image takes 60% of the screen height, and the screen
 * image and its background are fitted inside the frame at fixed ratios. For example, at 1920 px
 * tall the frame is 1152 px. The screen is then 1079 px tall and 658 px wide, with 13 px side
 * margins and a 72 px top margin.
 */
package com.example.theme4;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class PriviewScreen extends FrameLayout {

    public PriviewScreen(Context context) {
        super(context);
    }

    public PriviewScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PriviewScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PriviewScreen(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        DisplayMetrics metric = getResources().getDisplayMetrics();
        final ImageView mobile = findViewById(R.id.im_mobile);
        final int height = (int) (metric.heightPixels * 0.6f);
        FrameLayout.LayoutParams params = (LayoutParams) mobile.getLayoutParams();
        params.height = height;
        mobile.setLayoutParams(params);

        final ImageView screenView = findViewById(R.id.im_screen);
        params = (LayoutParams) screenView.getLayoutParams();
        params.height = (int) (height * 0.9373f);
        params.width = (int) (params.height * 0.6101695f);
        params.leftMargin = params.rightMargin = (int) (params.width * 0.02f);
        params.topMargin = (int) (height * 0.06266);
        screenView.setLayoutParams(params);

        final View background = findViewById(R.id.background);
        // Background shares the same LayoutParams object as the screen image, so both get
        // identical bounds, and a later change to one affects the other.
        background.setLayoutParams(params);
    }
}
