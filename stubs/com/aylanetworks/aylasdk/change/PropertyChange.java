// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.change;

import com.aylanetworks.aylasdk.AylaDatapoint;

import java.util.Set;

public class PropertyChange extends FieldChange {
    private final String propertyName;
    private final AylaDatapoint datapoint;

    public PropertyChange(String propertyName, Set<String> changedFieldNames, AylaDatapoint datapoint) {
        super(ChangeType.Property, changedFieldNames);
        this.propertyName = propertyName;
        this.datapoint = datapoint;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public AylaDatapoint getDatapoint() {
        return datapoint;
    }
}
