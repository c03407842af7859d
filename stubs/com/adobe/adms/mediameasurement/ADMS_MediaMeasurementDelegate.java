// Stand-in for the analytics SDK's media delegate interface (com.adobe.adms.mediameasurement):
// the media measurement stand-in calls it when a media item opens or closes.
package com.adobe.adms.mediameasurement;

import com.adobe.adms.measurement.ADMS_Measurement;

public interface ADMS_MediaMeasurementDelegate {

    void ADMS_MediaMeasurementMonitor(ADMS_Measurement instance, ADMS_MediaState state);
}
