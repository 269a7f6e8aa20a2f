/*
 * Holds the client-side state of one meeting, parsed from a bcmeet link: host, port, path, auth
 * token, the local participant id and the conference id. Updates split the local user (self,
 * matched by that id) from everyone else, who are kept in a map keyed by participant id.
 * getParticipants turns that map into an ordered roster. Dial-in numbers are grouped by country
 * display name, and the last chosen country is kept in default shared preferences. The other
 * fields are flags and views for call, mute, video and sharing state, set and read from outside.
 */
package org.belrito.livemeeting.common.meeting;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.TextureView;

import com.belrito.livemeeting.ConferenceStateEvent;
import com.belrito.livemeeting.GetServicesResponse.PSTN;
import com.belrito.livemeeting.Participant;
import com.belrito.livemeeting.SessionConfig;
import com.belrito.livemeeting.VersionControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.belrito.livemeeting.common.util.ImageLoader;

public class Meeting {

    /**
     * Values 0 to 5 kept in callState; IdleStateManager compares only against
     * CALL_STATE_CONNECTED.
     */
    public static final int CALL_STATE_NEW = 0;
    public static final int CALL_STATE_CONNECTING = 1;
    public static final int CALL_STATE_CONNECTED = 2;
    public static final int CALL_STATE_DISCONNECTING = 3;
    public static final int CALL_STATE_DISCONNECTED = 4;
    public static final int CALL_STATE_USER_DISCONNECTED = 5;

    // Meeting links use the bcmeet scheme; the connection URI uses wss instead.
    private final static String APP_SCHEMA = "bcmeet";
    private final static String MEETING_SCHEMA = "wss";

    /**
     * Query parameter names read by the constructor and written back by both URI builders.
     */
    private static final String AUTH_PARAMETER = "auth";
    private static final String PARTICIPANT_ID_PARAMETER = "participantID";

    private final Uri originalUri;
    private final String scheme;
    private final String host;
    private final String path;
    private final String token;
    private final String id;
    /**
     * Last path segment of the link, e.g. "123" for path "/conf/123".
     */
    private final String conferenceId;
    private final int port;
    // Key: avatar URL. Value: bitmap loaded from this URL.
    private final HashMap<String, Bitmap> avatars = new HashMap<String, Bitmap>();
    /**
     * Everyone except self, keyed by participant id; only participants with at least one service
     * stay in it.
     */
    private final HashMap<String, MeetingParticipant> participants = new HashMap<String, MeetingParticipant>();
    /**
     * Country display name mapped to its dial-in entries; rebuilt by setPstn.
     */
    private final HashMap<String, ArrayList<PSTN>> dialInNumbers = new HashMap<String, ArrayList<PSTN>>();
    private SessionConfig config;
    private String sipUri;
    private String guestName;
    private int callState = CALL_STATE_NEW;
    private boolean isVideoMuted = true;
    // Current local mute state.
    private boolean isLocalMute = true;
    // Stores last value of local mute.
    private boolean lastLocalMute = false;
    private MeetingParticipant self;
    private boolean isActiveSharing;
    private boolean isActiveVideo;
    private String sharingUri;
    private TextureView sharingView;

    private VersionControl.UpgradeInfo versionControl;

    private boolean isClientConfigured;
    private boolean isServerConfigured;
    private boolean isOnHold;
    private boolean isStarted;
    private boolean isDownloading;

    /**
     * String.split drops trailing empty pieces, so "/conf/123/" still gives "123" as the
     * conference id. port is -1 when the link has none, and token or id is null when its parameter
     * is absent.
     */
    public Meeting(final Uri uri) {
        this.originalUri = uri;
        scheme = uri.getScheme();
        host = uri.getHost();
        path = uri.getPath();
        String[] parts = path.split("/");
        conferenceId = parts[parts.length - 1];
        port = uri.getPort();
        token = uri.getQueryParameter(AUTH_PARAMETER);
        id = uri.getQueryParameter(PARTICIPANT_ID_PARAMETER);
    }

    /**
     * Only an exact, case-sensitive "bcmeet" scheme counts; the host and parameters are not
     * checked.
     */
    public boolean isValidMeeting() {
        return APP_SCHEMA.equals(scheme);
    }

