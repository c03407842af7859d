// Stand-in for the analytics SDK's media measurement (com.adobe.adms.mediameasurement). It keeps
// what it is handed: its settings, and the open, play, stop and close calls of each media item,
// which a test reads with getCalls(). It tells its delegate when a media item opens ("OPEN") and
// closes ("CLOSE"); a track(name) call records a "media" hit, with the measurement's current
// variables named in trackVars, on the shared ADMS_Measurement. It sends nothing anywhere.
package com.adobe.adms.mediameasurement;

import com.adobe.adms.measurement.ADMS_Measurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ADMS_MediaMeasurement {

    private static ADMS_MediaMeasurement _sharedInstance = null;

    /** Maps the media context data names to the variables they are reported in. */
    public Hashtable<String, Object> contextDataMapping;
    /** Comma-separated names of the variables sent with each media hit. */
    public String trackVars;
    /** Comma-separated percentages of a media item at which it is split into segments. */
    public String trackMilestones;
    public boolean segmentByMilestones;
    public ADMS_MediaMeasurementDelegate delegate;

    private final ADMS_Measurement _measurement;
    private final List<String> _calls = new ArrayList<String>();

    private ADMS_MediaMeasurement(ADMS_Measurement measurement) {
        _measurement = measurement;
    }

    /**
     * One instance per measurement: when the shared ADMS_Measurement is replaced (a new
     * application), a new, empty media measurement is handed out.
     */
    public static synchronized ADMS_MediaMeasurement sharedInstance() {
        ADMS_Measurement measurement = ADMS_Measurement.sharedInstance();
        if (_sharedInstance == null || _sharedInstance._measurement != measurement) {
            _sharedInstance = new ADMS_MediaMeasurement(measurement);
        }
        return _sharedInstance;
    }

    public void open(String name, double length, String playerName) {
        record("open " + name + " " + length + " " + playerName);
        notifyDelegate(name, "OPEN");
    }

    public void play(String name, double offset) {
        record("play " + name + " " + offset);
    }

    public void stop(String name, double offset) {
        record("stop " + name + " " + offset);
    }

    public void close(String name) {
        record("close " + name);
        notifyDelegate(name, "CLOSE");
    }

    /**
     * Records a media hit for the named item, with the current measurement variables that
     * trackVars names.
     */
    public void track(String name) {
        record("track " + name);
        if (_measurement == null) {
            return;
        }
        Map<String, Object> variables = _measurement.getVariables();
        Map<String, Object> hit = new HashMap<String, Object>();
        if (trackVars != null) {
            for (String variable : trackVars.split(",")) {
                Object value = variables.get(variable.trim());
                if (value != null) {
                    hit.put(variable.trim(), value);
                }
            }
        }
        hit.put("mediaName", name);
        hit.put(ADMS_Measurement.HIT_TYPE, "media");
        _measurement.addHit(hit);
    }

    /**
     * @return Every call made so far, oldest first, such as "open video1 30.0 player"
     */
    public synchronized List<String> getCalls() {
        return Collections.unmodifiableList(new ArrayList<String>(_calls));
    }

    private synchronized void record(String call) {
        _calls.add(call);
    }

    private void notifyDelegate(String name, String mediaEvent) {
        ADMS_MediaMeasurementDelegate currentDelegate = delegate;
        if (currentDelegate != null) {
            currentDelegate.ADMS_MediaMeasurementMonitor(_measurement, new ADMS_MediaState(name, mediaEvent));
        }
    }
}
