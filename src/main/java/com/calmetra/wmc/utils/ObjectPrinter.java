/*
 * Renders app, library and Android objects as one-line debug strings of the form "Type
 * [name=value, ...]", with one static overload per type. Every overload returns the literal text
 * "null" for a null argument, so callers can log any of these values without checking first.
 * Composite objects reuse sibling overloads: an Intent prints its extras through the Bundle
 * overload, a capabilities list prints each entry through the single-capabilities overload, and
 * presence and contact records route their picture fields through the matching overload. The class
 * is abstract and holds no state, so it is used only through its static methods.
 */
package com.calmetra.wmc.utils;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.model.Marker;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.Capabilities;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.NABContact;
import com.dortatra.wcl.PresenceData;
import com.dortatra.wcl.TemplatedEntry;
import com.dortatra.wcl.VideoShare;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.upgradesystem.AppUpgradeManager;

import java.util.List;
import java.util.Set;

public abstract class ObjectPrinter {

    public static String toString(VideoShare videoShareData) {
        String text;
        if (videoShareData == null) {
            text = "null";
        } else {
            // Prints identity, peer, direction and state; these same four values appear in the
            // file transfer and call formats, so log lines for the three session kinds line up.
            text = "VideoShare [" + "getId=" + videoShareData.getId() + ", getPeer=" + videoShareData.getPeer() + ", getIncoming=" + videoShareData.getIncoming() + ", getState=" + videoShareData
                    .getState() + "]";
        }
        return text;
    }

    public static String toString(FileTransferInfo fileTransferInfo) {
        String text;
        if (fileTransferInfo == null) {
            text = "null";
        } else {
            // The value comes from isIncoming but is printed under the key getIncoming, the same
            // key the VideoShare and Call overloads use.
            text = "FileTransferInfo [" + "getId=" + fileTransferInfo.getId() + ", getPeer=" + fileTransferInfo.getPeer() + ", getIncoming=" + fileTransferInfo.isIncoming() + ", getState=" + fileTransferInfo
                    .getState() + "]";
        }
        return text;
    }

    public static String toString(Call call) {
        String text;
        if (call == null) {
            text = "null";
        } else {
            // Besides the four common values, a call also prints its technology and whether it
            // carries video.
            text = "Call [" + "getId=" + call.getId() + ", getPeer=" + call.getPeer() + ", getIncoming=" + call.getIncoming() + ", getTech=" + call.getTech() + ", getHasVideo=" + call.getHasVideo() + ", getState=" + call
                    .getState() + "]";
        }
        return text;
    }

    public static String toString(FileStorePath fileStorePath) {
        String text;
        if (fileStorePath == null) {
            text = "null";
        } else {
            StringBuilder result = new StringBuilder();
            result.append("FileStorePath [fullpath=");
            // The path text comes from FileStore.fullpath applied to the path object, not from the
            // object's own fields.
            result.append(FileStore.fullpath(fileStorePath));
            // The view is printed only when it differs from ORIGINAL, so an original-view path
            // yields "FileStorePath [fullpath=...]" and any other view adds ", getView=<view>"
            // before the closing bracket.
            if (fileStorePath.getView() != FileStorePath.View.ORIGINAL) {
                result.append(", getView=").append(fileStorePath.getView());
            }
            result.append("]");
            text = result.toString();
        }
        return text;
    }

    public static String toString(MediaType mediaType) {
        String text;
        if (mediaType == null) {
            text = "null";
        } else {
            StringBuilder result = new StringBuilder();
            result.append("MediaType [getMajortype=");
            result.append(mediaType.getMajortype());
            result.append(", getMinortype=").append(mediaType.getMinortype());
            result.append(", getSubtype=").append(mediaType.getSubtype());
            result.append("]");
            text = result.toString();
        }
        return text;
    }

    public static String toString(Bundle bundle) {
        String text;
        if (bundle == null) {
            text = "null";
        } else if (bundle.isEmpty()) {
            text = "{}";
        } else {
            // Builds the String like 'JSON'
            StringBuilder result = new StringBuilder();
            result.append('{');
            Set<String> keySet = bundle.keySet();
            // Entries appear in whatever order keySet iteration yields, each written as key=value
            // followed by ", ".
            for (String key : keySet) {
                result.append(key);
                result.append('=');
                Object value = bundle.get(key);
                // A bundle that holds itself as a value is printed as the marker "(this Map)"
                // instead of being appended into its own text.
                value = (value == bundle) ? "(this Map)" : value;
                result.append(value);
                result.append(", ");
            }
            // Replaces last ", " with '}'
            result.delete(result.length() - 2, result.length());
            // With keys a=1 and b=2 the builder holds "{a=1, b=2, " before the deletion, and
            // appending '}' gives "{a=1, b=2}".
            result.append('}');
            text = result.toString();
        }
        return text;
    }