    public String getMeetingUri() {
        // Rebuilds the link with wss, with the port only when the link has one (getPort gives -1 when not).
        // A null token or id appears as the text "null".
        return MEETING_SCHEMA + "://" + host + (port == -1 ? "" : ":" + port) + path + "?" + AUTH_PARAMETER + "=" + token + "&" + PARTICIPANT_ID_PARAMETER + "=" + id;
    }

    public String getMeetingObfuscatedUri() {
        StringBuilder sb = new StringBuilder();
        sb.append(MEETING_SCHEMA).append("://").append(host).append(port == -1 ? "" : ":" + port).append(path);
        if (!TextUtils.isEmpty(token)) {
            sb.append("?").append(AUTH_PARAMETER).append("=").append("*************");
        }
        sb.append(TextUtils.isEmpty(token) ? "?" : "&").append(PARTICIPANT_ID_PARAMETER).append("=").append(id);
        return sb.toString();
    }

    public VersionControl.UpgradeInfo getVersionControl() {
        return versionControl;
    }

    public void setVersionControl(VersionControl.UpgradeInfo versionControl) {
        this.versionControl = versionControl;
    }

    public String getGuestName() {
        return guestName;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    /**
     * Returns "" until self is known. A guest gets the name from setGuestName (null if never set);
     * anyone else gets the profile name, or "" when there is no profile.
     */
    public String getDisplayName() {
        MeetingParticipant self = getSelf();
        return (self != null) ? MeetingParticipant.TYPE_GUEST.equals(self.getType()) ? guestName : (self.getProfile() != null) ? self.getProfile().getName() : "" : "";
    }

    public MeetingParticipant getSelf() {
        return self;
    }

    /**
     * self must already be set, because the id is compared with self first; ids that match no one
     * are ignored.
     */
    public void updateMuteStatus(final String participantId, boolean muted) {
        if (participantId.equals(self.getParticipantId())) {
            self.setMuted(muted);
        } else {
            MeetingParticipant participant = participants.get(participantId);
            if (participant != null) {
                participant.setMuted(muted);
            }
        }
    }

    /**
     * @return true if new participant was added.
     */
    public boolean updateParticipant(MeetingParticipant participant) {
        // The link's participant id marks self: it replaces self and never enters the map, so the
        // result is false. Others are added or replaced while they have any service, and removed
        // otherwise. The result is true only when put found no earlier entry for that id. The
        // profile must be non-null because its avatar URL is passed to ImageLoader.
        boolean result = false;
        if (participant.getParticipantId().equals(id)) {
            self = participant;
            ImageLoader.getAvatar(participant.getProfile().getAvatarUrl());
        } else {
            if (participant.isInMeeting()) {
                result = participants.put(participant.getParticipantId(), participant) == null;
                ImageLoader.getAvatar(participant.getProfile().getAvatarUrl());
            } else {
                result = false;
                participants.remove(participant.getParticipantId());
            }
        }
        return result;
    }

    public void updateConferenceState(final ConferenceStateEvent event) {
        Participant[] participants = event.getParticipants();
        // Clearing first means anyone missing from the event drops out. self is not cleared and is
        // replaced only if the event includes it.
        this.participants.clear();
        for (Participant p : participants) {
            MeetingParticipant participantWrapper = new MeetingParticipant(p);
            updateParticipant(participantWrapper);
        }
        setConfig(event.getSessionConfig());
    }

    public void setConfig(SessionConfig config) {
        if (config != null) {
            this.config = config;
        }
    }

    public SessionConfig getConfig() {
        return this.config;
    }

    /**
     * Builds the roster from a copy of the map in this order: owners of any type, then type
     * participant, then guest, then everything else, pstn included. Each group is sorted by
     * profile name with case-sensitive String.compareTo. self is added to the owner group: first
     * if an owner, last otherwise. For example, owners B and A, user C and non-owner self S give
     * [A, B, S, C]. self must be set first.
     */
    public ArrayList<MeetingParticipant> getParticipants() {
        ArrayList<MeetingParticipant> owners = new ArrayList<MeetingParticipant>();
        ArrayList<MeetingParticipant> users = new ArrayList<MeetingParticipant>();
        ArrayList<MeetingParticipant> guests = new ArrayList<MeetingParticipant>();
        ArrayList<MeetingParticipant> pstns = new ArrayList<MeetingParticipant>();
        for (MeetingParticipant p : new ArrayList<MeetingParticipant>(participants.values())) {
            if (p.getProfile().getIsOwner()) {
                owners.add(p);
            } else if (MeetingParticipant.TYPE_PARTICIPANT.equals(p.getType())) {
                users.add(p);
            } else if (MeetingParticipant.TYPE_GUEST.equals(p.getType())) {
                guests.add(p);
            } else {
                pstns.add(p);
            }
        }
        // sorting by names inside each group
        Comparator<MeetingParticipant> comparator = new Comparator<MeetingParticipant>() {
            @Override
            public int compare(MeetingParticipant lhs, MeetingParticipant rhs) {
                return lhs.getProfile().getName().compareTo(rhs.getProfile().getName());
            }
        };
        Collections.sort(owners, comparator);
        Collections.sort(users, comparator);
        Collections.sort(guests, comparator);
        Collections.sort(pstns, comparator);
        if (self.getProfile().getIsOwner()) {
            // add self at the start of organizers list
            owners.add(0, self);
        } else {
            // add self at the end of organizers list
            owners.add(self);
        }
        owners.addAll(users);
        owners.addAll(guests);
        owners.addAll(pstns);
        return owners;
    }

    public String getSipUri() {
        return sipUri;
    }

    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }

