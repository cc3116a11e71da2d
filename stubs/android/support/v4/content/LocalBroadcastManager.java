// Stand-in for the Android support library's LocalBroadcastManager: broadcasts within the app
// process, sent from any thread and delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocalBroadcastManager {
    private static LocalBroadcastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        this.context = context;
    }

    // One manager per application object (a new application starts afresh).
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The support library keeps one instance for the process; this stub makes a new one when
        // the application context changes.
        if (instance == null || instance.context != app) instance = new LocalBroadcastManager(app);
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            registrations.removeIf(r -> r.receiver == receiver);
        }
    }

    public boolean sendBroadcast(final Intent intent) {
        final List<Registration> targets = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                // Only the action is matched in this stub, while the support library matches the
                // whole filter, including data, type and categories.
                if (r.filter.matchAction(intent.getAction())) targets.add(r);
            }
        }
        if (targets.isEmpty()) return false;
        handler.post(() -> {
            for (Registration r : targets) {
                // A receiver unregistered since the send is not called.
                boolean registered;
                synchronized (registrations) {
                    registered = registrations.contains(r);
                }
                if (registered) r.receiver.onReceive(context, intent);
            }
        });
        return true;
    }
}
