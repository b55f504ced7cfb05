package com.calmetra.wmc.capabilities;

import android.os.Parcel;
import android.os.Parcelable;

import com.dortatra.wcl.Feature;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.UserAgentDefines;
import com.calmetra.wmc.config.ConfigurationCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contains all the information about the capabilities of remote contact.
 *
 * <p>A capability is a feature, content type or other service supported by the vendor, which can
 * be used for customization or branding purposes.
 */
public class Capabilities implements Parcelable {

    /**
     * Capabilities object
     */
    private com.dortatra.wcl.Capabilities apiCapabilities;

    /**
     * Interface used to allow the creator of a parcelable to provide instances of the class to other processes.
     */
    public static final Creator<Capabilities> CREATOR = new Creator<Capabilities>() {

        /**
         * Create a new instance of the Parcelable class, instantiating it from the given Parcel whose data had
         * previously been written by Parcelable.writeToParcel(Parcel, int).
         *
         * @param source The Parcel to read the object's data from.
         *
         * @return Returns a new instance of the Parcelable class.
         */
        @Override
        public Capabilities createFromParcel(Parcel source) {
            // Reads back what writeToParcel wrote, so the two must stay in step.
            return new Capabilities(source);
        }

        /**
         * Create a new array of the Parcelable class.
         *
         * @param size Size of the array.
         *
         * @return Returns an array of the Parcelable class, with every entry initialized to null.
         */
        @Override
        public Capabilities[] newArray(int size) {
            return new Capabilities[size];
        }
    };

    /**
     * Description of the kinds of special objects contained in this Parcelable instance's marshaled representation.
     *
     * @return 0, as this object contains no special objects.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the wrapped object is written, as one Serializable. Any field added here must be
        // read back in the Parcel constructor in the same order.
        dest.writeSerializable(apiCapabilities);
    }

    /**
     * Obtains the Capabilities object instance from the Parcel.
     *
     * @param source Previously constructed Parcel object.
     */
    private Capabilities(Parcel source) {
        apiCapabilities = (com.dortatra.wcl.Capabilities)source.readSerializable();
    }

    /**
     * Creates a new instance of Capabilities
     */
    public Capabilities() {
    }

    /**
     * Creates a new instance of Capabilities
     *
     * @param token Capabilities object instance from where to instantiate this class.
     */
    public Capabilities(com.dortatra.wcl.Capabilities token) {
        // Most methods dereference the wrapped object without a null check. An instance from the
        // no-argument constructor, or one built from a null token, throws on its first query.
        apiCapabilities = token;
    }

    /**
     * Checks if the capabilities contain a given feature.
     *
     * @param service Service to check supported features.
     *
     * @return True if at least one of the service's features is enabled.
     */
    private boolean hasFeature(CapabilityService service) {
        boolean hasFeature = false;

        // SHARE is not looked up by feature name. It is derived from file transfer, geolocation
        // push and vCard share instead.
        if (service == CapabilityService.SHARE) {
            hasFeature = hasShare();
        } else {
            // Verify if at least one of the features is enabled
            for (String feature : service.getFeatureNames()) {
                Feature tryllo = new Feature(feature);
                // A feature counts only when its key is in the map and is mapped to true. A
                // missing key counts as unavailable.
                if (apiCapabilities.getFeaturesF().containsKey(tryllo) && apiCapabilities.getFeaturesF()
                    .get(tryllo) == true) {
                    hasFeature = true;
                    // One enabled feature name is enough, so the rest are not checked.
                    break;
                }
            }
        }
        return hasFeature;
    }

    /**
     * Gets the URI of the capabilities.
     *
     * @return The URI of the capabilities.
     */
    public URI getUri() {
        return apiCapabilities.getUri();
    }

    /**
     * Gets the last update date of the Capabilities object instance.
     *
     * @return The last update date of the Capabilities object instance.
     */
    public Date getLastUpdate() {
        return apiCapabilities.getLastupdated();
    }

    /**
     * Gets the map containing the features.
     *
     * @return The map containing the features.
     */
    public Map<Feature, Boolean> getFeatures() {
        return apiCapabilities.getFeaturesF();
    }

    /**
     * Checks if the remote contact is RCS-e capable.
     *
     * @return True if contact is RCS-e capable.
     */
    public boolean isRCSe() {
        return hasFeature(CapabilityService.RCSE_ENABLED);
    }

