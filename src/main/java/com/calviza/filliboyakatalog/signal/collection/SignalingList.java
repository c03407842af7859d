package com.calviza.filliboyakatalog.signal.collection;

import com.calviza.filliboyakatalog.signal.Signal;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This is an extended List which communicates changes to its content. Only the interesting add,
 * remove and reorder changes are supported.
 *
 * This interface contains every method of the {@link List} interface except some which
 * change the content of the collection.
 */
public interface SignalingList<E> extends Iterable<E> {
    /**
     * Mutating List methods are left out, so callers holding this type cannot change the list
     * except through sort.
     */
    Iterator<E> iterator();

    int size();

    boolean isEmpty();

    boolean contains(Object o);

    Object[] toArray();

    <T> T[] toArray(T[] array);

    boolean containsAll(Collection<?> collection);

    @Override
    boolean equals(Object o);

    int hashCode();

    E get(int index);

    int indexOf(Object o);

    int lastIndexOf(Object o);

    ListIterator<E> listIterator();

    ListIterator<E> listIterator(int index);

    List<E> subList(int start, int end);

    /**
     * This is the only change callers can make through this type; it dispatches the reorder signal
     * when the order changes.
     */
    void sort(Comparator<? super E> comparator);

    Signal<List<E>> getAddSignal();

    Signal<List<E>> getRemoveSignal();

    Signal<List<E>> getReorderSignal();
}
