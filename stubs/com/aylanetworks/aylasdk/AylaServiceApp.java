// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

/** How a trigger or notification reaches a person: e-mail, SMS or push. */
public class AylaServiceApp {
    public enum NotificationType {
        SMS("sms"), EMail("email"), GooglePush("push_android");

        private final String value;

        NotificationType(String value) {
            this.value = value;
        }

        public String stringValue() {
            return value;
        }
    }

    /** The parameters of the app. */
    public static class ServiceAppParameters {
        public String contact_id;
        public String registration_id;
        public String message;
    }

    Integer key;
    private String nickname;
    private NotificationType notificationType;
    private final ServiceAppParameters parameters = new ServiceAppParameters();

    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public NotificationType getNotificationType() { return notificationType; }
    public void setNotificationType(NotificationType type) { this.notificationType = type; }
    public ServiceAppParameters getParameters() { return parameters; }
    public String getMessage() { return parameters.message; }

    /** The cloud here sends no mail, so nothing reads the template or the address back. */
    public void setEmailTemplate(AylaEmailTemplate template) {
    }

    public void setEmailAddress(String email) {
    }

    public void configureAsSMS(AylaContact contact, String message) {
        notificationType = NotificationType.SMS;
        parameters.contact_id = contact.getId() == null ? null : contact.getId().toString();
        parameters.message = message;
    }

    public void configureAsEmail(AylaContact contact, String message, String username, AylaEmailTemplate template) {
        notificationType = NotificationType.EMail;
        parameters.contact_id = contact.getId() == null ? null : contact.getId().toString();
        parameters.message = message;
    }

    public void configureAsPushAndroid(String registrationId, String message, String sound, String metaData) {
        notificationType = NotificationType.GooglePush;
        parameters.registration_id = registrationId;
        parameters.message = message;
    }
}
