package com.zalrebex.zangi.core.endtoend;

/**
 * A peer's public keys as the key server returns them.
 */
public class SendKeysJson {
    public String identityKeyPublic;
    public String signedKeyPublic;
    public String signedPreKeySignature;
    public String sessionKeyPublic;
    public int signedPreKeyId;
    public int sessionPreKeyId;
    public int registrationId;
}
