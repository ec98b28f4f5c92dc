// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

public class AylaContact {
    Integer id;
    private String firstname;
    private String email;
    private String phoneNumber;
    private String notes;
    private Boolean wantsEmailNotification;
    private Boolean wantsSmsNotification;

    public Integer getId() { return id; }
    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }
    /**
     * This stub drops the argument of setLastname, setDisplayName, setCountry and
     * setPhoneCountryCode, while the SDK's contact keeps these fields.
     */
    public void setLastname(String lastname) { }
    public void setDisplayName(String displayName) { }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public void setCountry(String country) { }
    public void setPhoneCountryCode(String phoneCountryCode) { }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    public String getNotes() { return notes; }
    public Boolean getWantsEmailNotification() { return wantsEmailNotification; }
    public void setWantsEmailNotification(Boolean wants) { this.wantsEmailNotification = wants; }
    public Boolean getWantsSmsNotification() { return wantsSmsNotification; }
    public void setWantsSmsNotification(Boolean wants) { this.wantsSmsNotification = wants; }

    AylaContact copy() {
        AylaContact c = new AylaContact();
        c.id = id;
        c.firstname = firstname;
        c.email = email;
        c.phoneNumber = phoneNumber;
        c.notes = notes;
        c.wantsEmailNotification = wantsEmailNotification;
        c.wantsSmsNotification = wantsSmsNotification;
        return c;
    }
}
