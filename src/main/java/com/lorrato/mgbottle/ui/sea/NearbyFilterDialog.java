/*
 * Shows a centered filter dialog for nearby users, with tab rows for gender and last-active time,
 * a two-thumb age slider and a one-thumb distance slider. Each show() builds a fresh AlertDialog,
 * highlights the tabs matching the current NearbyFilter and moves the sliders to its values. Every
 * control writes straight into the filter object passed to the constructor. Done hands that same
 * object to onFiltered, and Cancel calls onDismiss. Once a tab is picked, selectItem leaves a
 * single tab per row styled as selected.
 */
package com.lorrato.mgbottle.ui.sea;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.ui.widget.RangeSeekBar;
import com.lorrato.mgbottle.utils.ScreenUtil;

public class NearbyFilterDialog {

    /**
     * Holds the chosen filter values. The static arrays and bounds define the choices and ranges
     * shared by every instance.
     */
    public static class NearbyFilter {

        /**
         * Values in tab order: index 0 is all, 1 is male and 2 is female, matching the order of
         * the gender views in show().
         */
        public static int genderData[] = new int[]{0, 1, 2};
        /**
         * Last-active windows in tab order: 900 s is 15 minutes, 3600 s one hour, 86400 s one day
         * and 259200 s three days.
         */
        public static long activeAtData[] = new long[]{ // seconds
                900L,
                3600L,
                86400L,
                259200L,
        };

        public static int ageMin = 0;
        public static int ageMax = 40;

        public static int distanceMax = 100; // KM

        public int gender = 0;
        /**
         * The defaults pick the widest choices: any gender, the three-day window, the full age
         * range and the maximum distance.
         */
        public long activeAt = activeAtData[3];
        public int ageFrom = ageMin;
        public int ageTo = ageMax;
        public int distance = distanceMax;

        /**
         * Returns allStr for the full range, appends a plus when only the upper end is at the
         * maximum, and otherwise gives the plain range. For example, 0-40 gives allStr, 18-40
         * gives "18-40+" and 18-30 gives "18-30".
         */
        public String ageString(String allStr) {
            String ageStr = ageFrom + "-" + ageTo;
            if (ageFrom == ageMin && ageTo == ageMax) {
                ageStr = allStr;
            } else if (ageTo == ageMax) {
                ageStr = ageFrom + "-" + ageTo + "+";
            }
            return ageStr;
        }

        /**
         * At the 100 km maximum the label becomes allStr, so the top of the slider reads as no
         * limit. A distance of 35 gives "35km".
         */
        public String distanceString(String allStr) {
            String distanceStr = distance + "km";
            if (distance == distanceMax) {
                distanceStr = allStr;
            }
            return distanceStr;
        }

    }

    public interface FilterActionListener {
        void onFiltered(NearbyFilter newFilter);
        void onDismiss();
    }

    private Context context;
    private NearbyFilter filter;
    private FilterActionListener listener;

    private Drawable bgSelected;
    private int colorSelected;
    private int colorNormal;

    /**
     * Resolves the selected and normal colors and the selected tab background once, for selectItem
     * to reuse.
     */
    public NearbyFilterDialog(Context context, NearbyFilter filter, FilterActionListener listener) {
        this.context = context;
        this.filter = filter;
        this.listener = listener;

        colorSelected = ContextCompat.getColor(context, R.color.main);
        colorNormal = ContextCompat.getColor(context, R.color.text_normal);
        bgSelected = ContextCompat.getDrawable(context, R.drawable.tag_background_corner);
    }

