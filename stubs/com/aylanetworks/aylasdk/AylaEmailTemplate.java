// Stand-in for the cloud SDK (com.aylanetworks.aylasdk), written from how this project calls it.
package com.aylanetworks.aylasdk;

/** The cloud here sends no mail, so nothing reads a template back. */
public class AylaEmailTemplate {
    public void setEmailTemplateId(String emailTemplateId) {
    }

    public void setEmailSubject(String emailSubject) {
    }

    public void setEmailBodyHtml(String emailBodyHtml) {
    }
}
