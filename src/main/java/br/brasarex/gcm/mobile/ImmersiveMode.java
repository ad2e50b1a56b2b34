/*
 * Hides an activity's status and navigation bars and keeps them hidden. install calls apply once
 * and registers an insets listener on the root view that calls apply again each time the system
 * bars report as visible; apply sets swipe-to-show behavior before hiding.
 */
package br.brasarex.gcm.mobile;

import android.app.Activity;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Full screen for the internal browser: the status and navigation bars stay hidden, and a swipe
 * shows them only for a moment.
 */
final class ImmersiveMode {
    static void install(Activity activity, View root) {
        // Bars that became visible for good (not just transiently) are hidden again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            if (insets.isVisible(WindowInsetsCompat.Type.systemBars())) apply(activity, view);
            // The insets go back unconsumed, so the root's children still receive them.
            return insets;
        });
        apply(activity, root);
    }

    static void apply(Activity activity, View view) {
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(activity.getWindow(), view);
        controller.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }
}