    /**
     * Creates and shows a new dialog on each call, bound to the same filter object, so changes
     * from an earlier showing carry over.
     */
    public void show() {
        final AlertDialog dialog = new AlertDialog.Builder(context, R.style.EmptyDialog).create();
        // The dialog is shown before its window content is set, so the inflated layout takes the
        // place of the AlertDialog's default content.
        dialog.show();
        // Neither the back key nor an outside tap closes it. Only the Done and Cancel handlers
        // below dismiss it.
        dialog.setCancelable(false);

        View contentView = LayoutInflater.from(context).inflate(R.layout.nearby_dialog_filter, null);
        dialog.getWindow().setContentView(contentView);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is 95% of the screen width, for example 1026 px on a 1080 px screen.
        lp.width = (int) (ScreenUtil.screenWidthPixels(context) * 0.95);
        window.setAttributes(lp);

        // gender
        final TextView tv_gender_all = (TextView) contentView.findViewById(R.id.tv_gender_all);
        final TextView tv_gender_male = (TextView) contentView.findViewById(R.id.tv_gender_male);
        final TextView tv_gender_female = (TextView) contentView.findViewById(R.id.tv_gender_female);
        final TextView[] mGenderTextViews = {tv_gender_all, tv_gender_male, tv_gender_female};
        // A tapped tab's index picks its value from genderData, so the view order must match that
        // array.
        for (int i = 0; i < mGenderTextViews.length; i++) {
            final int index = i;
            mGenderTextViews[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(mGenderTextViews, index);
                    filter.gender = NearbyFilter.genderData[index];
                }
            });
        }
        // Highlights the tab whose value equals the current gender. An unknown value leaves no tab
        // selected.
        for (int i = 0; i < NearbyFilter.genderData.length; i++) {
            if (NearbyFilter.genderData[i] == filter.gender) {
                selectItem(mGenderTextViews, i);
            }
        }

        // active
        if (filter.activeAt <= 0) {
            contentView.findViewById(R.id.layout_active).setVisibility(View.GONE);
        }
        final TextView tv_active_one = (TextView) contentView.findViewById(R.id.tv_active_one);
        final TextView tv_active_two = (TextView) contentView.findViewById(R.id.tv_active_two);
        final TextView tv_active_three = (TextView) contentView.findViewById(R.id.tv_active_three);
        final TextView tv_active_four = (TextView) contentView.findViewById(R.id.tv_active_four);
        final TextView[] mActiveAtTextViews = {tv_active_one, tv_active_two, tv_active_three, tv_active_four};
        for (int i = 0; i < mActiveAtTextViews.length; i++) {
            final int index = i;
            mActiveAtTextViews[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(mActiveAtTextViews, index);
                    filter.activeAt = NearbyFilter.activeAtData[index];
                }
            });
        }
        // An activeAt value not found in activeAtData leaves all four tabs unselected.
        for (int i = 0; i < NearbyFilter.activeAtData.length; i++) {
            if (NearbyFilter.activeAtData[i] == filter.activeAt) {
                selectItem(mActiveAtTextViews, i);
            }
        }

        // age
        final TextView tv_age_range = (TextView) contentView.findViewById(R.id.tv_age_range);
        RangeSeekBar rangeSeekBarView = (RangeSeekBar) contentView.findViewById(R.id.rangeSeekBarAge);
        rangeSeekBarView.setRules(NearbyFilter.ageMin, NearbyFilter.ageMax);
        rangeSeekBarView.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar seekBar, float leftValue, float rightValue) {
                // Slider floats are truncated to whole years, so 24.8 becomes 24.
                filter.ageFrom = (int) leftValue;
                filter.ageTo = (int) rightValue;
                tv_age_range.setText("(" + filter.ageString("不限") + ")");
            }
        });
        // The label is also set directly after setValue, so it matches the filter whether or not
        // setValue fires the listener.
        rangeSeekBarView.setValue(filter.ageFrom, filter.ageTo);
        tv_age_range.setText("(" + filter.ageString("不限") + ")");

        // distance
        final TextView tv_distance_range = (TextView) contentView.findViewById(R.id.tv_distance_range);
        RangeSeekBar distanceSeekBarView = (RangeSeekBar) contentView.findViewById(R.id.rangeSeekBarDistance);
        // Only the right thumb is shown and read, and the left end is fixed at 0, so the slider
        // gives the maximum distance.
        distanceSeekBarView.setLeftVisi(false);
        distanceSeekBarView.setRules(0, NearbyFilter.distanceMax);
        distanceSeekBarView.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar seekBar, float leftValue, float rightValue) {
                filter.distance = (int) rightValue;
                tv_distance_range.setText(filter.distanceString("99+km"));
            }
        });
        distanceSeekBarView.setValue(0, filter.distance);
        tv_distance_range.setText(filter.distanceString("99+km"));

        // bottom deal
        contentView.findViewById(R.id.tv_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done closes the dialog and then passes the edited filter, which is the same
                // instance the constructor received.
                dialog.dismiss();
                if (listener != null) {
                    listener.onFiltered(filter);
                }
            }
        });

        contentView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    /**
     * Styles the tab at idx as selected and every other tab as normal. An out-of-range idx changes
     * nothing. For idx 1 of three tabs, tab 1 gets the selected background and main color, while
     * tabs 0 and 2 lose their background and take the normal color.
     */
    private void selectItem(TextView items[], int idx) {
        if (idx < 0 || idx > items.length-1 ) {
            return;
        }
        for (int i = 0; i < items.length; i++) {
            TextView itemView = items[i];

            if (i == idx) { // idx 指定选中
                // Each view gets its own copy: a drawable keeps one view's bounds and callback.
                itemView.setBackground(bgSelected.getConstantState().newDrawable());
                itemView.setTextColor(colorSelected);
            } else {
                itemView.setBackground(null);
                itemView.setTextColor(colorNormal);
            }
        }
    }
}
