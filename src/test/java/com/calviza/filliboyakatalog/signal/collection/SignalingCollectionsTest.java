package com.calviza.filliboyakatalog.signal.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SignalingCollectionsTest {

    private final List<List<String>> _added = new ArrayList<>();
    private final List<List<String>> _removed = new ArrayList<>();
    private final List<List<String>> _reordered = new ArrayList<>();

    @Before
    public void injectFactory() {
        SignalingArrayList._signalFactory = new SignalFactory();
        SignalingHashMap._signalFactory = new SignalFactory();
    }

    private Signal.Handler<List<String>> recorder(final List<List<String>> into) {
        return new Signal.Handler<List<String>>() {
            @Override
            public void onDispatch(List<String> message) {
                into.add(new ArrayList<>(message));
            }
        };
    }

    @Test
    public void listReportsAddsRemovesAndReorders() {
        SignalingArrayList<String> list = new SignalingArrayList<>();
        list.getAddSignal().add(recorder(_added));
        list.getRemoveSignal().add(recorder(_removed));
        list.getReorderSignal().add(recorder(_reordered));

        list.add("b");
        list.addAll(Arrays.asList("c", "a"));
        list.remove("missing");
        list.remove("c");
        list.sort(Comparator.naturalOrder());
        list.sort(Comparator.naturalOrder());
        list.clear();
        list.clear();

        assertEquals(Arrays.asList(Arrays.asList("b"), Arrays.asList("c", "a")), _added);
        assertEquals(Arrays.asList(Arrays.asList("c"), Arrays.asList("a", "b")), _removed);
        assertEquals(Arrays.asList(Arrays.asList("a", "b")), _reordered);
    }

    @Test
    public void mapReportsPutsAndRemovedValues() {
        SignalingHashMap<String, String> map = new SignalingHashMap<>();
        map.getAddSignal().add(recorder(_added));
        map.getRemoveSignal().add(recorder(_removed));

        map.put("k1", "v1");
        map.remove("none");
        map.remove("k1");
        map.clear();

        assertEquals(Arrays.asList(Arrays.asList("v1")), _added);
        assertEquals(Arrays.asList(Arrays.asList("v1")), _removed);
        assertTrue(map.isEmpty());
    }

    @Test
    public void onceHandlerRunsOnlyForTheFirstDispatch() {
        SignalingArrayList<String> list = new SignalingArrayList<>();
        list.getAddSignal().addOnce(recorder(_added));

        list.add("x");
        list.add("y");

        assertEquals(Arrays.asList(Arrays.asList("x")), _added);
    }
}
