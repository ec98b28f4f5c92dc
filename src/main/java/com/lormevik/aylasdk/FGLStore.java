/*
 * Keeps one process-wide cache of the signed-in user's profile and an owner contact, and syncs
 * both with the cloud through the session manager that AylaNetworkWrapper returns. Each fetch or
 * update stores what the server returns in the fields before calling the caller's listener, so the
 * getters show the last successful result. Updating the profile then pushes its name, country and
 * email onto the cached owner contact. The owner contact fetch reuses a cached profile when there
 * is one. reset clears both fields, and nothing here clears them otherwise.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

import org.apache.cordova.LOG;

public class FGLStore {

	private static final String TAG = "FGLStore";
    /**
     * Built eagerly when the class loads, so getInstance always returns the same object.
     */
    private static final FGLStore mInstance = new FGLStore();

    public static final FGLStore getInstance() {
        return mInstance;
    }

    private AylaUser mUserProfile;
    private AylaContact mOwnerContact;

    // Constructor
    private FGLStore() {
        LOG.i(TAG, "Create new instance.");
        // Starts with both fields null, the same state reset produces.
        this.reset();
    }

    /**
     * After this, fetchOwnerContact goes to the cloud for the profile again, and
     * updateOwnerContact skips its request until a contact is fetched.
     */
    public void reset() {
        mOwnerContact   = null;
        mUserProfile    = null;
    }

    public AylaUser getUserProfile() {
        return mUserProfile;
    }

    public void setUserProfile(AylaUser userProfile) {
        this.mUserProfile = userProfile;
    }

    /**
     * On success the profile is cached before the listener runs; on failure the cached profile is
     * left as it was.
     */
    public void fetchUserProfile(final UserProfileSuccessListener successListener, final StoreErrorListener errorListener) {
        AylaNetworkWrapper.getSessionManager().fetchUserProfile(new Response.Listener<AylaUser>() {
            @Override
            public void onResponse(AylaUser user) {
                setUserProfile(user);
                successListener.onResponse(mUserProfile);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, error.getMessage());
                errorListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Two steps: the profile update, then the owner contact update; successListener runs only
     * after both. If the second step fails, the cache already holds the updated profile.
     */
    public void updateUserProfile(AylaUser newUser, final UserProfileSuccessListener successListener, final StoreErrorListener errorListener) {
        AylaNetworkWrapper.getSessionManager().updateUserProfile(newUser, new Response.Listener<AylaUser>() {
            @Override
            public void onResponse(AylaUser updatedUser) {
                setUserProfile(updatedUser);
                // With no cached owner contact this step reports success at once, so a profile
                // update still completes.
                updateOwnerContact(new OwnerContactSavedListener() {
                    @Override
                    public void onResponse(AylaContact newContact) {
                        successListener.onResponse(mUserProfile);
                    }
                }, new StoreErrorListener() {
                    @Override
                    public void onErrorResponse(Exception exception) {
                        AylaLog.e(TAG, exception.getMessage());
                        errorListener.onErrorResponse(exception);
                    }
                });
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, error.getMessage());
                errorListener.onErrorResponse(error);
            }
        });
    }

    public AylaContact getOwnerContact() {
        return mOwnerContact;
    }

    public void fetchOwnerContact(final OwnerContactSuccessListener successListener, final StoreErrorListener errorListener) {
        // Uses the cached profile if set, otherwise fetches it; a fetch failure goes straight to
        // errorListener.
        fetchUserProfileFromCacheOrCloud(new UserProfileSuccessListener() {
            @Override
            public void onResponse(AylaUser userProfile) {
                setUserProfile(userProfile);
                // The contact from the service is cached before the caller is told; service errors
                // go to the caller's errorListener directly.
                new FGLOwnerContactService(userProfile, new OwnerContactSuccessListener() {
                    @Override
                    public void onResponse(AylaContact ownerContact) {
                        mOwnerContact = ownerContact;
                        successListener.onResponse(mOwnerContact);
                    }
                }, errorListener).fetchOrCreate();
            }
        }, errorListener);
    }

    public void updateOwnerContact(final OwnerContactSavedListener savedListener, final StoreErrorListener errorListener) {
        // A missing contact counts as success and the listener gets null;
        // saveEmailNotificationOwnerContact treats the same case as an error.
        if (mOwnerContact == null) {
            AylaLog.w(TAG, "Not have mOwnerContact object. -- SKIP.");
            savedListener.onResponse(mOwnerContact);
            return;
        }
        // Needs mUserProfile to be set; the display name joins first and last name with one space,
        // so "A" and "B" give "A B", and a null name part gives the text "null".
        mOwnerContact.setFirstname(mUserProfile.getFirstname());
        mOwnerContact.setLastname(mUserProfile.getLastname());
        mOwnerContact.setDisplayName(mUserProfile.getFirstname() + " " + mUserProfile.getLastname());
        mOwnerContact.setCountry(mUserProfile.getCountry());
        mOwnerContact.setEmail(mUserProfile.getEmail());

        // The contact the server returns replaces the cached one.
        AylaNetworkWrapper.getSessionManager().updateContact(mOwnerContact, new Response.Listener<AylaContact>() {
            @Override
            public void onResponse(AylaContact ownerContact) {
                mOwnerContact = ownerContact;
                savedListener.onResponse(mOwnerContact);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                AylaLog.e(TAG, error.getMessage());
                errorListener.onErrorResponse(error);
            }
        });
    }

    public void saveEmailNotificationOwnerContact(Boolean wantsEmailNotification, final OwnerContactSavedListener listener, final StoreErrorListener errorListener) {
        if (mOwnerContact == null) {
            AylaLog.e(TAG, "Not found mOwnerContact.");
            errorListener.onErrorResponse(new com.aylanetworks.aylasdk.error.InternalError("Not found mOwnerContact."));
            return;
        }
        // The flag is set on the cached contact before the request, so if the update fails the
        // cache still holds the new value.
        mOwnerContact.setWantsEmailNotification(wantsEmailNotification);
        updateOwnerContact(new OwnerContactSavedListener() {
            @Override
            public void onResponse(AylaContact ownerContact) {
                // By now mOwnerContact is the server's returned contact, not the one that was
                // modified above.
                listener.onResponse(mOwnerContact);
            }
        }, new StoreErrorListener() {
            @Override
            public void onErrorResponse(Exception exception) {
                AylaLog.e(TAG, exception.getMessage());
                errorListener.onErrorResponse(exception);
            }
        });
    }

    /**
     * A cached profile is returned without any age check; only a null cache triggers a cloud
     * fetch.
     */
    private void fetchUserProfileFromCacheOrCloud(UserProfileSuccessListener listener, StoreErrorListener errorListener) {
        AylaUser cachedUserProfile = getUserProfile();
        if (cachedUserProfile != null) {
            listener.onResponse(cachedUserProfile);
            return;
        }
        fetchUserProfile(listener, errorListener);
    }

    // Listener Interface
    public interface StoreErrorListener {
        /**
         * Takes Exception so both SDK errors and failures from other steps can go through the same
         * listener.
         */
        void onErrorResponse(final Exception error);
    }

    public interface UserProfileSuccessListener {
        void onResponse(final AylaUser user);
    }

    /**
     * Same shape as OwnerContactSuccessListener; this one is used after a save, and may receive
     * null when there is no contact to save.
     */
    public interface OwnerContactSavedListener {
        void onResponse(final AylaContact contact);
    }

    public interface OwnerContactSuccessListener {
        void onResponse(final AylaContact contact);
    }
}
