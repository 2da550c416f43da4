/*
 * Feeds the theme grid: position 0 is always the preview row, and positions 1 to n show the n
 * themes passed to setItems. The constructor works out the thumbnail size and corner radius from
 * the screen metrics and stores them in static fields. The static ItemHolder reads them, because
 * it has no link to an adapter instance. The holders send taps back to BaseThemeScreen (apply,
 * rate, more options) or to ThemeFactory (open a theme).
 */
package com.example.theme4;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import java.util.ArrayList;
import java.util.List;

public class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Owned by the adapter. setItems copies into it rather than keeping the caller's list.
     */
    private final List<ThemeFactory.ThemeItem> themes = new ArrayList<>();

    private final BaseThemeScreen mActivity;
    private final LayoutInflater mInflater;
    /**
     * Set by every constructor call, so the last adapter created decides the size for all
     * ItemHolders.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static int radius;

    public PreviewAdapter(BaseThemeScreen context) {
        mActivity = context;
        mInflater = context.getLayoutInflater();
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        int width = metric.widthPixels;
        radius = (int) (metric.density * 10);
        // Each of the 3 columns loses 8 dp of spacing, and the height keeps a 1.775 ratio. For
        // example, at 1080 px wide and density 3: width is 360 - 24 = 336, height is (int) 596.4 =
        // 596, and radius is 30.
        cellWidth = (int) (width / 3f - 8 * metric.density);
        cellHeight = (int) (cellWidth * 1.775f);
    }

    public void setItems(List<ThemeFactory.ThemeItem> items) {
        themes.clear();
        themes.addAll(items);
        notifyDataSetChanged();
    }

    private static final int TYPE_PREVIEW = 2;
    public static final int TYPE_ITEMS = 1;
    private static final int TYPE_EMPTY = TYPE_PREVIEW + 1;

    @Override
    public int getItemCount() {
        // The extra slot is the preview row, so the count is 1 even with no themes.
        return themes.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PreviewHolder) {
            ((PreviewHolder) holder).bind(mActivity);
        } else if ((holder instanceof ItemHolder) && (themes.size() >= position)) {
            // Positions are shifted by one because slot 0 belongs to the preview. The size check
            // stops an index past the list end.
            ThemeFactory.ThemeItem item = themes.get(position - 1);
            ((ItemHolder) holder).bind(mActivity, item);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the preview. Later positions exist only when themes were set, so they
        // report TYPE_ITEMS.
        if (position == 0) {
            return TYPE_PREVIEW;
        } else if (themes.size() > 0) {
            return TYPE_ITEMS;
        } else {
            return TYPE_EMPTY;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_PREVIEW) {
            return new PreviewHolder(mInflater.inflate(R.layout.layout_theme_preview, parent, false));
        } else if (viewType == TYPE_ITEMS) {
            return new ItemHolder(mInflater.inflate(R.layout.layout_item, parent, false));
        } else {
            return new EmptyHolder(mInflater.inflate(R.layout.layout_empty, parent, false));
        }
    }

    private static class EmptyHolder extends RecyclerView.ViewHolder {
        public EmptyHolder(View itemView) {
            super(itemView);
        }
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView imThumb;
        private TextView tvName;

        public ItemHolder(View itemView) {
            super(itemView);
            imThumb = itemView.findViewById(R.id.im_thumb);
            tvName = itemView.findViewById(R.id.tv_name);
            // Fixes the thumbnail to the precomputed cell size, centred in its LinearLayout
            // parent, so every grid cell matches whatever the image size.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cellWidth, cellHeight);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            imThumb.setLayoutParams(params);
        }

        public void bind(final BaseThemeScreen activity, final ThemeFactory.ThemeItem theme) {
            // Picasso loads the thumbnail, rounds its corners by the shared radius, and fit()
            // scales it to the fixed cell size set in the constructor.
            Picasso.with(activity)
                    .load(theme.thumb)
                    .transform(new RoundedCornersTransformation(radius, 0))
                    .fit()
                    .into(imThumb);
            tvName.setText(theme.name);
            // The listener is set again on every bind, so a recycled holder opens the theme it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThemeFactory.gotoTheme(activity, theme);
                }
            });
        }

    }

    private static class PreviewHolder extends RecyclerView.ViewHolder {
        final ImageButton btnMore;
        final ImageButton btnRate;

        public PreviewHolder(View itemView) {
            super(itemView);
            btnMore = itemView.findViewById(R.id.btn_more);
            // Tints the more button with button_color and the rate button with white. SRC_ATOP
            // keeps each icon's shape and replaces its colour.
            btnMore.setColorFilter(itemView.getContext().getResources().getColor(R.color.button_color), PorterDuff.Mode.SRC_ATOP);
            btnRate = itemView.findViewById(R.id.btn_rate);
            btnRate.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        public void bind(final BaseThemeScreen activity) {
            // Every bind gives the preview layout a new screenshot list. PreviewLayout.setData
            // then rebuilds its pager and restarts its auto-scroll.
            final List<String> screens = ThemeFactory.getScreenShots(activity);
            PreviewLayout layout = itemView.findViewById(R.id.fl_priview);
            layout.setData(screens);
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showMoreOption(v);
                }
            });
            btnRate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showRateAlert();
                }
            });
            itemView.findViewById(R.id.btn_apply).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onApply();
                }
            });

        }

    }
}