    /**
     * Replaces all numbers. A locale like "en_US" is grouped under its country name in the device
     * language ("United States"). Null entries and those with a null locale or no "_" are dropped. "en_CA" and
     * "fr_CA" share one list.
     */
    public void setPstn(PSTN[] pstn) {
        dialInNumbers.clear();
        if (pstn != null && pstn.length > 0) {
            for (PSTN conferenceInfo : pstn) {
                String key = conferenceInfo != null ? conferenceInfo.getLocale() : null;
                if (key != null) {
                    String[] parts = key.split("_");
                    // Only the first two pieces are used, so "en_US_x" groups with "en_US"; within
                    // a country, entries keep their input order.
                    if (parts.length >= 2) {
                        Locale locale = new Locale(parts[0], parts[1]);
                        String countryName = locale.getDisplayCountry();
                        ArrayList<PSTN> list = dialInNumbers.get(countryName);
                        if (list == null) {
                            list = new ArrayList<PSTN>();
                            dialInNumbers.put(countryName, list);
                        }
                        list.add(conferenceInfo);
                    }
                }
            }
        }
    }

    /**
     * Country names in plain String order (case-sensitive, not locale collation); empty when
     * setPstn kept no entry.
     */
    public String[] getPstnLocales() {
        ArrayList<String> locales = new ArrayList<String>();
        for (String key : dialInNumbers.keySet()) {
            locales.add(key);
        }
        Collections.sort(locales);
        return locales.toArray(new String[locales.size()]);
    }

    /**
     * Numbers for one country in the order setPstn received them; an unknown name gives an empty
     * array.
     */
    public String[] getPstnNumbersForLocale(String countryName) {
        ArrayList<String> numbers = new ArrayList<String>();
        ArrayList<PSTN> list = dialInNumbers.get(countryName);
        if (list != null && !list.isEmpty()) {
            for (PSTN conferenceInfo : list) {
                numbers.add(conferenceInfo.getNumber());
            }
        }
        return numbers.toArray(new String[numbers.size()]);
    }

    /**
     * Picks the country through getPstnDefaultSelection. Returns defaultNumber if that country
     * lists it, otherwise the country's first number, and "" when there are no countries. E.g.
     * with numbers ["1", "2"], default "2" returns "2" and default "9" returns "1".
     */
    public String getPstnDefaultNumber(Context context, String defaultNumber) {
        String[] countries = getPstnLocales();
        if (countries != null && countries.length > 0) {
            int i = getPstnDefaultSelection(context, countries);
            String[] numbers = getPstnNumbersForLocale(countries[i]);
            if (numbers != null && numbers.length > 0) {
                if (!TextUtils.isEmpty(defaultNumber)) {
                    for (String number : numbers) {
                        if (number.equals(defaultNumber)) {
                            return number;
                        }
                    }
                }
                return numbers[0];
            }
        }
        return "";
    }

