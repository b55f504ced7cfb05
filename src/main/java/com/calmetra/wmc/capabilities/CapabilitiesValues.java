package com.calmetra.wmc.capabilities;

public class CapabilitiesValues {

    /**
     * Values associated to a capability state.
     */
    public enum CapabilityState {

        /** State value indicating that a capability is available */
        AVAILABLE(true),

        /** State value indicating that a capability is unavailable */
        UNAVAILABLE(false),

        /** State value indicating that a capability is only in Breakout */
        BREAKOUT(true);

        /**
         * BREAKOUT also reports available, so isAvailable alone cannot tell it from AVAILABLE.
         * Compare the constant itself to tell them apart.
         */
        private boolean mIsAvailable;

        /**
         * Initializes a capability state.
         *
         * @param isAvailable Flag indicating if this state represents an available capability.
         */
        CapabilityState(boolean isAvailable) {
            mIsAvailable = isAvailable;
        }

        /**
         * Gets a value indicating if this state represents an available capability.
         *
         * @return State associated availability.
         */
        public boolean isAvailable() {
            return mIsAvailable;
        }
    }
}