    /**
     * Checks if the remote contact is currently registered in RCS-e.
     *
     * @return True if contact is currently registered in RCS-e.
     */
    public boolean isRegistered() {
        // Registration is decided by the status code alone, whatever the features say.
        return apiCapabilities.getStatus() == UserAgentDefines.UAStatusCode.UA_SC_OK;
    }

    /**
     * Checks if the remote contact supports IP Voice Call.
     *
     * @return True if the remote contact supports IP Voice Call.
     */
    public boolean hasVOIPCall() {
        return hasFeature(CapabilityService.IP_VOICE_CALL);
    }

    /**
     * Checks if the remote contact supports IP Video Call.
     *
     * @return True if the remote contact supports IP Video Call.
     */
    public boolean hasVideoOIPCall() {
        return hasFeature(CapabilityService.IP_VIDEO_CALL);
    }

    /**
     * Checks if the remote contact supports Image Share during a call.
     *
     * @return True if the remote contact supports Image Share during a call.
     */
    public boolean hasImageShare() {
        return hasFeature(CapabilityService.IMAGE_SHARE);
    }

    /**
     * Checks if the remote contact supports Video Share during a call.
     *
     * @return True if the remote contact supports Video Share during a call.
     */
    public boolean hasVideoShare() {
        return hasFeature(CapabilityService.VIDEO_SHARE);
    }

    /**
     * Checks if the remote contact supports Instant Messaging.
     *
     * @return True if the remote contact supports Instant Messaging, false otherwise.
     */
    public boolean hasIm() {
        // Chat needs the IM feature and an online contact. When chat to offline users is
        // configured, any RCS-e contact also qualifies, registered or not.
        return (hasFeature(CapabilityService.IM) && isOnline()) ||
            (isRCSe() && ConfigurationCache.INSTANCE.isChatToOfflineAvailable());
    }

    /**
     * Checks if the contact is connected in RCS-e.
     * <p>
     * A contact is only online if it is RCS-e, currently registered and not flagged as joyn offline
     *
     * @return True if the contact is online. False otherwise.
     */
    public boolean isOnline() {
        // All three must hold: status OK, the RCS-e feature enabled, and the joyn offline feature
        // absent or false.
        return (apiCapabilities.getStatus() == UserAgentDefines.UAStatusCode.UA_SC_OK) &&
            isRCSe() && !hasFeature(CapabilityService.JOYN_OFFLINE);
    }

    /**
     * Checks if the remote contact supports File Transfer.
     *
     * @return True if the remote contact supports File Transfer.
     */
    public boolean hasFileTransfer() {
        // Unlike hasIm, the feature alone is enough here and the contact need not be online. An
        // offline RCS-e contact also qualifies when configured.
        return hasFeature(CapabilityService.FILE_TRANSFER)
            || (isRCSe() && ConfigurationCache.INSTANCE.isFileTransferToOfflineAvailable());
    }

    /**
     * Checks if the remote contact supports Geolocation Push.
     *
     * @return True if the remote contact supports Geolocation Push.
     */
    public boolean hasGeoLocationPush() {
        return hasFeature(CapabilityService.GEOLOCATION_PUSH);
    }

    /**
     * Checks if the remote contact supports the contact vCard push.
     *
     * @return True if the remote contact supports vCard push.
     */
    public boolean hasShareVCard() {
        // vCard push is offered only when both chat and file transfer are.
        return hasIm() && hasFileTransfer();
    }

    /**
     * Checks if the remote contact supports any of the features under Share.
     *
     * @return True if the remote contact supports any feature under Share.
     */
    public boolean hasShare() {
        // hasFeature(SHARE) delegates here, so this method must never go through hasFeature(SHARE)
        // or the two would recurse.
        return (hasFileTransfer() || hasGeoLocationPush() || hasShareVCard());
    }

    /**
     * Checks if the remote contact supports Call Composer.
     *
     * @return True if the remote contact supports Call Composer.
     */
    public boolean hasCallComposer() {
        return hasFeature(CapabilityService.CALL_COMPOSER);
    }

