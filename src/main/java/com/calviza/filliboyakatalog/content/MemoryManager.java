package com.calviza.filliboyakatalog.content;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.folioview.controller.WindowLocation;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Controls memory usage by tracking the reserved memory estimates of loaded content.
 */
@Singleton
public class MemoryManager
{
    /**
     * The percent of the maximum device memory which the bitmap pool can fit into memory
     */
    public static final float BITMAP_POOL_MEMORY_SCALE = 0.8f;

    /**
     * The amount of time in milliseconds to wait before retrying an operation after an out of memory error has occurred.
     */
    private static final long OUT_OF_MEMORY_RETRY_INTERVAL = 3000; //3 seconds

    /**
     * The percent of the maximum device memory that is reserved for storing content in memory.
     */
    static final float RESERVED_MEMORY_SCALE = 0.4f;

    /**
     * True while a memory update pass is active (started, but not ended).
     */
    private boolean _memoryUpdateActive = false;

    /**
     * True if the load windows have been reduced at least once since the last time the lifecycle windows have been invalidated.
     */
    private boolean _loadWindowsDecreased = false;

    /**
     * The amount of memory in bytes requested to be held in memory
     */
    private int _reservedMemory = 0;

    /**
     * True if the all IN_VIEW content is able to fit in the reserved memory.
     * False if all IN_VIEW content cannot fit in the reserved memory.
     */
    private boolean _inViewContentCanFit = true;

    /**
     * A set containing the content which has encountered an OutOfMemoryError.
     */
    private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

    /**
     * The maximum amount of device memory in bytes available on the device
     */
    private final int _maxDeviceMemory;

    /**
     * The maximum amount of memory in bytes that is reserved for content to be held in memory
     */
    private final int _maxReservedMemory;

    /**
     * The runnable invoked to invalidate the reserved memory.
     */
    private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
    {
        // Dispatches with no payload; listeners only learn that reserved memory must be
        // recomputed.
        @Override
        public void run()
        {
            _invalidateReservedMemorySignal.dispatch(null);
        }
    };

    /**
     * The signal to dispatch when the reserved memory needs to be invalidated.
     */
    private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