    public static String toString(Intent intent) {
        String text;
        if (intent == null) {
            text = "null";
        } else {
            // Extras go through the Bundle overload, so an intent without extras prints
            // "extras=null" and one with an empty bundle prints "extras={}".
            text = "Intent [" + "action=" + intent.getAction() + ", type=" + intent.getType() + ", data=" + intent.getData() + ", extras=" + ObjectPrinter.toString(intent.getExtras()) + "]";
        }
        return text;
    }

    public static String toString(Marker marker) {
        String text;
        if (marker == null) {
            text = "null";
        } else {
            text = "Marker [" + "id=" + marker.getId() + ", position=" + marker.getPosition() + ", title=" + marker.getTitle() + "]";
        }
        return text;
    }

    public static String toString(Location location) {
        String text;
        if (location == null) {
            text = "null";
        } else {
            text = "Location [" + "Latitude=" + location.getLatitude() + ", Longitude=" + location.getLongitude() + "]";
        }
        return text;
    }

    /**
     * Prints the same format as the library Location overload, so the log line does not show which
     * of the two location types was passed.
     */
    public static String toString(android.location.Location location) {
        String text;
        if (location == null) {
            text = "null";
        } else {
            text = "Location [" + "Latitude=" + location.getLatitude() + ", Longitude=" + location.getLongitude() + "]";
        }
        return text;
    }

    public static String toString(PresenceData presenceData) {
        String text;
        if (presenceData == null) {
            text = "null";
        } else {
            // The picture is passed to whichever overload matches its static type, and every
            // overload here prints "null" when the picture is absent.
            text = "PresenceData [" + "getId=" + presenceData.getId() + ", getPeer=" + presenceData.getPeer() + ", getAlias=" + presenceData.getAlias() + ", getPicture=" + ObjectPrinter.toString(presenceData
                    .getPicture()) + "]";
        }
        return text;
    }

    public static String toString(NABContact contact) {
        String text;
        if (contact == null) {
            text = "null";
        } else {
            // Numbers and emails are appended with their own string form, while the picture path
            // goes through the matching overload of this class.
            text = "NABContact [" + "getId=" + contact.getId() + ", getDisplayName=" + contact.getDisplayName() + ", getNumbers=" + contact.getNumbers() + ", getEmails=" + contact.getEmails() + ", " +
                    "getPicturePath=" + ObjectPrinter.toString(contact.getPicturePath()) + "]";
        }
        return text;
    }

    public static String toString(Capabilities capabilities) {
        String text;
        if (capabilities == null) {
            text = "null";
        } else {
            // Only the username of the capabilities URI and the getFeaturesF value are printed;
            // other capability data is left out.
            text = "Capabilities [" + "getUsername=" + capabilities.getUri().getUsername() + ", getFeaturesF=" + capabilities.getFeaturesF() + "]";
        }
        return text;
    }

    public static String toString(List<Capabilities> capabilitiesList) {
        String text;
        // Builds the String like 'JSON'
        if (capabilitiesList == null) {
            text = "null";
        } else if (capabilitiesList.isEmpty()) {
            text = "[]";
        } else {
            // Sixteen characters per entry is only an initial sizing hint; the builder grows as
            // needed when entries are longer.
            StringBuilder buffer = new StringBuilder(capabilitiesList.size() * 16);
            buffer.append('[');
            for (Capabilities capabilities : capabilitiesList) {
                // Each entry is rendered by the single-capabilities overload and appended directly
                // after the previous one, in list order.
                buffer.append(ObjectPrinter.toString(capabilities));
            }
            buffer.append(']');
            text = buffer.toString();
        }
        return text;
    }

    public static String toString(GroupChatInfo gcInfo) {
        // Participants are printed as a count rather than listed, so a chat with three
        // participants shows "getParticipants=3".
        return gcInfo == null ? "null" :
                "GroupChatInfo [getId=" + gcInfo.getId() + ", getSubject=" + gcInfo.getSubject() + ", getType=" + gcInfo.getType()
                        + ", getState=" + gcInfo.getState() + ", getParticipants=" + gcInfo.getParticipants().size() + "]";
    }

    public static String toString(AppUpgradeManager.UpgradeObject opgradeObject) {
        String string;
        if (opgradeObject == null) {
            string = "null";
        } else {
            // Prints the upgrade URL and what's-new text followed by the mandatory, show-dismiss
            // and validity flags.
            string = "UpgradeObject ["
                    + "getUpgradeURL=" + opgradeObject.getUpgradeURL()
                    + ", getWhatsNew=" + opgradeObject.getWhatsNew()
                    + ", isMandatory=" + opgradeObject.isMandatory()
                    + ", isShowDismiss=" + opgradeObject.isShowDismiss()
                    + ", isValid=" + opgradeObject.isValid() + "]";
        }
        return string;
    }

    public static String toString(TemplatedEntry entry) {
        String text;
        if (entry == null) {
            text = "null";
        } else {
            // Prints the entry's identity, type, direction and whether it has been displayed.
            text = "TemplatedEntry [" + "getId=" + entry.getId() + ", getType=" + entry.getType() + ", isIncoming=" + entry.isIncoming() + ", isDisplayed=" + entry.isDisplayed() + "]";
        }
        return text;
    }

}
