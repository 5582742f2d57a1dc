/*
 * A static registry. Screens add themselves while visible and remove themselves afterwards, and
 * clearAccount calls each registered listener on the caller's thread.
 */
package ru.pelraro.fragments.mailbox;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the screens that list accounts that one is gone (signed out or deleted), so they stop
 * showing it.
 */
public final class MailboxNotifier {

    public interface AccountListener {
        void onAccountCleared(String login);
    }

    /**
     * Guarded by the class lock. Adding one listener twice makes it called twice.
     */
    private static final List<AccountListener> sListeners = new ArrayList<AccountListener>();

    private MailboxNotifier() {
    }

    public static synchronized void addListener(AccountListener listener) {
        sListeners.add(listener);
    }

    public static synchronized void removeListener(AccountListener listener) {
        sListeners.remove(listener);
    }

    public static void clearAccount(String login) {
        List<AccountListener> listeners;
        synchronized (MailboxNotifier.class) {
            // The snapshot is taken under the lock and the calls are made outside it. A listener
            // may therefore add or remove listeners while being told, without a
            // ConcurrentModificationException.
            listeners = new ArrayList<AccountListener>(sListeners);
        }
        for (AccountListener listener : listeners) {
            listener.onAccountCleared(login);
        }
    }
}
