// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

/** What a schedule sets on its device: a property name and a value. */
public class AylaScheduleAction {
    final int key;
    private final String name;
    private String value;
    private boolean active;

    AylaScheduleAction(int key, String name, String value, boolean active) {
        this.key = key;
        this.name = name;
        this.value = value;
        this.active = active;
    }

    public String getName() { return name; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    AylaScheduleAction copy() {
        return new AylaScheduleAction(key, name, value, active);
    }

    @Override
    public String toString() {
        return "AylaScheduleAction{" + name + "=" + value + (active ? "" : ", inactive") + "}";
    }
}
