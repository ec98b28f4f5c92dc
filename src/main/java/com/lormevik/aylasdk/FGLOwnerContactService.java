/*
 * Finds or sets up the signed-in user's owner contact and reports it to a success listener. It
 * first fetches the named settings datum and reads the owner contact ID from its JSON value, then
 * fetches all contacts to find a contact with that ID. If the datum is missing (404) or no contact
 * matches, it creates a contact from the user's profile, then creates or updates the datum so it
 * holds the new contact's ID. Each step runs in the previous step's callback, and a failure at any
 * step goes to the error listener and ends the chain.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaDatum;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaSessionManager;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.error.InternalError;
import com.aylanetworks.aylasdk.error.ServerError;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FGLOwnerContactService {
    private static final String TAG = "FGLOwnerContactService";

    /**
     * Source of the name, country and email copied into a newly created contact.
     */
    private AylaUser mUserProfile;
    /**
     * Settings parsed from the fetched datum. It stays null when the datum did not exist, and that
     * null later makes the datum step create rather than update.
     */
    private ApplicationSettings mApplicationSettings;
    /**
     * Holds either the matched existing contact or the contact the server returns after creation;
     * this is what the success listener receives.
     */
    private AylaContact mOwnerContact;
    private FGLStore.OwnerContactSuccessListener mSuccessListener;
    private FGLStore.StoreErrorListener mErrorListener;

    /**
     * Datum name, read once at construction; buildDatum looks the name up again by itself.
     */
    private String mDatumName;

    public FGLOwnerContactService(AylaUser userProfile,
                                  FGLStore.OwnerContactSuccessListener successListener, FGLStore.StoreErrorListener errorListener) {
        this.mUserProfile = userProfile;
        this.mSuccessListener = successListener;
        this.mErrorListener = errorListener;
        this.mDatumName = AylaNetworkWrapper.getApplicationSettingDatumName();
    }

    /**
     * Starts the asynchronous chain and returns at once; results arrive only through the listeners
     * given to the constructor.
     */
    public void fetchOrCreate() {
        fetchOrCreateApplicationSettingDatum();
    }

    private void fetchOrCreateApplicationSettingDatum() {
        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();
        sessionManager.fetchAylaDatum(mDatumName, new Response.Listener<AylaDatum>() {
            @Override
            public void onResponse(AylaDatum aylaDatum) {
                ApplicationSettings applicationSettings = new ApplicationSettings();
                // False when the value is not JSON or has no integer owner-contact-id. That case
                // is reported as an internal error; no new contact is created.
                boolean settingResult = applicationSettings.setFromDatum(aylaDatum);
                if (!settingResult) {
                    InternalError error = new InternalError("Cannot create ApplicationSettings.");
                    mErrorListener.onErrorResponse(error);
                    return;
                }
                // Stored before the contact lookup, which compares against its ID; being non-null
                // later makes the datum step update rather than create.
                mApplicationSettings = applicationSettings;
                fetchOrCreateOwnerContact();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, error.getMessage());
                if (error instanceof ServerError) {
                    ServerError serverError = (ServerError) error;
                    int responseCode = serverError.getServerResponseCode();
                    // A 404 means the datum does not exist yet. A contact is created, and because
                    // mApplicationSettings is still null, the datum is then created, not updated.
                    if (responseCode == 404) {
                        createOwnerContact();
                        return;
                    }
                }
                // Any other failure, including errors that are not server errors, ends the chain
                // here.
                mErrorListener.onErrorResponse(error);
            }
        });
    }

    private void fetchOrCreateOwnerContact() {
        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();
        sessionManager.fetchContacts(new Response.Listener<AylaContact[]>() {
            @Override
            public void onResponse(AylaContact[] aylaContacts) {
                // An empty contact list falls straight through to creating a new contact.
                for (AylaContact contact: aylaContacts) {
                    // Matches by ID only. For example, a datum value with owner-contact-id 42
                    // picks the contact whose ID equals 42, and the first match skips the datum
                    // write.
                    if (contact.getId().equals(mApplicationSettings.getOwnerContactId())) {
                        mOwnerContact = contact;
                        mSuccessListener.onResponse(mOwnerContact);
                        return;
                    }
                }
                // The recorded ID matches no existing contact, so a new one is made and the
                // existing datum is then updated with its ID.
                createOwnerContact();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, error.getMessage());
                mErrorListener.onErrorResponse(error);
            }
        });
    }

    private void createOwnerContact() {
        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();
        AylaContact contact = new AylaContact();
        // Copies profile fields into the contact in place; the returned reference is the same
        // object and is ignored here.
        setupContactFromUser(contact);
        sessionManager.createContact(contact, new Response.Listener<AylaContact>() {
            @Override
            public void onResponse(AylaContact aylaContact) {
                mOwnerContact = aylaContact;
                // The datum is written only after creation succeeds, because it needs the
                // server-assigned contact ID.
                createOrUpdateApplicationSettingDatum();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, error.getMessage());
                mErrorListener.onErrorResponse(error);
            }
        });
    }

    private void createOrUpdateApplicationSettingDatum() {
        // Creates or updates the application setting datum with the owner contact ID.
        Response.Listener<AylaDatum> responseListener = new Response.Listener<AylaDatum>() {
            @Override
            public void onResponse(AylaDatum aylaDatum) {
                mSuccessListener.onResponse(mOwnerContact);
            }
        };
        ErrorListener errorListener = new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, error.getMessage());
                mErrorListener.onErrorResponse(error);
            }
        };

        // A fresh instance is used instead of mApplicationSettings. The written value therefore
        // holds only the new ID and an empty notifications list, replacing whatever the old datum
        // held.
        ApplicationSettings settings = new ApplicationSettings();
        AylaDatum datum = settings.buildDatum(mOwnerContact.getId());
        if (datum == null) {
            InternalError error = new InternalError("Cannot build ApplicationSetting's datum.");
            mErrorListener.onErrorResponse(error);
            return;
        }

        AylaSessionManager sessionManager = AylaNetworkWrapper.getSessionManager();
        // Null means the earlier fetch hit 404, so there is no datum to update.
        if (mApplicationSettings == null) {
            sessionManager.createDatum(datum.getKey(), datum.getValue(), responseListener, errorListener);
        } else {
            sessionManager.updateDatum(datum.getKey(), datum.getValue(), responseListener, errorListener);
        }
    }

    private AylaContact setupContactFromUser(AylaContact contact) {
        contact.setFirstname(mUserProfile.getFirstname());
        contact.setLastname(mUserProfile.getLastname());
        // The display name is the first name, a space, then the last name.
        contact.setDisplayName(mUserProfile.getFirstname() + " " + mUserProfile.getLastname());
        contact.setCountry(mUserProfile.getCountry());
        contact.setEmail(mUserProfile.getEmail());
        return contact;
    }


    /**
     * Datum for the application setting data.
     */
    private static class ApplicationSettings {
        private final static String DATUM_KEY_NOTIFICATIONS = "device-notifications";
        private final static String DATUM_KEY_OWNER_ID = "owner-contact-id";

        /**
         * Owner contact ID; null until setFromDatum succeeds or buildDatum is called.
         */
        private Integer mOwnerContactId;

        public ApplicationSettings() {
        }

        public Integer getOwnerContactId() {
            return mOwnerContactId;
        }

        public boolean setFromDatum(AylaDatum datum) {
            String value = datum.getValue();
            try {
                JSONObject json = new JSONObject(value);
                // getInt throws when the key is missing or its value cannot be read as an int, so
                // both cases return false.
                mOwnerContactId = json.getInt(DATUM_KEY_OWNER_ID);
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Returns null only if putting a value fails. For example, an ID of 42 gives a JSON object
         * with device-notifications set to [] and owner-contact-id set to 42, stored under the
         * configured datum name.
         */
        public AylaDatum buildDatum(Integer ownerContactId) {
            mOwnerContactId = ownerContactId;

            // Datum value
            HashSet set = new HashSet();
            JSONArray notifications = new JSONArray(set); // always an empty notifications list
            JSONObject value = new JSONObject();
            try {
                value.put(DATUM_KEY_NOTIFICATIONS, notifications);
                value.put(DATUM_KEY_OWNER_ID, mOwnerContactId);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            return new AylaDatum(AylaNetworkWrapper.getApplicationSettingDatumName(), value.toString());
        }
    }
}