    /**
     * Checks if the device has the feature according to a given mime type.
     *
     * @param mimetype Mime type which represents feature.
     *
     * @return True if the device has the feature, false otherwise.
     */
    public boolean hasMimeType(String mimetype) {
        // A null or unknown mime type gives false. Most types come in pairs, where the second form
        // is the negation of the first. vCard has only the negated form.
        boolean result = false;

        if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.ipvoicecall".equals(mimetype)) {
            result = hasVOIPCall();
        } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.noipvoicecall".equals(mimetype)) {
            result = !hasVOIPCall();
        } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.ipvideocall".equals(mimetype)) {
            result = hasVideoOIPCall();
        } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.noipvideocall".equals(mimetype)) {
            result = !hasVideoOIPCall();
        } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.chat".equals(mimetype)) {
            result = hasIm();
        } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.nochat".equals(mimetype)) {
            result = !hasIm();
        } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.filetransfer".equals(mimetype)) {
            result = hasFileTransfer();
        } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.nofiletransfer".equals(mimetype)) {
            result = !hasFileTransfer();
        } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.geopush".equals(mimetype)) {
            result = hasGeoLocationPush();
        } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.nogeopush".equals(mimetype)) {
            result = !hasGeoLocationPush();
        } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.novcard".equals(mimetype)) {
            result = !hasShareVCard();
        } else if ("vnd.android.cursor.item/vnd.it.fastweb.tryllo.call".equals(mimetype)) {
            // The plain call type is true whatever the capabilities hold.
            result = true;
        }

        return result;
    }

    /**
     * Gets the date where the contact was seen online in RCS-e.
     *
     * @return Date where the contact was seen online in RCS-e
     */
    public Date getLastActiveDate() {
        return apiCapabilities.getLastActiveDate();
    }

    /**
     * Provides a hash code value for the object.
     *
     * @return An integer hash code value.
     */
    @Override
    public int hashCode() {
        // The hash uses the same four fields that equals compares: features, last update, status
        // and URI. Equal objects therefore hash alike. The last active date is in neither.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((apiCapabilities.getFeaturesF() == null) ? 0 : apiCapabilities.getFeaturesF()
            .hashCode());
        result = prime * result + ((apiCapabilities.getLastupdated() == null) ? 0 : apiCapabilities.getLastupdated()
            .hashCode());
        result = prime * result + ((apiCapabilities.getStatus() == null) ? 0 : apiCapabilities.getStatus().hashCode());
        result = prime * result + ((apiCapabilities.getUri() == null) ? 0 : apiCapabilities.getUri().hashCode());
        return result;
    }

    /**
     * Provides a value for the object.
     * <p>
     * The returned value is a String representation of the object state.
     *
     * @return The String with the object representation.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Capabilities [peer=").append(getUri()).append(", lastUpdate=").append(getLastUpdate())
            .append(", lastActive=").append(getLastActiveDate());
        List<String> features = new ArrayList<>();
        Set<Map.Entry<Feature, Boolean>> featuresEntries = getFeatures().entrySet();
        for (Map.Entry<Feature, Boolean> entry : featuresEntries) {
            // Only features mapped to true are listed; disabled entries are left out of the text.
            if (entry.getValue()) {
                features.add(entry.getKey().getDescriptor());
            }
        }
        builder.append(", features=").append(features);
        return builder.toString();
    }

    /**
     * Indicates whether some object is "equal to" the objects received as parameter.
     *
     * @param obj Object reference implementing the equals.
     *
     * @return True if the the object is "equal to" the objects received, False otherwise.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // The classes must match exactly, so a subclass instance is never equal to this one.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Capabilities other = (Capabilities) obj;
        if (apiCapabilities.getFeaturesF() == null) {
            if (other.apiCapabilities.getFeaturesF() != null) {
                return false;
            }
        } else if (!apiCapabilities.getFeaturesF().equals(other.apiCapabilities.getFeaturesF())) {
            return false;
        }
        if (apiCapabilities.getLastupdated() == null) {
            if (other.apiCapabilities.getLastupdated() != null) {
                return false;
            }
        } else if (!apiCapabilities.getLastupdated().equals(other.apiCapabilities.getLastupdated())) {
            return false;
        }
        // Status is compared with == rather than equals, as in isRegistered and isOnline.
        if (apiCapabilities.getStatus() != other.apiCapabilities.getStatus()) {
            return false;
        }
        if (apiCapabilities.getUri() == null) {
            if (other.apiCapabilities.getUri() != null) {
                return false;
            }
        } else if (!apiCapabilities.getUri().equals(other.apiCapabilities.getUri())) {
            return false;
        }
        return true;
    }
}
