// Engine stand-in: what the engine asks of the user, implemented by the application and handed to
// the engine by COMLib.
package com.dortatra.wcl;

import java.util.List;

/**
 * Engine stand-in: what the engine asks of the user, implemented by the application and handed
 * to the engine by {@link COMLib}. Each request carries the callback the answer goes to.
 */
public abstract class UserInputInterface {

    public interface MSISDNCallback {
        void doMSISDNCallback(boolean ok, String msisdn);
    }

    public interface OTPCallback {
        void doOTPCallback(boolean ok, String otp);
    }

    public interface TermsCallback {
        void doTermsCallback(boolean accepted);
    }

    public interface EndUserRequestCallback {
        void doEndUserRequestCallback(boolean accepted, String pin);
    }

    public interface PrimaryIdentityCallback {
        void doPrimaryIdentityCallback(boolean ok, PrimaryIdentityType type, String identity, ServiceProvider provider);
    }

    public interface RoamingAccessCallback {
        void doRoamingAccessCallback(boolean allowed);
    }

    public interface SIMCardSwapCallback {
        void doSIMCardSwapCallback(boolean activate);
    }

    /** Whether the MSISDN is asked for the first time or again after a failure. */
    public enum MSISDNRequestType {
        FIRST,
        RETRY
    }

    public enum PrimaryIdentityRequestType {
        FIRST,
        RETRY
    }

    public enum PrimaryIdentityType {
        MSISDN
    }

    public abstract void showTerms(TermsCallback callback, String title, String message, boolean showAcceptButton, boolean showRejectButton, int eulaTimeout);

    public abstract void cancelShowTerms();

    public abstract void endUserAck(String dialogId, String title, String message, String okButton, boolean showInputNumber);

    public abstract void endUserNotification(String dialogId, String title, String message, String okButton);

    public abstract void endUserRequest(EndUserRequestCallback callback, String title, String message, String acceptButton, String rejectButton, boolean requirePincode, int pincodeTimeout);

    public abstract void requestPrimaryIdentity(PrimaryIdentityCallback callback, List<ServiceProvider> providers, PrimaryIdentityRequestType primaryIdentityRequestType);

    public abstract void cancelRequestPrimaryIdentity();

    public abstract void requestMSISDN(MSISDNCallback callback, MSISDNRequestType msisdnRequestType);

    public abstract void cancelRequestMSISDN();

    public abstract void requestOTP(OTPCallback callback);

    public abstract void cancelRequestOTP();

    public abstract void requestRoamingAccess(RoamingAccessCallback roamingAccessCallback);

    public abstract void cancelRequestRoamingAccess();

    public abstract void requestSIMCardSwap(SIMCardSwapCallback simCardSwapCallback);

    /** The engine withdrew its SIM card swap request; nothing more to do here. */
    public void cancelRequestSIMCardSwap() {
    }
}