    /**
     * Injected dependencies
     */
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Constructor
     */
    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        // Must run before the lines below because _deviceUtils is read to size the memory limits.
        // The adapter later injects the members again.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _invalidateReservedMemorySignal = signalFactory.createSignal();
        // Converts megabytes to bytes. For example, 64 gives 67108864 bytes, and at 0.4 the
        // reserved limit is 26843545 bytes.
        _maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
        _maxReservedMemory = (int)(_maxDeviceMemory * RESERVED_MEMORY_SCALE);

    }

    /**
     * Gets the invalidate reserved memory signal.
     *
     * @return signal
     */
    public Signal<Void> getInvalidateReservedMemorySignal()
    {
        return _invalidateReservedMemorySignal;
    }

    /**
     * Start memory pass
     */
    public synchronized void startMemoryPass()
    {
        // Passes may not nest; each startMemoryPass must be matched by endMemoryPass before the
        // next one starts.
        if (_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
        }
        DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");

        //reset our memory values from the last pass
        _reservedMemory = 0;
        // Each pass starts from zero, so callers must re-add every content they still hold.
        _inViewContentCanFit = true;
        _memoryUpdateActive = true;
    }

    /**
     * Adds an amount of memory to the list of reserved memory.
     * @param content the content.
     * @param location the window location.
     * @param lifecycleState The lifecycle state to add
     *
     * @return true if the memory was added, otherwise false.
     */
    public boolean addContent(IContent content, WindowLocation location, IContentLifecycle.LifecycleState lifecycleState)
    {
        boolean fitsIntoMemory = false;

        // Once an IN_VIEW item fails to fit, only IN_VIEW content may be added until the next
        // startMemoryPass.
        if (!_inViewContentCanFit && lifecycleState != IContentLifecycle.LifecycleState.IN_VIEW)
        {
            throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
        }

        // The estimate is added even when it will not fit, so the total can exceed the limit. An
        // estimate of 0 leaves the total unchanged.
        int addedMemory = content.getMemoryEstimate(lifecycleState);
        _reservedMemory += addedMemory;

        //DEBUG
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, location, lifecycleState, content.getClass().getSimpleName(), addedMemory);

        // For example, with a 26843545-byte limit, 20000000 reserved plus 8000000 added gives
        // 28000000, which returns false.
        if (_reservedMemory <= _maxReservedMemory)
        {
            fitsIntoMemory = true;
        }

        if (fitsIntoMemory)
        {
            return true;
        }
        else if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
        {
            // Only an IN_VIEW failure sets this flag; non-IN_VIEW content that fails just returns
            // false.
            _inViewContentCanFit = false;

        }

        return false;
    }

    /**
     * Removes an amount of memory from the list of reserved memory.
     * @param content the content.
     * @param location The window location.
     * @param lifecycleState The lifecycle state
     */
    public void removeContent(IContent content, WindowLocation location, IContentLifecycle.LifecycleState lifecycleState)
    {
        // The caller must pass the same lifecycle state used when adding, or the estimate and
        // total will not match.
        int removedMemory = content.getMemoryEstimate(lifecycleState);
        _reservedMemory -= removedMemory;

        //DEBUG
        DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, location, lifecycleState, content.getClass().getSimpleName(), removedMemory);
    }

    /**
     * Ends the current memory pass.
     */
    public synchronized void endMemoryPass()
    {
        if (!_memoryUpdateActive)
        {
            throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
        }
        DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
        _memoryUpdateActive = false;
    }

    /**
     * Returns whether or not the memory pass is active.
     * @return True if the memory pass is active (started, but not ended). False if the memory pass is not active.
     */
    public synchronized boolean isMemoryPassActive()
    {
        return _memoryUpdateActive;
    }

    /**
     * Returns the value for the current amount of reserved memory.
     * @return The current amount of reserved memory in bytes
     */
    public int getReservedMemory()
    {
        return _reservedMemory;
    }

    /**
     * Returns the value for the maximum amount of memory the memory manager can request memory for.
     * @return The maximum amount of memory the memory manager can request memory for in bytes
     */
    public int getMaxReservedMemory()
    {
        return _maxReservedMemory;
    }

    /**
     * Receiver for when the device is out of memory.
     *
     * @param content   the content view that was attempting to be loaded
     * @param lifecycle the lifecycle state the content view was attempting to load for
     */
    public synchronized void onOutOfMemory(Object content, IContentLifecycle.LifecycleState lifecycle)
    {
        // Content is keyed by equality in a set, so repeat reports for the same content are
        // ignored until onLifecycleWindowsInvalidated clears it.
        if (_outOfMemoryContent.contains(content))
        {
            DpsLog.d((DpsLogCategory.MEMORY), "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycle, content);
        }
        else
        {
            _outOfMemoryContent.add(content);

            //on the first out of memory since the windows were invalidated, decrease the loading windows
            if (!_loadWindowsDecreased)
            {
                _loadWindowsDecreased = true;
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycle, content);

                WindowLocation[] windowLocations = WindowLocation.values();
                for (WindowLocation windowLocation : windowLocations)
                {
                    // IN_VIEW keeps its state so visible content is still loaded. Every other
                    // window drops to OUTSIDE.
                    if (windowLocation != WindowLocation.IN_VIEW)
                    {
                        windowLocation.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
                    }
                }

                //invalidate the reserved memory so we can attempt to load again
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0L, true);

            }
            //an IN_VIEW item failed to load, so retry after a delay
            else if (lifecycle == IContentLifecycle.LifecycleState.IN_VIEW)
            {
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycle, content.getClass().getSimpleName(), OUT_OF_MEMORY_RETRY_INTERVAL);
                // Delayed by OUT_OF_MEMORY_RETRY_INTERVAL (3000 ms) so the retry does not
                // immediately hit the same error.
                _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, OUT_OF_MEMORY_RETRY_INTERVAL, true);
            }
            else
            {
                DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycle, content);
            }
        }
    }

    /**
     * Called when all lifecycle windows were invalidated all at once.
     */
    public synchronized void onLifecycleWindowsInvalidated()
    {
        //reset the window locations and the out of memory state
        WindowLocation[] windowLocations = WindowLocation.values();
        for (WindowLocation windowLocation : windowLocations)
        {
            // Windows shrunk after an out-of-memory error get their states back here.
            windowLocation.reset();
        }

        _loadWindowsDecreased = false;
        // Clearing this lets content that failed before report again and trigger a new window
        // decrease.
        _outOfMemoryContent.clear();

        //invalidate reserved memory
        _threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0L, true);
    }

}
