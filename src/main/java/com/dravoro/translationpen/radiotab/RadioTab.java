/*
 * A horizontal RadioGroup whose tabs are added at runtime as text-only radio buttons of equal
 * width and fixed height. Each button carries its Tab, a title plus an optional tag, as its view
 * tag. The first tab added is checked automatically, and the group keeps one button checked, so
 * callers can read the checked button's tag to learn the active Tab.
 */
package com.dravoro.translationpen.radiotab;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dravoro.translationpen.R;

public class RadioTab extends RadioGroup {

    /**
     * Tab height in dp, turned into pixels for every button that add creates.
     */
    private int layoutHeight = 50;

    public RadioTab(Context context) {
        super(context);
        init();
    }

    public RadioTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void addTab(String title) {
        add(new Tab(title));
    }

    public void addTab(String title, Object tag) {
        add(new Tab(title, tag));
    }

    private void add(Tab tab) {
        RadioButton rb = new RadioButton(getContext());
        rb.setText(tab.getTitle());

        rb.setTextColor(getResources().getColorStateList(R.drawable.radio_tab_font_selector));
        rb.setBackground(getResources().getDrawable(R.drawable.radio_tab_line_selector));
        // A width of 0 with weight 1 splits the group's width evenly, so three tabs in a 300 px
        // group get 100 px each.
        RadioGroup.LayoutParams rl = new LayoutParams(0, dp2px(layoutHeight));
        rl.weight = 1;
        rb.setLayoutParams(rl);
        rb.setGravity(Gravity.CENTER);

        // Keeping the Tab on the button lets callers recover its title and tag from whichever
        // button is checked.
        rb.setTag(tab);
        rb.setButtonDrawable(null);// 不显示按钮图标
        addView(rb);

        // Only the first button added is checked, which gives the group an initial selection;
        // later tabs leave the current choice alone.
        if (getChildCount() == 1) {
            rb.setChecked(true);
        }

    }

    private int dp2px(int dpVal) {
        // At a density of 2.0, 50 dp becomes 100 px; the int cast drops any fractional pixel.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal,
                getResources().getDisplayMetrics());
    }

    /**
     * The title is the button text and the tag is any payload, left null by the one-argument
     * constructor.
     */
    public static class Tab {
        private String title;
        private Object tag;

        public Tab(String title) {
            super();
            this.title = title;
        }

        public Tab(String title, Object tag) {
            super();
            this.title = title;
            this.tag = tag;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object tag) {
            this.tag = tag;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
