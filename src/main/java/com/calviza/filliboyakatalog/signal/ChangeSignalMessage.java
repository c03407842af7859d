package com.calviza.filliboyakatalog.signal;

/**
 * A message wrapper that carries both the previous value of the data
 * and the new value of the signal - along with the sender of the message.
 */
public class ChangeSignalMessage<T> extends SignalMessage<T> {
        
    /**
     * returns the new value of the field.
     */
    public T getNewValue() {
        // The new value is stored as the base message's data.
        return getData();
    }
    
    /**
     * returns the old value of the field.
     */
    public T getOldValue() {
        return _oldValue;
    }
    
    /**
     * The argument order is old value, then new value, unlike the base constructor, which takes
     * data first.
     */
    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);
        _oldValue = oldValue;
    }
                
    private T _oldValue;
}
