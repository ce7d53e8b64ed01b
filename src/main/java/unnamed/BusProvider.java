package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one event bus. Events are delivered on the main thread: a post from another thread
 * (Bluetooth callbacks, push messages) is handed to the main looper.
 */
public class BusProvider {
    private static final BusProvider instance = new BusProvider();
    private final Bus bus = new MainThreadBus();

    public static BusProvider getInstance() {
        return instance;
    }

    public Bus getBus() {
        return bus;
    }

    private static class MainThreadBus extends Bus {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            super(ThreadEnforcer.MAIN);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}
