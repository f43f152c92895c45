/*
 * Toggles a stored flag that controls whether the settings button shows, using a hidden touch
 * sequence across three regions. The three touch listeners share touchCounter: the left region
 * arms it, the right region advances it, and the middle region resets it. refresh applies the
 * stored flag to the button and clears the counter. The constructor does not set the button's
 * visibility, so refresh must be called to show the stored state.
 */
package com.brilanex.app_sdk.views;

import android.view.MotionEvent;
import android.view.View;

import com.brilanex.app_sdk.R;
import com.brilanex.app_sdk.data.SettingsHelper;
import com.brilanex.app_sdk.loggers.Log;

public class SettingsViewer
{
    private View settingsButton;
    private SettingsHelper settingsHelper = SettingsHelper.getInstance();

    public SettingsViewer(View root)
    {
        settingsButton = root.findViewById(R.id.settings_btn);
        View leftView = root.findViewById(R.id.left);
        View rightView = root.findViewById(R.id.right);
        View middleView = root.findViewById(R.id.middle);

        // One touch on the left followed by three on the right toggles the settings button
        leftView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    touchCounter = 1;
                    Log.debug("ViewSettingsViewer", "Left touch. Counter = " + touchCounter);
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

        rightView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // Right touches count only while armed, so right taps without a preceding left
                    // tap do nothing.
                    if (touchCounter > 0)
                    {
                        touchCounter++;
                        Log.debug("ViewSettingsViewer", "Right touch. Counter = " + touchCounter);
                    }

                    // Left sets 1, and three right touches bring it to 2, 3 and 4, which toggles.
                    // refresh then resets the counter to 0, so further right taps need a new left
                    // touch first.
                    if (touchCounter == 4)
                    {
                        settingsHelper.setShowSettingsButton(!settingsHelper.isShowSettingsButton());
                        refresh();
                    }
                }
                return false;
            }
        });

        middleView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    touchCounter = 0;
                }
                return false;
            }
        });
    }

    /**
     * 0 means disarmed. A left touch at any point restarts the count at 1.
     */
    int touchCounter = 0;

    public void refresh()
    {
        touchCounter = 0;
        // INVISIBLE keeps the button's layout space while it is hidden.
        settingsButton.setVisibility(settingsHelper.isShowSettingsButton() ? View.VISIBLE : View.INVISIBLE);
    }
}
