package com.dortatra.wcl;

/**
 * Holds the session registration error and state definitions.
 */
public class Session {
	
	/**
	* This defines the possible session registration errors 
	*/
	public enum SessionRegistrationError {
		/** no error */
		REG_ERROR_NONE,
		/** other error */
		REG_ERROR_OTHER,
		/** credentials error */
		REG_ERROR_CREDENTIALS,
		/** network error */
		REG_ERROR_NETWORK,
		/** server error */
		REG_ERROR_SERVER,
		/** dns error */
		REG_ERROR_DNS,
		/** configuration error */
		REG_ERROR_CONFIGURATION,
		/** pending unregister error */
		REG_ERROR_PENDING_UNREGISTER,
		/** Feature Changed error */
		REG_ERROR_FEATURE_CHANGED,
		/** Already registering error */
		REG_ERROR_ALREADY_REGISTERING;

		/**
		 * Codes 0 to 9 follow declaration order, so a new constant needs its own case here. Any
		 * other value yields null rather than an exception.
		 */
		private
		static SessionRegistrationError fromInt(int iValue) {
			switch (iValue) {
			case 0:
				return REG_ERROR_NONE;
			case 1:
				return REG_ERROR_OTHER;
			case 2:
				return REG_ERROR_CREDENTIALS;
			case 3:
				return REG_ERROR_NETWORK;
			case 4:
				return REG_ERROR_SERVER;
			case 5:
				return REG_ERROR_DNS;
			case 6:
				return REG_ERROR_CONFIGURATION;
			case 7:
				return REG_ERROR_PENDING_UNREGISTER;
			case 8:
				return REG_ERROR_FEATURE_CHANGED;
			case 9:
				return REG_ERROR_ALREADY_REGISTERING;
			default:
				return null;
			}
		}
	}

	/**
	* This defines the possible session states 
	* 
	**/
	public
	enum SessionState {
		/** Session has no registration */
		REG_STATE_IDLE,
		/** Session has a pending registration */
		REG_STATE_PENDING,
		/** Session is in the process of registering */
		REG_STATE_REGISTERING,
		/** Session is registered */
		REG_STATE_REGISTERED;
		
		/**
		 * Codes 0 to 3 follow declaration order. Any other value yields null.
		 */
		private
		static SessionState fromInt(int iValue) {
			switch (iValue) {
			case 0:
				return REG_STATE_IDLE;
			case 1:
				return REG_STATE_PENDING;
			case 2:
				return REG_STATE_REGISTERING;
			case 3:
				return REG_STATE_REGISTERED;
			default:
				return null;
			}
		}
	}
	
}
