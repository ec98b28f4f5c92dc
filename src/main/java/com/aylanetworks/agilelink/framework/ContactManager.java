package com.aylanetworks.agilelink.framework;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The signed-in user's contacts, kept through the SDK session. The owner contact is the one that
 * carries the user's own email address.
 */
public class ContactManager {
    private static final String LOG_TAG = "ContactManager";

    /**
     * Told when the contact list has been fetched or changed; error is null on success.
     */
    public interface ContactManagerListener {
        void contactListUpdated(ContactManager manager, AylaError error);
    }

    private final List<AylaContact> _contacts = new ArrayList<>();
    private AylaContact _ownerContact;

    public AylaContact getOwnerContact() {
        return _ownerContact;
    }

    /**
     * The fetched contacts, with or without the owner contact.
     */
    public List<AylaContact> getContacts(boolean includeOwner) {
        List<AylaContact> contacts = new ArrayList<>();
        for (AylaContact contact : _contacts) {
            if (includeOwner || contact != _ownerContact) {
                contacts.add(contact);
            }
        }
        return contacts;
    }

    public void fetchContacts(final ContactManagerListener listener) {
        AMAPCore.sharedInstance().getSessionManager().fetchContacts(new Response.Listener<AylaContact[]>() {
            @Override
            public void onResponse(AylaContact[] response) {
                _contacts.clear();
                _contacts.addAll(Arrays.asList(response));
                _ownerContact = findOwner();
                listener.contactListUpdated(ContactManager.this, null);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                listener.contactListUpdated(ContactManager.this, error);
            }
        });
    }

    /**
     * Sets the owner contact at once: the fetched contact with the email of the user profile
     * (AMAPCore.setCurrentUser), or else a new one made from the profile, which updateContact then
     * creates in the cloud.
     */
    public void createOwnerContact() {
        AylaUser user = AMAPCore.sharedInstance().getCurrentUser();
        if (user == null) {
            AylaLog.e(LOG_TAG, "createOwnerContact: no user profile");
            return;
        }
        _ownerContact = findOwner();
        if (_ownerContact != null) {
            return;
        }
        AylaContact contact = new AylaContact();
        contact.setFirstname(user.getFirstname());
        contact.setLastname(user.getLastname());
        contact.setEmail(user.getEmail());
        contact.setCountry(user.getCountry());
        contact.setDisplayName(user.getFirstname() + " " + user.getLastname());
        _ownerContact = contact;
        _contacts.add(contact);
    }

    public void updateContact(final AylaContact contact, final ContactManagerListener listener) {
        AylaSessionManager sessionManager = AMAPCore.sharedInstance().getSessionManager();
        Response.Listener<AylaContact> saved = new Response.Listener<AylaContact>() {
            @Override
            public void onResponse(AylaContact response) {
                replace(contact, response);
                listener.contactListUpdated(ContactManager.this, null);
            }
        };
        ErrorListener failed = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                listener.contactListUpdated(ContactManager.this, error);
            }
        };
        if (contact.getId() == null) {
            // Made by createOwnerContact and not yet in the cloud.
            sessionManager.createContact(contact, saved, failed);
        } else {
            sessionManager.updateContact(contact, saved, failed);
        }
    }

    /**
     * Leaves only the digits of the phone number.
     */
    public static void normalizePhoneNumber(AylaContact contact) {
        if (contact.getPhoneNumber() != null) {
            contact.setPhoneNumber(contact.getPhoneNumber().replaceAll("[^0-9]", ""));
        }
    }

    private void replace(AylaContact oldContact, AylaContact newContact) {
        int index = _contacts.indexOf(oldContact);
        if (index >= 0) {
            _contacts.set(index, newContact);
        } else {
            _contacts.add(newContact);
        }
        if (_ownerContact == oldContact) {
            _ownerContact = newContact;
        }
    }

    private AylaContact findOwner() {
        AylaUser user = AMAPCore.sharedInstance().getCurrentUser();
        if (user != null && user.getEmail() != null) {
            for (AylaContact contact : _contacts) {
                if (user.getEmail().equalsIgnoreCase(contact.getEmail())) {
                    return contact;
                }
            }
        }
        return null;
    }
}
