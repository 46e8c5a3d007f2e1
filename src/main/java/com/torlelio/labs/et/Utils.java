package com.torlelio.labs.et;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Helpers shared between activities.
 */

public class Utils {

    /**
     * Returns true only when a listener was registered; the width change itself happens on a later
     * pre-draw pass, not during this call. Returns false when no button is found.
     */
    public static boolean fixAlertDialogButtonsPosition(AlertDialog dialog) {
        /*
         * Make the container of the dialog buttons take the full width.
         * The container is taken from the first button that exists:
         * positive, then negative, then neutral.
         */
        View negativeButton;
        View neutralButton;
        View container = null;
        View positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if (positiveButton != null) {
            container = (View) positiveButton.getParent();
        }
        if (container == null) {
            negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                container = (View) negativeButton.getParent();
            }
        }
        if (container == null) {
            neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                container = (View) neutralButton.getParent();
            }
        }

        if (container != null) {
            final View finalContainer = container;
            // The listener removes itself only once layout params exist, so it retries on later
            // passes until then. Returning true lets every frame draw.
            finalContainer.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            ViewGroup.LayoutParams layoutParams = finalContainer.getLayoutParams();
                            if (layoutParams != null) {
                                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                finalContainer.setLayoutParams(layoutParams);
                                ViewTreeObserver observer = finalContainer.getViewTreeObserver();
                                observer.removeOnPreDrawListener(this);
                            }
                            return true;
                        }
                    }
            );
            return true;
        }

        return false;
    }

    public static int getPendingIntentMutabilityFlag(boolean mutable) {
        /*
         * Below API 23 no mutability flag is used.
         * From API 23 FLAG_IMMUTABLE is added when the intent should not be mutable.
         * From API 31 FLAG_MUTABLE or FLAG_IMMUTABLE is returned, as mutable asks.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Before API 31 pending intents are mutable unless FLAG_IMMUTABLE is set, so 0 means
            // mutable here.
            return mutable ? 0 : PendingIntent.FLAG_IMMUTABLE;
        }
        return mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
    }
}
