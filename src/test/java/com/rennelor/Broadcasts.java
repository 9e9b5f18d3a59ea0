/*
 * Collects local broadcasts and drives the Robolectric main looper until a condition holds. A
 * receiver registers for a set of actions on the application's LocalBroadcastManager and appends
 * each intent to received in arrival order. Tests either read received directly or call await,
 * which removes the first match. runUntil is static so that it can also serve waits that have
 * nothing to do with broadcasts.
 */
package com.rennelor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Collects local broadcasts, and waits for one while the main looper runs. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter with DEFAULT still matches broadcasts that carry that category as well as those
        // with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver registers on the same instance that forgetEarlierReceivers drops, so it
        // must be created after that call to hear anything.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Drops the process-wide LocalBroadcastManager, which would otherwise keep the receivers of
     * earlier tests' services. Call it before a test creates any.
     */
    static void forgetEarlierReceivers() {
        try {
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // Clearing the static instance makes the next getInstance build a fresh manager with
            // no receivers.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void runUntil(String what, java.util.function.BooleanSupplier condition) {
        // The deadline is 10000 ms of wall-clock time, checked only after the condition fails, so
        // a condition that already holds returns at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            // Advances the paused main looper by 10 ms and runs whatever falls due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                // The real sleep gives threads outside the main looper time to work between looper
                // steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next broadcast with this action and removes it from the list. */
    Intent await(final String action) {
        // A one-element array lets the lambda hand the match back, since it cannot assign a local
        // variable.
        final Intent[] found = new Intent[1];
        runUntil(action, () -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    // The lambda returns right after the removal, so the loop never goes on over
                    // the changed list.
                    received.remove(intent);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
