/*
 * A preference for a number of days, shown as a seek bar with a label. The stored int is the
 * progress plus one, so progress 0 stores 1, and 2 is used when nothing is stored. Each time the
 * view is bound, the stored value sets the bar, then a listener saves every change and refreshes
 * the label from a string array.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference {

    private SeekBar timeSeekbar;
    private TextView notificationTextView;

    public SeekBarPreference(Context context) {
        super(context);
    }


    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void updateNotificationText(int progress) {
        // progress is the stored 1-based value, so the array is read at progress - 1. Example: a
        // stored 2 reads element 1.
        String daysText = getContext().getResources().getString(R.string.preferences_notificationsText) + ": " + getContext().getResources().getStringArray(R.array.notifications_daysArray)[progress - 1] + ".";
        notificationTextView.setText(daysText);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        notificationTextView = view.findViewById(R.id.preferences_notificationText);

        timeSeekbar = view.findViewById(R.id.preferences_seekbar);
        int value = getPersistedInt(2);
        // The listener is attached only after this setProgress, so setting the starting position
        // does not write back or refresh the label through it.
        timeSeekbar.setProgress(value - 1);
        timeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Every change is saved at once, including each step while the user drags.
                persistInt(progress + 1);
                updateNotificationText(progress + 1);
            }
        });

        // Shows the label for the stored value before the user changes anything.
        updateNotificationText(value);
    }
}
