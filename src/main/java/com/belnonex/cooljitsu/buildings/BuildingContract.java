package com.belnonex.cooljitsu.buildings;

/**
 * Interface to be implemented by parent and child elements to check if it is a building or a room
 *
 *
 */
public interface BuildingContract {
    /**
     * True for BuildingsGroup. The recycler adapter uses this to choose the view type and the cast
     * for each entry.
     */
    boolean isBuilding();
}