    /**
     * Uses the country saved by setPstnDefaultCountry, or failing that the device locale's country
     * name, and returns its index in countries, or 0 when it is not there. The names are display
     * names in the device language, so a name saved under another language no longer matches and
     * falls back to 0.
     */
    public int getPstnDefaultSelection(Context context, String[] countries) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String displayCountry = sharedPreferences.getString(LAST_USED_COUNTRY, null);
        if (displayCountry == null) {    // no country selected yet
            displayCountry = Locale.getDefault().getDisplayCountry();
        }

        int result = 0;
        for (int i = 0; i < countries.length; i++) {
            if (displayCountry.equals(countries[i])) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Stored under LAST_USED_COUNTRY; apply() writes to disk in the background.
     */
    public void setPstnDefaultCountry(Context context, String countryDisplayName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(LAST_USED_COUNTRY, countryDisplayName);
        edit.apply();
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public boolean isLocalMute() {
        return isLocalMute;
    }

    public void setLocalMute(boolean localMute) {
        isLocalMute = localMute;
    }

    /**
     * Muted flag of self, set through updateMuteStatus and separate from the local mute flag;
     * needs self to be set.
     */
    public boolean isRemoteMute() {
        return getSelf().isMuted();
    }

    public boolean isLastLocalMute() {
        return lastLocalMute;
    }

    public void setLastLocalMute(boolean lastLocalMute) {
        this.lastLocalMute = lastLocalMute;
    }

    public boolean isVideoMuted() {
        return isVideoMuted;
    }

    public void setVideoMuted(boolean videoMuted) {
        isVideoMuted = videoMuted;
    }

    public Bitmap getAvatar(String url) {
        return avatars.get(url);
    }

    /**
     * Null until setAvatar stores a bitmap under self's avatar URL; needs self to be set.
     */
    public Bitmap getOwnAvatar() {
        return avatars.get(getSelf().getProfile().getAvatarUrl());
    }

    /**
     * Keyed by URL; a later bitmap for the same URL replaces the earlier one.
     */
    public void setAvatar(String url, Bitmap bitmap) {
        avatars.put(url, bitmap);
    }

    public String getToken() {
        return token;
    }

    public String getId() {
        return id;
    }

    public String getConfId() {
        return conferenceId;
    }

    public boolean isActiveSharing() {
        return isActiveSharing;
    }

    public void setActiveSharing(boolean isActiveSharing) {
        this.isActiveSharing = isActiveSharing;
    }

    public boolean isActiveVideo() {
        return isActiveVideo;
    }

    public void setActiveVideo(boolean isActiveVideo) {
        this.isActiveVideo = isActiveVideo;
    }

    public String getSharingUri() {
        return sharingUri;
    }

    public void setSharingUri(String sharingUri) {
        this.sharingUri = sharingUri;
    }

    public TextureView getSharingView() {
        return sharingView;
    }

    public void setSharingView(TextureView sharingView) {
        this.sharingView = sharingView;
    }


    public void setClientConfigured(boolean clientConfigured) {
        isClientConfigured = clientConfigured;
    }

    public void setServerConfigured(boolean serverConfigured) {
        isServerConfigured = serverConfigured;
    }

    public void setOnHold(boolean onHold) {
        isOnHold = onHold;
    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    /**
     * All three flags start false, so both configured setters must be called with true, and a hold
     * blocks this until setOnHold(false).
     */
    public boolean isReadyToStart() {
        return isClientConfigured && isServerConfigured && !isOnHold;
    }

    public boolean isStarted() {
        return isStarted;
    }

    /**
     * One-way: nothing here clears isStarted again.
     */
    public void setStarted() {
        this.isStarted = true;
    }

    public Uri getOriginalUri() {
        return originalUri;
    }

    /**
     * Preference key shared by setPstnDefaultCountry and getPstnDefaultSelection.
     */
    private static final String LAST_USED_COUNTRY = "LAST_USED_COUNTRY";
}
