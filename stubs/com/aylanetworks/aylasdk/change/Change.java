// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.change;

public class Change {
    public enum ChangeType { Property, Field, List }

    private final ChangeType type;

    protected Change(ChangeType type) {
        this.type = type;
    }

    public ChangeType getType() {
        return type;
    }
}
