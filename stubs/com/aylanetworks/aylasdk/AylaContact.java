// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

public class AylaContact {
    Integer id;
    private String firstname;
    private String lastname;
    private String displayName;
    private String email;
    private String country;
    private String phoneCountryCode;
    private String phoneNumber;
    private String notes;
    private Boolean wantsEmailNotification;
    private Boolean wantsSmsNotification;

    public Integer getId() { return id; }
    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }
    public void setLastname(String lastname) { this.lastname = lastname; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public void setCountry(String country) { this.country = country; }
    public void setPhoneCountryCode(String phoneCountryCode) { this.phoneCountryCode = phoneCountryCode; }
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
        c.lastname = lastname;
        c.displayName = displayName;
        c.email = email;
        c.country = country;
        c.phoneCountryCode = phoneCountryCode;
        c.phoneNumber = phoneNumber;
        c.notes = notes;
        c.wantsEmailNotification = wantsEmailNotification;
        c.wantsSmsNotification = wantsSmsNotification;
        return c;
    }
}
