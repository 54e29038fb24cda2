package com.zalrebex.zangi.core.endtoend;

/**
 * A peer's public keys handed to the native engine to open a session with that peer.
 */
public class SendKeys {
    public String identityKeyPublic;
    public String signedKeyPublic;
    public String signedPreKeySignature;
    public String sessionKeyPublic;
    public int signedPreKeyId;
    public int sessionPreKeyId;
    public int registrationId;

    public SendKeys(SendKeysJson json) {
        identityKeyPublic = json.identityKeyPublic;
        signedKeyPublic = json.signedKeyPublic;
        signedPreKeySignature = json.signedPreKeySignature;
        sessionKeyPublic = json.sessionKeyPublic;
        signedPreKeyId = json.signedPreKeyId;
        sessionPreKeyId = json.sessionPreKeyId;
        registrationId = json.registrationId;
    }
}
