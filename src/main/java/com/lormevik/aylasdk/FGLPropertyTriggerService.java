/*
 * Keeps a property's email alerting down to one trigger that carries one email app, built from the
 * template ID, subject and body given at construction. create() deletes every existing trigger one
 * by one, then makes a fresh trigger and app. update() keeps the first trigger, deletes any others
 * and sets its active flag; when enabled, it also reduces that trigger's apps to one and refreshes
 * that app. Each server call starts in the previous call's success callback, so the steps run
 * strictly in order, and the first failure goes to the error listener and ends the chain. App
 * setup reads the owner contact from FGLStore, so that contact must already be loaded.
 */
package com.lormevik.aylasdk;

import com.android.volley.Response;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaContact;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaEmailTemplate;
import com.aylanetworks.aylasdk.AylaLog;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.AylaPropertyTrigger;
import com.aylanetworks.aylasdk.AylaPropertyTriggerApp;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;

public class FGLPropertyTriggerService {
    /**
     * Called once, when the whole chain finishes without error.
     */
    public interface TriggerSavedListener {
        void onResponse();
    }

    /**
     * Receives the first AylaError raised by any step.
     */
    public interface TriggerErrorListener {
        void onErrorResponse(Exception error);
    }

    private static final String TAG = "FGLPropertyTriggerService";

    private AylaDevice mDevice;
    private AylaProperty mProperty;
    private String mEmailTemplateId;
    private String mEmailSubject;
    private String mEmailBody;
    private TriggerSavedListener mListener;
    private TriggerErrorListener mErrorListener;

    public FGLPropertyTriggerService(AylaDevice device, AylaProperty property,
                                     String emailTemplateId, String emailSubject, String emailBody,
                                     TriggerSavedListener listener, TriggerErrorListener errorListener) {
        this.mDevice = device;
        this.mProperty = property;
        this.mEmailTemplateId = emailTemplateId;
        this.mEmailSubject = emailSubject;
        this.mEmailBody = emailBody;
        this.mListener = listener;
        this.mErrorListener = errorListener;
    }

