// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk.change;

import java.util.List;
import java.util.Set;

public class ListChange extends Change {
    private final List<?> addedItems;
    private final Set<String> removedIdentifiers;

    public ListChange(List<?> addedItems, Set<String> removedIdentifiers) {
        super(ChangeType.List);
        this.addedItems = addedItems;
        this.removedIdentifiers = removedIdentifiers;
    }

    public List<?> getAddedItems() {
        return addedItems;
    }

    public Set<String> getRemovedIdentifiers() {
        return removedIdentifiers;
    }
}
