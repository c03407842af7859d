package com.calviza.filliboyakatalog.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over a list using various traversal types.  
 * @param <T> Indicates the generic type of item in the list
 */
public class DpsIterator<T> implements Iterator<T> {

    /**
     * Indicates how this iterator shall traverse in the list.  
     */
    public enum TraversalType {

        /**
         * Outward traversal with a high index bias.  This iterator starts
         * returning items with high indices before returning items with low indices.  
         */
        OUTWARD_HIGH_INDEX_FIRST,

        /**
         * Outward traversal with a low index bias.  This iterator starts
         * returning items with low indices before returning items with high indices.  
         */
        OUTWARD_LOW_INDEX_FIRST,
    }

    /** This index of the next item to deliver. */
    private int _currentIndex = 0;

    /** The counter thats says how far to go backwards.*/
    private int _backwardCounter = 0;

    /** The counter thats says how far to go forward.*/
    private int _forwardCounter = 0;

    /** To remember how many iterations had occurred aldready. */ 
    private int _numIterations = 0;

    /** The first index to deliver, always non-negative. */
    private final int _firstInitialIndex;

    /** The last index to deliver, always greater than or equal to the first index. */
    private final int _lastInitialIndex;

    /** The list of items.  */
    private final List<T> _list;

    /** Indicates this iterator's traversal type. */
    private final TraversalType _traversalType;

    /** Indicates whether this iterator shall wrap around to continue iterating over the list. */
    private final boolean _wrapsAround;

    /**
     * @param list The list of items to iterate over
     * @param firstIndex The index of the first item to iterate over, must be a valid index
     * into the list parameter
     * @param lastIndex The index of the last item to iterate over, must be a valid index
     * into the list parameter and no less than firstIndex
     * @param traversalType Indicates how to traverse over the list
     * @param wrapAround Indacates whether to continue iterating over the list after
     * the last index is delivered.  If so, this iterator will iterate over all items when the following
     * items are equal: <br/>
     * <ul>
     *  <li>requested first index</li>
     *  <li>requested last index</li>
     *  <li>list size</li>
     * </ul>
     */
    private DpsIterator(List<T> list, int firstIndex, int lastIndex, TraversalType traversalType,
            boolean wrapAround) {
        if (list == null) {
            throw new IllegalArgumentException("List must not be null");
        }

        // An empty list skips every index check, so any indices are accepted and hasNext() is
        // false at once.
        if (!list.isEmpty()) {
            if (firstIndex < 0 || firstIndex >= list.size()) {
                throw new IllegalArgumentException("First index " + firstIndex
                                                + " is not contained within the list size " + list.size());
            }

            if (lastIndex < 0 || lastIndex >= list.size()) {
                throw new IllegalArgumentException("Last index " + lastIndex
                                                + " is not contained within the list size " + list.size());
            }

            if (lastIndex < firstIndex) {
                throw new IllegalArgumentException("Last index " + lastIndex
                                                + " must be greater than or equal to first index "
                                                + firstIndex);
            }
        }

        _firstInitialIndex = firstIndex;
        _lastInitialIndex = lastIndex;
        _list = list;
        // The backward counter starts at the first index and the forward counter at the last, so
        // outward steps grow from both ends of the initial range.
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapAround;
    }

    /**
     * Creates an iterator that iterates over a single index.
     * @param list The list of items to iterate over
     * @param singleIndexToIterate The single index to iterate, must be a valid index
     * into the list parameter
     * @param traversalType Indicates how to traverse over the list
     * @param wrapAround Indacates whether to continue iterating over the list after
     * the last index is delivered.
     */
    public DpsIterator(List<T> list, int singleIndexToIterate, TraversalType traversalType,
            boolean wrapAround) {
        this(list, singleIndexToIterate, singleIndexToIterate, traversalType, wrapAround);
    }