    /**
     * Replaces all triggers on the property; isEnabled becomes the new trigger's active flag.
     */
    public void create(final Boolean isEnabled) {
        mProperty.fetchTriggers(new Response.Listener<AylaPropertyTrigger[]>() {
            @Override
            public void onResponse(AylaPropertyTrigger[] aylaPropertyTriggers) {
                // With no existing triggers there is nothing to delete.
                if (aylaPropertyTriggers.length == 0) {
                    createTrigger(isEnabled);
                } else {
                    // Deletion starts at index 0, so every existing trigger is removed before the
                    // new one is created.
                    deleteAllAndCreateTriggerFor(aylaPropertyTriggers, 0, isEnabled);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                mErrorListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Reuses an existing trigger where possible instead of replacing it.
     */
    public void update(final Boolean isEnabled) {
        mProperty.fetchTriggers(new Response.Listener<AylaPropertyTrigger[]>() {
            @Override
            public void onResponse(AylaPropertyTrigger[] aylaPropertyTriggers) {
                switch (aylaPropertyTriggers.length) {
                    case 0:
                        createTrigger(isEnabled);
                        break;
                    case 1:
                        AylaPropertyTrigger trigger = aylaPropertyTriggers[0];
                        updateTriggerFor(trigger, isEnabled);
                        break;
                    default:
                        // Starts at index 1 so that triggers[0] survives. For example, with three
                        // triggers, indexes 1 and 2 are deleted and then triggers[0] is updated.
                        deleteUnnecessaryTriggersFor(aylaPropertyTriggers, 1, isEnabled);
                        break;
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                mErrorListener.onErrorResponse(error);
            }
        });
    }

    private void createTrigger(final Boolean isEnabled) {
        AylaPropertyTrigger trigger = new AylaPropertyTrigger();
        trigger.setBaseType(mProperty.getBaseType());
        // A disabled trigger is still created together with its app; updateTriggerFor, by
        // contrast, skips app work when disabled.
        trigger.setActive(isEnabled);
        // Compares the property value against the fixed value 1 using >=.
        trigger.setTriggerType("compare_absolute");
        trigger.setCompareType(">=");
        trigger.setValue("1");
        // The device nickname is the getDsn() value prefixed with dn_.
        trigger.setDeviceNickname(("dn_" + mDevice.getDsn()));
        trigger.setPropertyNickname("FGLair_email_trigger");

        mProperty.createTrigger(trigger, new Response.Listener<AylaPropertyTrigger>() {
            @Override
            public void onResponse(AylaPropertyTrigger aylaPropertyTrigger) {
                // The app can be attached only after the server has returned the created trigger.
                createTriggerAppFor(aylaPropertyTrigger);
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                mErrorListener.onErrorResponse(error);
            }
        });
    }

    /**
     * The recursion happens inside callbacks, so each delete waits for the previous one. The array
     * must be non-empty, which create() checks before calling.
     */
    private void deleteAllAndCreateTriggerFor(final AylaPropertyTrigger[] triggers, final int index, final Boolean isEnabled) {
        AylaLog.d(TAG, "[deleteAllAndCreateTriggerFor] index: " + index);
        AylaPropertyTrigger trigger = triggers[index];
        mProperty.deleteTrigger(trigger, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
            @Override
            public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse) {
                // True when index is the last position. For example, with three triggers, the
                // callback for index 2 sees 3 > 2 and moves on to creation.
                if ((index + 1) > triggers.length - 1) {
                    AylaLog.d(TAG, "[deleteAllAndCreateTriggerFor]Deleted all. next create.");
                    createTrigger(isEnabled);
                } else {
                    deleteAllAndCreateTriggerFor(triggers, (index + 1), isEnabled);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                mErrorListener.onErrorResponse(error);
            }
        });
    }

    private void updateTriggerFor(final AylaPropertyTrigger trigger, final Boolean isEnabled) {
        // Changes the fetched trigger in place before sending it.
        trigger.setActive(isEnabled);

        mProperty.updateTrigger(trigger, new Response.Listener<AylaPropertyTrigger>() {
            @Override
            public void onResponse(AylaPropertyTrigger aylaPropertyTrigger) {
                // When disabled, the existing apps are left untouched and success is reported
                // right away.
                if (!isEnabled) {
                    mListener.onResponse();
                } else {
                    fetchAndUpdateTriggerAppFor(aylaPropertyTrigger);
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                mErrorListener.onErrorResponse(error);
            }
        });
    }

    private void deleteUnnecessaryTriggersFor(final AylaPropertyTrigger[] triggers, final int index, final Boolean isEnabled) {
        AylaLog.d(TAG, "[deleteUnnecessaryTriggersFor] index: " + index);
        // Past the end means every extra trigger is gone; index equals triggers.length here.
        if (index > triggers.length - 1) {
            updateTriggerFor(triggers[0], isEnabled);
        } else {
            AylaPropertyTrigger trigger = triggers[index];
            mProperty.deleteTrigger(trigger, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse) {
                    deleteUnnecessaryTriggersFor(triggers, (index + 1), isEnabled);
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    mErrorListener.onErrorResponse(error);
                }
            });
        }
    }

    private void createTriggerAppFor(AylaPropertyTrigger trigger) {
        // The new app is filled from the stored template fields and the owner contact.
        trigger.createApp(setupTriggerApp(new AylaPropertyTriggerApp()), new Response.Listener<AylaPropertyTriggerApp>() {
            @Override
            public void onResponse(AylaPropertyTriggerApp aylaPropertyTriggerApp) {
                mListener.onResponse();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                mErrorListener.onErrorResponse(error);
            }
        });
    }

    private void updateTriggerAppFor(final AylaPropertyTrigger trigger, final AylaPropertyTriggerApp app) {
        trigger.updateApp(setupTriggerApp(app), new Response.Listener<AylaPropertyTriggerApp>() {
            @Override
            public void onResponse(AylaPropertyTriggerApp aylaPropertyTriggerApp) {
                mListener.onResponse();
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                mErrorListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Same pattern as deleteUnnecessaryTriggersFor: starting at index 1, it deletes apps one at a
     * time, then updates triggerApps[0].
     */
    private void deleteUnnecessaryTriggerAppsFor(final AylaPropertyTrigger trigger, final AylaPropertyTriggerApp[] triggerApps, final int index) {
        if (index > triggerApps.length - 1) {
            updateTriggerAppFor(trigger, triggerApps[0]);
        } else {
            trigger.deleteApp(triggerApps[index], new Response.Listener<AylaAPIRequest.EmptyResponse>() {
                @Override
                public void onResponse(AylaAPIRequest.EmptyResponse emptyResponse) {
                    deleteUnnecessaryTriggerAppsFor(trigger, triggerApps, (index + 1));
                }
            }, new ErrorListener() {
                @Override
                public void onErrorResponse(AylaError error) {
                    mErrorListener.onErrorResponse(error);
                }
            });
        }
    }

    private void fetchAndUpdateTriggerAppFor(final AylaPropertyTrigger trigger) {
        trigger.fetchApps(new Response.Listener<AylaPropertyTriggerApp[]>() {
            @Override
            public void onResponse(AylaPropertyTriggerApp[] aylaPropertyTriggerApps) {
                // Reduces the apps to exactly one: none leads to creation, one to an update, and
                // more to deleting the extras first.
                switch (aylaPropertyTriggerApps.length) {
                    case 0:
                        createTriggerAppFor(trigger);
                        break;
                    case 1:
                        AylaPropertyTriggerApp app = aylaPropertyTriggerApps[0];
                        updateTriggerAppFor(trigger, app);
                        break;
                    default:
                        deleteUnnecessaryTriggerAppsFor(trigger, aylaPropertyTriggerApps, 1);
                        break;
                }
            }
        }, new ErrorListener() {
            @Override
            public void onErrorResponse(AylaError error) {
                mErrorListener.onErrorResponse(error);
            }
        });
    }

    /**
     * Fills the given app in place and returns it, so it serves both new and fetched apps.
     */
    private AylaPropertyTriggerApp setupTriggerApp(AylaPropertyTriggerApp app) {
        AylaEmailTemplate template = new AylaEmailTemplate();

        template.setEmailTemplateId(mEmailTemplateId);
        template.setEmailSubject(mEmailSubject);
        template.setEmailBodyHtml(mEmailBody);

        // Taken from the shared store; it must be non-null because its name and email are read
        // below.
        AylaContact contact = FGLStore.getInstance().getOwnerContact();
        app.setEmailTemplate(template);
        app.setNickname("Email");
        // Passes the property's display name and the contact's first name along with the template.
        app.configureAsEmail(contact, mProperty.getDisplayName(), contact.getFirstname(), template);
        app.setEmailAddress(contact.getEmail());

        return app;
    }
}
