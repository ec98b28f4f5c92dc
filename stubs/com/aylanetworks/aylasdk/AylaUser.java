// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

public class AylaUser {
    private String email;
    private String password;
    private String firstname;
    private String lastname;
    private String country;
    private String phone;
    private String phoneCountryCode;

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getFirstname() { return firstname; }
    public void setFirstname(String firstname) { this.firstname = firstname; }
    public String getLastname() { return lastname; }
    public void setLastname(String lastname) { this.lastname = lastname; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getPhoneCountryCode() { return phoneCountryCode; }
    public void setPhoneCountryCode(String phoneCountryCode) { this.phoneCountryCode = phoneCountryCode; }

    AylaUser copy() {
        AylaUser u = new AylaUser();
        u.email = email;
        u.firstname = firstname;
        u.lastname = lastname;
        u.country = country;
        u.phone = phone;
        u.phoneCountryCode = phoneCountryCode;
        return u;
    }
}
