// Stand-in for the analytics SDK's media state (com.adobe.adms.mediameasurement), which the media
// measurement stand-in hands to its delegate: the media's name and the media event that happened
// ("OPEN" or "CLOSE").
package com.adobe.adms.mediameasurement;

public class ADMS_MediaState {

    public final String name;
    public final String mediaEvent;

    public ADMS_MediaState(String name, String mediaEvent) {
        this.name = name;
        this.mediaEvent = mediaEvent;
    }
}