    /**
     * Creates an iterator that iterates no further than the last index,
     * but also iterates no less than the first index.
     * @param list The list of items to iterate over
     * @param firstIndex The index of the first item to iterate over, must be a valid index
     * into the list parameter
     * @param lastIndex The index of the last item to iterate over, must be a valid index
     * into the list parameter and no less than firstIndex
     * @param traversalType Indicates how to traverse over the list
     */
    public DpsIterator(List<T> list, int firstIndex, int lastIndex, TraversalType traversalType) {
        this(list, firstIndex, lastIndex, traversalType, false);
    }

    @Override
    public boolean hasNext() {
        // A negative current index is the stop marker set by next(), so hasNext() turns false
        // without touching the list.
        return (_currentIndex >= 0) && (_currentIndex < _list.size());
    }

    @Override
    public T next() {
        // Throws from the list when hasNext() is false, since the current index is then out of
        // range.
        T item = _list.get(_currentIndex);

        // Inside the initial range the iterator walks upward one index at a time; only after the
        // last index does the outward traversal begin.
        if ((_currentIndex >= _firstInitialIndex) && (_currentIndex < _lastInitialIndex)) {
            _currentIndex++;
        }
        else {
            switch (_traversalType) {
                case OUTWARD_HIGH_INDEX_FIRST:
                case OUTWARD_LOW_INDEX_FIRST:
                    //stop iterating when the number of iteration exceeds the size of list
                    _currentIndex = (_numIterations + _lastInitialIndex - _firstInitialIndex + 1) >= _list.size()
                            ? -1 : getNextIndex();
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }

        return item;
    }

    /**
     * Alternates one step down and one step up from the initial range. With range 3..3 and low
     * first, the order is 3, 2, 4, 1, 5, and so on.
     */
    private int getNextIndex() {
        int newIndex = 0;

        switch (_traversalType) {
            case OUTWARD_LOW_INDEX_FIRST:
                // always goes down first for odd number of iterations
                // and goes up for even number of iterations
                if (_numIterations++%2 == 0) {
                    //go backward
                    newIndex = --_backwardCounter;
                }
                else {
                    //go forward
                    newIndex = ++_forwardCounter;
                }
                break;
            case OUTWARD_HIGH_INDEX_FIRST:
                // always goes up first for odd number of iterations
                // and goes down for even number of iterations
                if (_numIterations++%2 == 0) {
                    //go forward
                    newIndex = ++_forwardCounter;
                }
                else {
                     //go backward
                    newIndex = --_backwardCounter;
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }

        // Without wrapping, a step below zero is replaced by a forward step, so one side keeps
        // going after the other runs out.
        if (newIndex < 0) {
            // cannot go backward anymore
            // if wrapping around, reset to last index of the list
            // else move forward
            if (_wrapsAround) {
                // Wrapping maps -1 to size - 1. For a size of 5, -1 becomes 4.
                newIndex += _list.size();
            }
            else {
                newIndex = ++_forwardCounter;
            }
        }
        else if (newIndex >= _list.size()) {
            // cannot go forward anymore
            // if wrapping around, reset to first index of the list
            // else move backward
            if (_wrapsAround) {
                // Wrapping maps size to 0. For a size of 5, 6 becomes 1.
                newIndex = newIndex%_list.size();
            }
            else {
                newIndex = --_backwardCounter;
            }
        }

        return newIndex;
    }

    /**
     * This method is not supported.
     * @throws UnsupportedOperationException This method is not supported.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /**
     * @return The index of the next item that will be delivered by the iterator, otherwise
     * -1 if the iterator cannot return any more items
     */
    public int getIndexOfNextItem() {
        return hasNext() ? _currentIndex : -1;
    }

    /**
     * @return The distance of the next item that will be delivered by the iterator, otherwise
     * -1 if the iterator cannot return any more items
     */
    public int getDistanceOfNextItem() {
        int distance = -1;

        if (hasNext()) {
            // Distance counts index steps outside the initial range. With range 4..6, index 2 has
            // distance 2, and index 8 has distance 2.
            if (_currentIndex < _firstInitialIndex) {
                distance = _firstInitialIndex - _currentIndex;
            }
            else if (_currentIndex > _lastInitialIndex) {
                distance = _currentIndex - _lastInitialIndex;
            }
            else {
                distance = 0;
            }
        }

        return distance;
    }
}
