/*
 * Extends ArrayList so that each successful add, remove or reorder also dispatches a list of the
 * affected elements on one of three signals, all created per instance from the statically injected
 * factory. Single-element changes wrap the element in a fresh one-item list, and bulk changes copy
 * the argument collection. clear and sort take a clone first, so the prior content can still be
 * sent or compared after the base class changes. Listeners are notified only after the change has
 * been applied.
 */
package com.calviza.filliboyakatalog.signal.collection;

import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.inject.Inject;

import net.jcip.annotations.NotThreadSafe;

/**
 * This is an ArrayList which is extended to communicate changes to its content. Only add, remove
 * and reorder changes are supported.
 *
 * This list uses {@link Signal}s to communicate changes.
 *
 * @param <E> the type to be stored in the list
 */
@NotThreadSafe
public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

    private static final long serialVersionUID = 4281171889657403472L;

    @Inject
    static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<E>> _addSignal;
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;

    public SignalingArrayList() {
        super();
        _addSignal = _signalFactory.createSignal();
        _removeSignal = _signalFactory.createSignal();
        _reorderSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean add(E e) {

        boolean modified = super.add(e);

        if (modified) {
            List<E> list = new ArrayList<>();
            list.add(e);
            _addSignal.dispatch(list);
        }

        return modified;
    }

    @Override
    public void add(int index, E e) {
        // Unlike add(E), this always dispatches, because the base insert either succeeds or throws
        // (for example on an out-of-range index) before any signal is sent.
        super.add(index, e);
        List<E> list = new ArrayList<>();
        list.add(e);
        _addSignal.dispatch(list);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {

        boolean modified = super.addAll(c);

        if (modified) {
            // A copy of c is sent, so later changes to the caller's collection do not alter what
            // listeners received.
            _addSignal.dispatch(new ArrayList<>(c));
        }

        return modified;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {

        boolean modified = super.addAll(index, c);

        if (modified) {
            _addSignal.dispatch(new ArrayList<>(c));
        }

        return modified;
    }

    @Override
    public void clear() {

        if (!isEmpty()) {
            // Cloned before clearing because the removed elements are needed for the signal;
            // clearing an empty list sends nothing.
            List<E> clone = (List<E>) this.clone();
            super.clear();
            _removeSignal.dispatch(clone);
        }
    }

    @Override
    public E remove(int index) {

        List<E> list = new ArrayList<>();
        E result = super.remove(index);
        if (result != null) {
            list.add(result);
            _removeSignal.dispatch(list);
        }

        return result;
    }

    @Override
    public boolean remove(Object o) {

        boolean modified = super.remove(o);

        if (modified) {
            List<E> list = new ArrayList<>();
            list.add((E) o);
            _removeSignal.dispatch(list);
        }

        return modified;
    }

    @Override
    public boolean removeAll(Collection<?> c) {

        boolean modified = super.removeAll(c);

        if (modified) {
            _removeSignal.dispatch(new ArrayList<>((Collection<? extends E>) c));
        }

        return modified;
    }

    @Override
    public Signal<List<E>> getAddSignal() {
        return _addSignal;
    }

    @Override
    public Signal<List<E>> getRemoveSignal() {
        return _removeSignal;
    }

    @Override
    public Signal<List<E>> getReorderSignal() {
        return _reorderSignal;
    }

    @Override
    public void sort(Comparator<? super E> comparator) {

        List<E> original = (List<E>) this.clone();
        super.sort(comparator);

        // Sorting a list that is already in order leaves it equal to its clone, so no reorder
        // signal is sent.
        if (!this.equals(original)) {
            // Listeners receive this list itself, not a snapshot of it.
            _reorderSignal.dispatch(this);
        }
    }
}
