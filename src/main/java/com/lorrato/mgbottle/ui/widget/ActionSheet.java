/*
 * The menu is built only when showMenu runs, from the title, items, cancel label and listener set
 * up to then. The sheet is a vertical white layout: an optional title, one button per item in the
 * order they were added, and a cancel button at the end. The window is transparent, set to the
 * bottom of the screen and full width. An item tap dismisses the sheet and then reports the item's
 * 0-based position. The cancel button cancels the dialog.
 */
package com.lorrato.mgbottle.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A menu of buttons at the bottom of the screen, with an optional title and a cancel button.
 */
public class ActionSheet extends Dialog {
    public interface MenuItemClickListener {
        /**
         * itemPosition is the item's index across all addItems calls, counting from 0.
         */
        void onItemClick(int itemPosition);
    }

    private String title;
    private String cancelButtonTitle = "取消";
    private final List<String> items = new ArrayList<>();
    private MenuItemClickListener itemClickListener;

    public ActionSheet(Context context) {
        super(context);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCancelButtonTitle(String title) {
        this.cancelButtonTitle = title;
    }

    public void addItems(String... titles) {
        // Appends to any items added before.
        items.addAll(Arrays.asList(titles));
    }

    public void setItemClickListener(MenuItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setCancelableOnTouchMenuOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
    }

    public void showMenu() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        // A null title adds no title view; an empty string still adds an empty one.
        if (title != null) {
            TextView titleView = new TextView(getContext());
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            // The padding is in pixels, not dp.
            titleView.setPadding(0, 24, 0, 24);
            layout.addView(titleView);
        }
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            layout.addView(button(items.get(i), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed before the listener runs; with no listener, the tap
                    // only closes it.
                    dismiss();
                    if (itemClickListener != null) { itemClickListener.onItemClick(position); }
                }
            }));
        }
        layout.addView(button(cancelButtonTitle, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so a cancel listener on the dialog runs, as it
                // does for back or an outside touch.
                cancel();
            }
        }));
        // The window feature must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);
        Window window = getWindow();
        // The transparent background lets only the white layout show; bottom gravity and full
        // width place the sheet as a bottom menu.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        show();
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }
}
