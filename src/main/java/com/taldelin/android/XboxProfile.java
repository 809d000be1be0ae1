/*
 * Wraps a profile UUID as a handle to profiles stored by native code. Static methods list
 * profiles, fetch, switch or delete the current one, and run a connection test. Instance accessors
 * read or write named fields of the profile with that UUID. An instance stores nothing but the
 * UUID, so every getter reads native storage. Two instances with equal UUIDs are equal and refer
 * to the same stored profile.
 */
package com.taldelin.android;

public class XboxProfile {

    /**
     * equals and hashCode use only this value, so it must be non-null.
     */
    private String profileUuid;

    private static native String[] profileManagerGetProfileList();
    private static native String profileManagerGetCurrentProfileUUID();
    private static native void profileManagerSetCurrentProfileUUID(String inUuid);
    private static native void profileManagerDeleteProfileUUID(String inUuid);
    public static native int profileRefreshMSALogin(String uuid, String daToken, String sessionKey, String tokenCreation, String tokenExpiry);
    private static native void setProfileField(String uuid, String fieldName, String value);
    private static native String getProfileField(String uuid, String fieldName);

    public static native XboxNativeBridge.XboxConnectResult profileTestConnection(String inUuid);

    public XboxProfile(String inUuid) {
        profileUuid = inUuid;
    }

    public int refreshMsaLogin(String daToken, String sessionKey, String tokenCreation, String tokenExpiry){
        return profileRefreshMSALogin(profileUuid, daToken, sessionKey, tokenCreation, tokenExpiry);
    }

    public static XboxProfile getCurrentProfile()
    {
        String currentUUID = profileManagerGetCurrentProfileUUID();
        // With no current profile the caller gets null, not a handle.
        if (currentUUID == null)
            return null;
        return new XboxProfile(currentUUID);
    }

    public static void deleteProfile(XboxProfile profile)
    {
        profileManagerDeleteProfileUUID(profile.profileUuid);
    }

    public static void setCurrentProfile(XboxProfile profile)
    {
        profileManagerSetCurrentProfileUUID(profile.profileUuid);
    }

    public static XboxProfile[] getProfiles()
    {
        // One handle per UUID, in the order native code lists them; an empty list gives an empty
        // array.
        String[] uuids = profileManagerGetProfileList();
        XboxProfile[] profiles = new XboxProfile[uuids.length];
        for (int i=0; i<uuids.length; i++) {
            profiles[i] = new XboxProfile(uuids[i]);
        }
        return profiles;
    }

    public String getUuid() {
        return profileUuid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes instead of using instanceof, so a subclass instance is never
        // equal to an XboxProfile.
        if (o == null || o.getClass() != XboxProfile.class) return false;
        XboxProfile objAsProfile = (XboxProfile)o;
        // Compares by content, so handles built separately for the same UUID are equal.
        return objAsProfile.profileUuid.contentEquals(profileUuid);
    }

    @Override
    public int hashCode() {
        return profileUuid.hashCode();
    }

    public String getProfileName() {
        return getProfileField(profileUuid, "profileName");
    }

    public void setProfileName(String newProfileName) {
        setProfileField(profileUuid, "profileName", newProfileName);
    }

    public String getVideoQuality() {
        return getProfileField(profileUuid, "videoQuality");
    }

    public void setVideoQuality(String newQuality) {
        setProfileField(profileUuid, "videoQuality", newQuality);
    }

    public String getManualXboxIp() {
        // The stored field name ends in upper-case "IP", unlike this method's name, and the two
        // must not be confused when adding fields.
        return getProfileField(profileUuid, "manualXboxIP");
    }

    public void setManualXboxIp(String newIp) {
        setProfileField(profileUuid, "manualXboxIP", newIp);
    }

    public String getGamerTag() { return getProfileField(profileUuid, "gamerTag"); }

    public String getXboxName() {
        return getProfileField(profileUuid, "xboxName");
    }

    public String getXboxDeviceId() {
        return getProfileField(profileUuid, "xboxDeviceID");
    }

    /**
     * Tests this profile's connection, whether or not it is the current profile.
     */
    public XboxNativeBridge.XboxConnectResult testConnection() { return profileTestConnection(profileUuid); }
}
