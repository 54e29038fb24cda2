package com.zalrebex.zangi.core.endtoend;

/**
 * This user's end-to-end key set. The native engine fills it in CreateKeys and reads it back in
 * SetKeys and when sessions are made; the public halves are sent to the key server.
 */
public class UserSecurityKeys {
    public String identityKeyPublic;
    public String signedKeyPublic;
    public String signedPreKeySignature;
    public String sessionKeyPublic;
    public int signedPreKeyId;
    public int sessionPreKeyId;
    public int registrationId;
}
