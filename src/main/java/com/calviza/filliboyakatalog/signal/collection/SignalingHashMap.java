/*
 * Extends HashMap so that puts and removals also dispatch the affected values (not keys) on an add
 * or remove signal, both created per instance from the statically injected factory. Bulk
 * operations call the base methods directly, so one batch yields one signal rather than one per
 * entry.
 */
package com.calviza.filliboyakatalog.signal.collection;

import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {

    private static final long serialVersionUID = 6199928296346095212L;

    @Inject
    static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<V>> _addSignal;
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal;

    public SignalingHashMap() {
        super();
        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
    }

    @Override
    public void clear() {

        // Values are copied before clearing because the base clear would empty the live values
        // view.
        List<V> values = new ArrayList<V>(values());
        super.clear();

        if (!values.isEmpty()) {
            _removeSignal.dispatch(values);
        }
    }

    @Override
    public V put(K key, V value) {

        // The add signal fires even when the key already existed; the replaced value is only
        // returned, not signalled as removed.
        V result = super.put(key, value);

        List<V> values = new ArrayList<>();
        values.add(value);

        _addSignal.dispatch(values);

        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {

        for (Entry<? extends K, ? extends V> entry : m.entrySet()) {
            // super.put bypasses this class's put, which would dispatch once per entry.
            super.put(entry.getKey(), entry.getValue());
        }

        if (!m.isEmpty()) {
            _addSignal.dispatch(new ArrayList<>(m.values()));
        }
    }

    @Override
    public V remove(Object key) {

        V value = super.remove(key);

        // A key that is absent, or mapped to null, yields no remove signal.
        if (value != null) {
            List<V> values = new ArrayList<>();
            values.add(value);
            _removeSignal.dispatch(values);
        }

        return value;
    }

    public void removeAll(List<? extends K> list) {

        List<V> values = new ArrayList<>();
        V value;
        for (K key : list) {
            // super.remove is used so that one remove signal covers the whole batch instead of one
            // per key.
            value = super.remove(key);

            if (value != null) {
                values.add(value);
            }
        }

        // Keys with no entry contribute nothing; if none matched, nothing is sent.
        if (!values.isEmpty()) {
            _removeSignal.dispatch(values);
        }
    }

    @Override
    public Signal<List<V>> getAddSignal() {
        return _addSignal;
    }

    @Override
    public Signal<List<V>> getRemoveSignal() {
        return _removeSignal;
    }

    @Override
    public Map<K, V> clone() {
        return (Map<K, V>) super.clone();
    }
}
