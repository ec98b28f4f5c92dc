// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

public class AylaEmailTemplate {
    private String emailTemplateId;
    private String emailSubject;
    private String emailBodyHtml;

    public void setEmailTemplateId(String emailTemplateId) {
        this.emailTemplateId = emailTemplateId;
    }

    public void setEmailSubject(String emailSubject) {
        this.emailSubject = emailSubject;
    }

    public void setEmailBodyHtml(String emailBodyHtml) {
        this.emailBodyHtml = emailBodyHtml;
    }

    public String getEmailTemplateId() {
        return emailTemplateId;
    }

    public String getEmailSubject() {
        return emailSubject;
    }

    public String getEmailBodyHtml() {
        return emailBodyHtml;
    }
}
