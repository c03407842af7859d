/*
 * Builds SignalImpl instances, which keep lists of handlers and call them on dispatch. The factory
 * holds no state: each createSignal call returns a new signal with empty lists. Only code holding
 * the SignalImpl type can dispatch.
 */
package com.calviza.filliboyakatalog.signal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the {@link Signal}s that the model, services and views announce their changes through.
 */
@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() {
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    /**
     * A signal that its owner can dispatch. Handlers run on the dispatching thread, in the order
     * they were added; a handler may add or remove handlers while the signal is dispatched.
     */
    public static class SignalImpl<T> implements Signal<T> {

        /**
         * Copy-on-write lists let dispatch iterate over a snapshot while handlers change the
         * lists, with no ConcurrentModificationException.
         */
        private final List<Handler<T>> _handlers = new CopyOnWriteArrayList<Handler<T>>();
        private final List<Handler<T>> _onceHandlers = new CopyOnWriteArrayList<Handler<T>>();

        protected SignalImpl() {
        }

        @Override
        public void add(Handler<T> handler) {
            if (!_handlers.contains(handler)) {
                _handlers.add(handler);
            }
        }

        @Override
        public void addOnce(Handler<T> handler) {
            // Putting the handler in both lists makes it one-shot, even if add had registered it
            // before. Duplicates are ignored in both lists.
            add(handler);
            if (!_onceHandlers.contains(handler)) {
                _onceHandlers.add(handler);
            }
        }

        @Override
        public void remove(Handler<T> handler) {
            _handlers.remove(handler);
            _onceHandlers.remove(handler);
        }

        @Override
        public void removeAll() {
            _handlers.clear();
            _onceHandlers.clear();
        }

        /**
         * Calls every handler with the message. One-shot handlers are removed before they run, and
         * a handler removed by an earlier one during this dispatch is not called.
         */
        public void dispatch(T message) {
            // The loop walks the snapshot taken when it began. A handler added during this
            // dispatch therefore waits for the next one, and the contains check skips any handler
            // removed in the meantime.
            for (Handler<T> handler : _handlers) {
                if (!_handlers.contains(handler)) {
                    continue;
                }
                // The handler is removed before it is called, so a one-shot handler that re-adds
                // itself while running stays registered for the next dispatch.
                if (_onceHandlers.remove(handler)) {
                    _handlers.remove(handler);
                }
                handler.onDispatch(message);
            }
        }
    }
}
