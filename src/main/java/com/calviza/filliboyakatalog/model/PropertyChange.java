/*
 * An immutable record of one change, whose changed object is typed as T only when it is read back.
 */
package com.calviza.filliboyakatalog.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One change of a named property of a model object: the object, the property, the old value and
 * the new one. Lists of these are what the models' changed signals carry.
 */
public class PropertyChange<T> {

    private final Object _changedObject;
    private final String _propertyName;
    private final Object _oldValue;
    private final Object _newValue;

    public PropertyChange(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        _changedObject = changedObject;
        _propertyName = propertyName;
        _oldValue = oldValue;
        _newValue = newValue;
    }

    /**
     * A list that holds just this one change, ready to dispatch.
     */
    public static <T> List<PropertyChange<T>> createList(Object changedObject, String propertyName, Object oldValue, Object newValue) {
        // Returns a new mutable ArrayList, so callers may append further changes before they
        // dispatch it.
        List<PropertyChange<T>> list = new ArrayList<PropertyChange<T>>();
        list.add(new PropertyChange<T>(changedObject, propertyName, oldValue, newValue));
        return list;
    }

    /**
     * The object is stored as Object and the cast is unchecked, so a wrong T fails only where the
     * result is used as T.
     */
    @SuppressWarnings("unchecked")
    public T getChangedObject() {
        return (T) _changedObject;
    }

    public String getPropertyName() {
        return _propertyName;
    }

    public Object getOldValue() {
        return _oldValue;
    }

    public Object getNewValue() {
        return _newValue;
    }

    /**
     * Example: a name changing from a to b prints "name: a -> b"; null values print as null.
     */
    @Override
    public String toString() {
        return _propertyName + ": " + _oldValue + " -> " + _newValue;
    }
}
