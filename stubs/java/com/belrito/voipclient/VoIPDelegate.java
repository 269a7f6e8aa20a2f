/*
 * Part of the stand-in for the VoIP SDK (com.belrito.voipclient, a native SIP stack and media engine that can't be
 * had here): the delegate that IVoIPDelegate.Factory makes.
 */
package com.belrito.voipclient;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Posts each event to its Looper, where it reaches the registered handlers of the event's type in order.
 */
final class VoIPDelegate implements IVoIPDelegate
{
    private final Handler handler;
    private final List<Object> handlers = new CopyOnWriteArrayList<>();

    VoIPDelegate(final Looper looper)
    {
        handler = new Handler(looper);
    }

    @Override
    public void registerHandler(final Object eventHandler)
    {
        handlers.add(eventHandler);
    }

    <T> void post(final Class<T> type, final Consumer<T> event)
    {
        handler.post(() -> {
            for (final Object eventHandler : handlers)
            {
                if (type.isInstance(eventHandler))
                {
                    event.accept(type.cast(eventHandler));
                }
            }
        });
    }

    void post(final Runnable event)
    {
        handler.post(event);
    }

    /** @return false once the Looper's thread has ended, when no event can be delivered any more */
    boolean alive()
    {
        return handler.getLooper().getThread().isAlive();
    }
}
