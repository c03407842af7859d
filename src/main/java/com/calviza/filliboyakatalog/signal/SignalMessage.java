package com.calviza.filliboyakatalog.signal;

/**
 * A message holding an object that has delivered a signal,
 * and attached data associated with the signal.
 */
public class SignalMessage<T> {
        
    /**
     * The data associated with the sent signal
     */
    public T getData() {
        return _data;
    }
        
    /**
     * The object that sent the signal
     */
    public Object getSender() {
        return _sender;
    }
        
    public SignalMessage(T data, Object sender) {
        _data = data;
        _sender = sender;
    }
        
    private T _data;
    private Object _sender;
}
