/*
 * Replaces the preference's usual row with a plain Button titled from the preference. Taps are
 * forwarded to buttonClickListener, which is read on each click, so it can be set or replaced
 * after the view exists.
 */
package com.brilanex.app_sdk.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * A preference shown as a button with the preference's title; a tap calls buttonClickListener.
 */
public class ButtonPreference extends Preference {
    public View.OnClickListener buttonClickListener;

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        Button button = new Button(getContext());
        button.setText(getTitle());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonClickListener != null) {
                    buttonClickListener.onClick(v);
                }
            }
        });
        return button;
    }

    /**
     * Left empty, so the base class does not bind its own title and summary views onto the Button
     * that onCreateView returns.
     */
    @Override
    protected void onBindView(View view) {
    }
}
