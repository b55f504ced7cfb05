// Engine stand-in: the operator's provisioning and subscriber records, which the engine consults
// and Network (the network's side) drives: one-time codes sent by SMS and subscribers' credentials.
package com.dortatra.wcl.stub;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Engine stand-in: the operator's provisioning and subscriber records, which the engine consults
 * and {@link Network} (the network's side) drives: one-time codes sent by SMS and subscribers'
 * credentials.
 */
final class ProvisioningServer {

    private static final SecureRandom sRandom = new SecureRandom();

    private ProvisioningServer() {
    }

    /** Sends a new one-time code by SMS to msisdn and returns it. */
    static String sendOtp(String msisdn) {
        String code = String.format("%06d", sRandom.nextInt(1000000));
        Engine.get().<String, String>map("network.otp").put(msisdn, code);
        Engine.get().<String, String>map("network.sms").put("lastOtp", code);
        return code;
    }

    /** The one-time code the user's phone received last, or null. */
    static String receivedOtp() {
        return Engine.get().<String, String>map("network.sms").get("lastOtp");
    }

    /** Checks a code typed for msisdn; a right code is used up. */
    static boolean checkOtp(String msisdn, String code) {
        Map<String, String> codes = Engine.get().map("network.otp");
        String expected = codes.get(msisdn);
        if (expected != null && expected.equals(code)) {
            codes.remove(msisdn);
            return true;
        }
        return false;
    }

    static void addSubscriber(String user, String password) {
        Engine.get().<String, String>map("network.accounts").put(user, password);
    }

    static boolean checkCredentials(String user, String password) {
        String expected = Engine.get().<String, String>map("network.accounts").get(user);
        return expected != null && expected.equals(password);
    }
}
