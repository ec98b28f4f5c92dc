// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.change;

import java.util.Set;

/** A change of named fields of a device (type Field) or of a property (subclass PropertyChange). */
public class FieldChange extends Change {
    private final Set<String> changedFieldNames;

    public FieldChange(Set<String> changedFieldNames) {
        this(ChangeType.Field, changedFieldNames);
    }

    protected FieldChange(ChangeType type, Set<String> changedFieldNames) {
        super(type);
        this.changedFieldNames = changedFieldNames;
    }

    public Set<String> getChangedFieldNames() {
        return changedFieldNames;
    }
}
