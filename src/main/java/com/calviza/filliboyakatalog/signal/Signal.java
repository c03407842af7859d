package com.calviza.filliboyakatalog.signal;

/**
 * Generic interface for receiving callbacks on events of type T.
 */
public interface Signal<T> {
        
    /**
     * Callback invoked when the signal is dispatched.
     */
    public interface Handler<T> {
        /**
         * Called with the dispatched message on the dispatching thread.
         */
        void onDispatch(T message);
    }
        
    /**
     * Removes the specified listener from this signal.
     */
    void remove(Handler<T> handler);
        
    /**
     * Subscribes a one-shot listener for this signal.  After the signal is dispatched,
     * the handler is unsubscribed from the signal.
     */
    void addOnce(Handler<T> handler);
        
    /**
     * Adds a listener for this signal.
     */
    void add(Handler<T> handler);
        
    /**
     * Removes all the listeners connected to this signal.
     */
    void removeAll();
}
