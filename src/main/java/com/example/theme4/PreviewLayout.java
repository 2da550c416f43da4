/*
 * Drives the large preview: a ViewPager of screenshots from assets, drawn as a tilted stack, that
 * scrolls by itself back and forth. onFinishInflate sizes the pager, its base and the buttons from
 * the display size. setData then installs the adapter and page transformer and schedules a
 * Runnable on a main-thread Handler. The attach and detach callbacks cancel the Runnable and post
 * it again, so scrolling runs only while the view is in a window.
 */
package com.example.theme4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

public class PreviewLayout extends FrameLayout {
    /**
     * Static and shared by every PreviewLayout. Callbacks are therefore removed by Runnable
     * reference, never by clearing the whole handler.
     */
    static final Handler mHandler = new Handler(Looper.getMainLooper());
    private ViewPager mPager;
    private Runnable mRunnable;
    /**
     * Vertical lift in pixels for the centred page. onFinishInflate replaces the 50 with 20 dp.
     */
    private int diff = 50;
    /**
     * Step of the auto-scroll: 1 forward, -1 back. setData sets it to 1.
     */
    private int direction = 0;
    private PreviewPager mAdapter;

    public PreviewLayout(Context context) {
        super(context);
    }

    public PreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PreviewLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPager = findViewById(R.id.pr_priview);
        DisplayMetrics metric = getResources().getDisplayMetrics();
        // The pager is 60% of the screen height, and its width keeps a 0.5924051 ratio. For
        // example, at 1080x1920 and density 3: diff is 60, height is 1152, width is (int) 682.4 =
        // 682, left margin is 64, and the base is 1212 tall, leaving room for the lifted page.
        diff = (int) (20 * metric.density);
        int height = (int) (metric.heightPixels * 0.6f);
        int width = metric.widthPixels;
        View base = findViewById(R.id.pc_priview);
        FrameLayout.LayoutParams params = (LayoutParams) base.getLayoutParams();
        params.height = diff + height;
        base.setLayoutParams(params);
        params = (LayoutParams) mPager.getLayoutParams();
        params.height = height;
        params.width = (int) (height * 0.5924051f);
        params.leftMargin = (int) (0.06f * width);
        mPager.setLayoutParams(params);
        View btnApply = findViewById(R.id.btn_apply);
        params = (LayoutParams) btnApply.getLayoutParams();
        // The apply button is 12% wider than the pager. In the example above that is (int) 763.8 =
        // 763.
        params.width = (int) (mPager.getLayoutParams().width * 1.12f);
        params.leftMargin = (int) (0.02f * width);
        btnApply.setLayoutParams(params);

        View btnRate = findViewById(R.id.btn_rate);
        params = (LayoutParams) btnRate.getLayoutParams();
        params.rightMargin = (int) (0.02f * width);
        btnRate.setLayoutParams(params);

    }

    public void setData(final List<String> screens) {
        mAdapter = new PreviewPager(getContext(), screens);
        mPager.setAdapter(mAdapter);
        // All pages are kept alive, so every screenshot exists and can be placed in the stack.
        // Passing true draws pages from last to first, so pages to the right sit behind the ones
        // before them.
        mPager.setOffscreenPageLimit(screens.size());
        mPager.setPageTransformer(true, new ViewPager.PageTransformer() {
            final float minTranX = 0.7f;
            final float minTranY = 0.125f;
            final float minAlpha = 0.4f;

            @Override
            public void transformPage(View v, float position) {
                final int h = v.getHeight();
                final int w = v.getWidth();
                final View layer = v.findViewById(R.id.layer);
                // Pages far to the left are parked at a fixed offset, dimmed to 0.4.
                if (position < -1) {
                    layer.setAlpha(minAlpha);
                    v.setTranslationY(h * minTranY * -position);
                    v.setTranslationX(-minTranX * w);
                } else if (position <= 0) {
                    layer.setAlpha((1 - Math.abs(position)) * (1 - minAlpha) + minAlpha);
                    v.setTranslationX(minTranX * w * position);
                    v.setTranslationY(minTranY * h * (-position) - (1 - Math.abs(position)) * diff);
                } else if (position <= 1) {
                    layer.setAlpha((1 - Math.abs(position)) * (1 - minAlpha) + minAlpha);
                    // Shifting left by 0.7w a page that the pager places one width to the right
                    // leaves it peeking out behind the centred page, 0.3w further over.
                    v.setTranslationX(-minTranX * w * position);
                    v.setTranslationY(minTranY * h * (position) - (1 - position) * diff);
                } else if (position < 2) {
                    v.setTranslationY(minTranY * position * h);
                    v.setTranslationX(minTranX * (-position) * w);
                    layer.setAlpha(minAlpha);
                } else if (position < 3) {
                    v.setTranslationY(minTranY * h * 2f);
                    v.setTranslationX(-minTranX * w * 2f);
                    layer.setAlpha(0.3f);
                } else {
                    layer.setAlpha(0.3f);
                }
            }
        });
        // Removes any scroll callback left from an earlier setData call, so rebinding does not run
        // two loops at once.
        if (null != mRunnable) {
            mHandler.removeCallbacks(mRunnable);
        }
        direction = 1;
        mRunnable = new Runnable() {

            @Override
            public void run() {
                if (direction != 0) {
                    int count = mPager.getAdapter().getCount();
                    if (count == 0) {
                        return;
                    }
                    int currentPos = mPager.getCurrentItem();
                    // Bounces between the ends. With 3 pages the order is 0, 1, 2, 1, 0, 1 and so
                    // on. The modulo never changes the result here, because nextPos already stays
                    // within 0 to count - 1.
                    if (currentPos >= count - 1) {
                        direction = -1;
                    } else if (currentPos == 0) {
                        direction = 1;
                    }
                    int nextPos = (currentPos + direction) % count;
                    mPager.setCurrentItem(nextPos, true);
                    // Reschedules itself. It stops on an empty adapter or a zero direction, and while
                    // the view is detached.
                    mHandler.postDelayed(this, 2500);
                }
            }
        };
        mHandler.postDelayed(mRunnable, 2500);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing first keeps at most one pending callback, then scrolling restarts 2.5 s after
        // reattaching.
        if (null != mRunnable) {
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 2500);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (null != mRunnable) {
            mHandler.removeCallbacks(mRunnable);
        }
        super.onDetachedFromWindow();
    }

    private static class PreviewPager extends PagerAdapter {
        private final LayoutInflater inflater;
        private final List<String> screens;
        private final Context context;

        PreviewPager(Context context, List<String> screens) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.screens = screens;
        }

        @Override
        public int getCount() {
            return screens.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page's view is its own key object. That is why isViewFromObject compares by
            // identity and destroyItem can remove the object directly.
            View view = inflater.inflate(R.layout.layout_screen, container, false);
            container.addView(view);
            view.setTag(position);
            Picasso.with(context)
                    .load("file:///android_asset/screen/" + screens.get(position))
                    .into((ImageView) view.findViewById(R.id.im_screen));
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }
    }

}
