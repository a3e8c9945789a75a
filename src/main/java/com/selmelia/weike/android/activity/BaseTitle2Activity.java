/*
 * Wraps every subclass layout under a shared title bar. The base_title2 root is inflated and the
 * subclass layout is appended inside it. The title text, back button and optional right button are
 * then filled from the TitleBarWraper that initTitle returns. The back button runs the given left
 * listener, or falls back to onBackPress when there is none.
 */
package com.selmelia.weike.android.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmelia.andframe.bigapple.ioc.ViewUtils;
import com.selmelia.weike.android.R;
import com.selmelia.weike.android.util.ToastUtils;

/**
 * 带标题栏的基础Activity：标题栏由子类的 initTitle 给出，放在布局上方
 */
public abstract class BaseTitle2Activity extends BaseActivity {

    /** 标题栏右边的按钮 */
    protected Button rightBtn;

    /**
     * Called once from setContentView after views are injected, so it may use injected fields; it
     * must not return null.
     */
    protected abstract TitleBarWraper initTitle();

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = (LinearLayout) getLayoutInflater().inflate(R.layout.base_title2, null);
        getLayoutInflater().inflate(layoutResID, root, true);
        // This is the View overload, which BaseActivity does not override, so injection is done
        // explicitly on the next line.
        setContentView(root);
        ViewUtils.inject(this);

        final TitleBarWraper titleBar = initTitle();
        ((TextView) findViewById(R.id.title)).setText(titleBar.title);
        findViewById(R.id.returnBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleBar.leftListener != null) {
                    titleBar.leftListener.onClick(v);
                } else {
                    onBackPress();
                }
            }
        });
        rightBtn = (Button) findViewById(R.id.rightBtn2);
        // Without right text the button is left as the layout declares it and gets no listener.
        if (titleBar.rightText != null) {
            rightBtn.setText(titleBar.rightText);
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setOnClickListener(titleBar.rightListener);
        }
    }

    /** 隐藏或显示键盘 */
    public void setSoftInputStatus(View view, boolean show) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view is focused first, because the input method attaches to the focused view.
        if (show) {
            view.requestFocus();
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showToastShort(String text) {
        ToastUtils.displayTextShort(this, text);
    }

    /** 标题栏：标题、左边返回、右边文字按钮 */
    public static class TitleBarWraper {
        private final String title;
        private final View.OnClickListener leftListener;
        private final String rightText;
        private final View.OnClickListener rightListener;

        public TitleBarWraper(String title, View.OnClickListener leftListener, String rightText, View.OnClickListener rightListener) {
            this.title = title;
            this.leftListener = leftListener;
            this.rightText = rightText;
            this.rightListener = rightListener;
        }
    }
}
