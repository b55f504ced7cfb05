package com.dortatra.wcl;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * WIT communications URI, otherwise known as URI
 * A Uniform Resource Identifier is a compact representation of a
 * resource available to a Voice over IP system
 */

public final class URI implements Serializable {

	private static final long serialVersionUID = -8519702598720360970L;
	private final int port;
	private final String host;
	private final String alias;
	private final String scheme;
	private final String password;
	private final String username;
	private final String usernameOriginal;
	private final String originalString;
	
	/**
	 * Derived once in the constructors. All fields are final, so these never go stale.
	 */
	private final boolean cachedIsValid;
	private final int cachedHashCode;
	private final String cachedUsernameClean;
	private final String cachedFormatClean;
	private final String cachedFormatComplete;
	
	private final HashMap<String, String> headers;
	private final HashMap<String, String> parameters;
	private final HashMap<String, String> usernameParams;
	
	/**
	 * Build URI Builder
	 */
	public static class Builder {
		private URIBuilder uriBuilder;
		
		/**
		 * Creates an empty builder
		 */
		public Builder() {
			uriBuilder = new URIBuilder();
		}
		
		/**
		 * Creates a builder with previously established options
		 * @param uri
		 */
		public Builder(URI uri) {
			// The builder starts from the URI's clean username, while the raw username is kept
			// separately.
			uriBuilder = new URIBuilder(uri);			
		}
		
		/**
		 * Creates a builder from a string representation of a URI
		 * @param str
		 */
		public Builder(String str) {
			uriBuilder = new URIBuilder(str);			
		}
		
		/**
		 * Returns the finalized URI instance
		 * @return URI
		 */
		public URI build() {
			// Validation happens here; build throws IllegalArgumentException when the parts do not
			// form a valid URI.
			return new URI(uriBuilder);
		}
		
		/**
		 * Set the URI Alias
		 * @param alias
		 * @return Builder
		 */
		public Builder setAlias(String alias) {
			uriBuilder.alias = alias;
			return this;
		}
		
		/**
		 * Set the URI host
		 * @param host
		 * @return Builder
		 */
		public Builder setHost(String host) {
			uriBuilder.host = host;
			return this;
		}
		
		/**
		 * Set the URI scheme
		 * @param scheme
		 * @return Builder
		 */
		public Builder setScheme(String scheme) {
			uriBuilder.scheme = scheme;
			return this;
		}
		
		/**
		 * Set the URI username
		 * @param name
		 * @return Builder
		 */
		public Builder setUsername(String name) {
			// Keeps the raw name for formatComplete and an unescaped copy for the clean forms.
			uriBuilder.setUsername(name);
			return this;
		}
	}
	
	/**
	 * The String format of a URI
	 */
	public enum URIConversion {
		/**
		 * The clean version of a URI
		 * 
		 * <p>The cleaned version will be formatted using {@link PhoneNumberUtils}
		 */
		CONV_CLEAN,
		/**
		 * The complete version of a clean URI
		 */
		CONV_COMPLETE,
		/**
		 * The original entered value that was part of creation
		 */
		CONV_ORIGINAL
	}
	
	/**
	 * Determine if the URI parts form a valid URI
	 * @param scheme
	 * @param username
	 * @param host
	 * @return Boolean
	 */
	private static boolean isValid(final String scheme, final String username, final String host) {
		// The scheme must pass URIUtils.isValidScheme. Schemes other than sip and sips also need a
		// non-empty username. sip and sips need a non-empty host instead, so a host-only sip URI
		// is valid but a tel URI with an empty username is not.
		return URIUtils.isValidScheme(scheme) && (!TextUtils.isEmpty(username) || scheme.equals("sip") || scheme.equals("sips")) && !((scheme.equals("sip") || scheme.equals("sips")) && TextUtils.isEmpty(host));
	}
	
	/**
	 * Format a URI into a clean, normalized URI format
	 * @return URI in clean, normalized URI format
	 */
	private final String formatClean() {
		String formatted;
		// For the namek scheme the clean form is only the unescaped username, with no host.
		if (scheme.equals("namek")) {
			formatted = username;
		} else {
			StringBuilder buffer = new StringBuilder();
			String phoneContext = "";
			// A phone-context that is itself a valid number is used to put the username into
			// comparison format. Any other non-empty value is used as the domain below.
			if (usernameParams.containsKey("phone-context"))
				phoneContext = usernameParams.get("phone-context");					
			if (PhoneNumberUtils.isValidNumber(phoneContext))
				buffer.append(PhoneNumberUtils.toComparisonFormat(username, phoneContext));
			else
				buffer.append(PhoneNumberUtils.toComparisonFormat(username));				
			// Valid numbers and sms or mms URIs keep no host part in the clean form.
			if (PhoneNumberUtils.isValidNumber(username) || scheme.equals("sms") || scheme.equals("mms")) {
				formatted = buffer.toString();
			} else {
				// No "@" is added when the username gave nothing, so the result is just the
				// domain.
				if (buffer.length() != 0) {
					buffer.append("@");
				}
				
				// Domain priority is a non-numeric phone-context, then the host, then
				// URIUtils.getDefaultHost() when the host is empty.
				if ((!TextUtils.isEmpty(phoneContext)) && (!PhoneNumberUtils.isValidNumber(phoneContext))) {
					buffer.append(phoneContext);
				} else if (TextUtils.isEmpty(host)) {
					buffer.append(URIUtils.getDefaultHost());
				} else {
					buffer.append(host);
				}
				formatted = buffer.toString();
			}
		}

		return formatted;
	}
	
	/**
	 * Format a URI into a complete URI representation
	 * <pre>"Alias" <scheme:username;params:pass@host:port;params?headers</pre>
	 * @return Full URI representation of this object
	 */
	private final String formatComplete() {
		StringBuilder str = new StringBuilder();
		
		if (!TextUtils.isEmpty(alias)) {
			str.append("\"");
			str.append(alias);
			str.append("\" ");
		}

		str.append("<");
		str.append(scheme);
		str.append(":");
		str.append(usernameOriginal);		
		if (!usernameParams.isEmpty()) {
			// Order follows HashMap iteration, not input order. A parameter with an empty value is
			// written as its bare name.
			for (String param : usernameParams.keySet()) {
				str.append(";");
				str.append(param);
				String param_value = usernameParams.get(param);
			if (!TextUtils.isEmpty(param_value)) {
					str.append("=");
					str.append(param_value);
			}
			}
		}

		
		// See if we have a password in this URL instance
		if (!TextUtils.isEmpty(password)) {
			str.append(":");
			str.append(password);
		}
		
		// Append hosts and the port
		if (!TextUtils.isEmpty(host)) {
			// The "@" is left out only when there is no username, username parameter or password,
			// giving "<sip:host>" for a host-only URI.
			if (!(usernameOriginal.isEmpty() && usernameParams.isEmpty() && password.isEmpty())) {
				str.append("@");
			}
			str.append(host);
			// Port 0 means none and is not written.
			if (port != 0) {
				str.append(":");
				str.append(port);
			}
		}

		// Output the parameters
		if (!parameters.isEmpty()) {
			for (String param : parameters.keySet()) {
				str.append(";");
				str.append(param);
				String param_value = parameters.get(param);
				if (!TextUtils.isEmpty(param_value)) {
					str.append("=");
					str.append(param_value);
				}
			}
		}
		
		// Append the attached headers, separated by '&'
		if (!headers.isEmpty()) {
			str.append("?");
			// The loop body runs at least once, and the isEmpty check above keeps the first next()
			// from throwing. "&" goes between entries but not after the last.
			Iterator<String> it = headers.keySet().iterator();
			while (true) {
				String header = it.next();
				str.append(header);
				String header_value = headers.get(header);
				if (!TextUtils.isEmpty(header_value)) {
					str.append("=");
					str.append(header_value);
				}
				if (!it.hasNext()) {
					break;
				}
				str.append("&");
			}
		}
		
		str.append(">");
		
		return str.toString();
	}
	
	/**
	 * Creates a URI from the string representation of a URI
	 * @param str
	 * @throws IllegalArgumentException
	 */
	public URI(String str) {
		URIBuilder builder = new URIBuilder(str);
		alias = builder.alias;
		host = builder.host;
		originalString = builder.originalString;
		password = builder.password;
		port = builder.port;
		scheme = builder.scheme;
		username = builder.username;
		usernameOriginal = builder.usernameOriginal;

		// The maps are copied, so later changes to the builder do not reach this instance.
		headers = new HashMap<String, String>(builder.headers);
		parameters = new HashMap<String, String>(builder.parameters);
		usernameParams = new HashMap<String, String>(builder.usernameParams);

		// Input that is blank after trimming gives an invalid URI with empty caches and does not
		// throw. Only non-empty input that fails validation throws below.
		if(TextUtils.isEmpty(builder.originalString)) {
			cachedIsValid = false;
			cachedHashCode = 0;
			cachedUsernameClean = "";
			cachedFormatClean = "";
			cachedFormatComplete = "";
		} else {
			cachedIsValid = isValid(scheme, usernameOriginal, host);
			if(!cachedIsValid){
				cachedHashCode = 0;
				cachedUsernameClean = "";
				cachedFormatClean = "";
				cachedFormatComplete = "";
				throw new IllegalArgumentException("Invalid URI: "+ originalString);
			}
			// These run after every field is assigned because formatClean and formatComplete read
			// those fields. The hash comes from the clean form, so URIs that differ only in alias,
			// port, parameters or headers hash alike.
			cachedUsernameClean = PhoneNumberUtils.toCleanFormat(username);
			cachedFormatClean = formatClean();
			cachedFormatComplete = formatComplete();
			cachedHashCode = cachedFormatClean.hashCode();
		}
	}
	/**
	 * Creates an empty URI
	 */
	public URI() {
		port = 0;
		host = "";
		alias = "";
		scheme = "";
		password = "";
		username = "";
		usernameOriginal = "";
		originalString = "";
		headers = new HashMap<String, String>();
		parameters = new HashMap<String, String>();
		usernameParams = new HashMap<String, String>();
		
		
		cachedIsValid = false;		
		cachedHashCode = 0;
		cachedUsernameClean = "";
		cachedFormatClean = "";
		cachedFormatComplete = "";
	}
	
	/**
	 * Creates a copy of an existing URI
	 * @param uri
	 */
	public URI(URI uri) {
		alias = uri.alias;
		host = uri.host;
		originalString = uri.originalString;
		password = uri.password;
		port = uri.port;
		scheme = uri.scheme;
		username = uri.username;
		usernameOriginal = uri.usernameOriginal;
		headers = new HashMap<String, String>(uri.headers);
		parameters = new HashMap<String, String>(uri.parameters);
		usernameParams = new HashMap<String, String>(uri.usernameParams);
		
		
		// Cached values are reused rather than recomputed, so copying never revalidates or throws.
		cachedIsValid = uri.cachedIsValid;
		cachedHashCode = uri.cachedHashCode;
		cachedUsernameClean = uri.cachedUsernameClean;
		cachedFormatClean = uri.cachedFormatClean;
		cachedFormatComplete = uri.cachedFormatComplete;
	}
	
	/**
	 * Creates a URI from the builder
	 * @param builder
	 * @throws IllegalArgumentException
	 */
	public URI(URIBuilder builder) {		
		alias = builder.alias;
		host = builder.host;
		originalString = builder.originalString;
		password = builder.password;
		port = builder.port;
		scheme = builder.scheme;
		username = builder.username;
		usernameOriginal = builder.usernameOriginal;
		headers = new HashMap<String, String>(builder.headers);
		parameters = new HashMap<String, String>(builder.parameters);
		usernameParams = new HashMap<String, String>(builder.usernameParams);
	
		// Unlike the String constructor there is no empty-input shortcut, so every builder is
		// validated and an invalid one throws.
		cachedIsValid = isValid(scheme, usernameOriginal, host);
		if(!cachedIsValid){
			cachedHashCode = 0;
			cachedUsernameClean = "";
			cachedFormatClean = "";
			cachedFormatComplete = "";
			throw new IllegalArgumentException("Invalid URI: "+ originalString);
		}
		cachedUsernameClean = PhoneNumberUtils.toCleanFormat(username);
		cachedFormatClean = formatClean();
		cachedFormatComplete = formatComplete();
		cachedHashCode = cachedFormatClean.hashCode();
	}
	
	/**
	 * if URI is valid
	 * @return Boolean
	 */
	public boolean isValid() {
		return cachedIsValid;
	}

	/**
	 * Creates a clone of the existing URI
	 * @return URI
	 */
	@Override
	public URI clone() {
		return new URI(this);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		URI uri;
		if(obj instanceof URI) {
			uri = (URI)obj;
		} else if(obj instanceof PhoneNumber) {
			// A String or PhoneNumber argument is parsed into a URI first, so a non-empty invalid
			// string makes equals throw IllegalArgumentException.
			uri = new URI(((PhoneNumber)obj).toString());
		} else if(obj instanceof String) {
			uri = new URI((String)obj);
		} else {
			return false;
		}
		return URIUtils.compare(this, uri);
	}
	
	/**
	 * Test to see if the two URI's are equal (both object and string value)
	 * @param str
	 * @return boolean
	 */
	public boolean equals(String str) {
		if(str == null) {
			return false;
		}
		return URIUtils.compare(this, new URI(str));
	}
	
	/**
	 * Test to see if a phone number URI is equivalent to this URI
	 * @param obj the phone number object to use to construct the URI from
	 * @return boolean
	 */
	public boolean equals(PhoneNumber obj) {
		if(obj == null) {
			return false;
		}
		return URIUtils.compare(this, new URI(obj.toString()));
	}
	
	/**
	 * Test to see if another URI is equivalent to this URI
	 * @param str the URI to compare with
	 * @return boolean
	 */
	public boolean equals(URI str) {
		if(this == str) {
			return true;
		}
		if(str == null) {
			return false;
		}
		return URIUtils.compare(this, str);
	}
	
	
	/**
	 * Retrieve the URI Alias
	 * @return String
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Retrieve all available URI headers
	 * @return Map<String, String>
	 */
	public HashMap<String, String> retrieveHeaders() {
		// Returns a copy, so callers cannot change this instance's headers.
		return new HashMap<String, String>(headers);
	}

	/**
	 * If the URI contains the supplied header
	 * @param header
	 * @return Boolean
	 */
	public boolean hasHeader(String header) {
		return headers.containsKey(header);
	}

	/**
	 * Get the value of a header
	 * @param header
	 * @return String
	 */
	public String getHeader(String header) {
		// Null when the header is absent; a header written without "=" maps to "".
		String h = null;
		if(headers.containsKey(header)) {
			h = headers.get(header);
		}
		return h;
	}

	/**
	 * Get the value of a header
	 * @param header
	 * @param defaultValue
	 * @return String
	 */
	public String getHeader(String header, String defaultValue) {
		String h = defaultValue;
		if(headers.containsKey(header)) {
			h = headers.get(header);
		}
		return h;
	}

	/**
	 * Get the URI host
	 * @return String
	 */
	public String getHost() {
		return host;
	}

	/**
	 * Get the original string representation of this URI
	 * @return String
	 */
	public String getOriginalString() {
		return originalString;
	}

	/**
	 * Get all associated parameters with this URI
	 * @return Map<String, String>
	 */
	public HashMap<String, String> retrieveParameters() {
		return new HashMap<String, String>(parameters);
	}

	/**
	 * If the URI contains the specified parameter
	 * @param param
	 * @return Boolean
	 */
	public boolean hasParameter(String param) {
		return parameters.containsKey(param);
	}

	/**
	 * Get the value of a specified parameter
	 * @param param
	 * @return String
	 */
	public String getParameter(String param) {
		String p = null;
		if(parameters.containsKey(param)) {
			p = parameters.get(param);
		}
		return p;
	}

	/**
	 * Get the value of a specified parameter
	 * @param param
	 * @param defaultValue
	 * @return String
	 */
	public String getParameter(String param, String defaultValue) {
		String p = defaultValue;
		if(parameters.containsKey(param)) {
			p = parameters.get(param);
		}
		return p;
	}

	/**
	 * Get the URI password
	 * @return String
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Get the port used by the URI
	 * @return int
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Get the schema used for this URI
	 * @return String
	 */
	public String getScheme() {
		return scheme;
	}

	/**
	 * Get the clean username associated with this URI
	 * @return String
	 */
	public String getUsername() {
		return getUsername(true);
	}
	/**
	 * Get the username associated with this URI
	 * @return String, in the clean format if requested
	 */
	public String getUsername(boolean cleanFormat) {
		// The clean form is computed once at construction with PhoneNumberUtils.toCleanFormat.
		return cleanFormat ? cachedUsernameClean : username;
	}

	/**
	 * Get the original username from the constructor
	 * @return String
	 */
	public String getUsernameOriginal() {
		return usernameOriginal;
	}

	/**
	 * Get all available username parameters
	 * @return Map<String, String>
	 */
	public HashMap<String, String> retrieveUsernameParameters() {
		return new HashMap<String, String>(usernameParams);
	}

	/**
	 * If the URI username has the queried parameter
	 * @param param
	 * @return Boolean
	 */
	public boolean hasUsernameParameter(String param) {
		return usernameParams.containsKey(param);
	}

	/**
	 * Get the value of a username parameter
	 * @param param
	 * @return String
	 */
	public String getUsernameParameter(String param) {
		String u = null;
		if(usernameParams.containsKey(param)) {
			u = usernameParams.get(param);
		}
		return u;
	}

	/**
	 * Get the value of a username parameter
	 * @param param
	 * @param defaultValue
	 * @return String
	 */
	public String getUsernameParameter(String param, String defaultValue) {
		String u = defaultValue;
		if(usernameParams.containsKey(param)) {
			u = usernameParams.get(param);
		}
		return u;
	}
	
	/**
	 * Equal clean forms give equal hashes; empty URIs hash to 0.
	 */
	@Override
	public int hashCode() {
		return cachedHashCode;
	}

	/**
	 * Convert the URI string representation
	 * @return String
	 */
	@Override
	public String toString() {
		// Only an empty URI reaches this, since invalid non-empty input throws on construction.
		if(!cachedIsValid) {
			return "";
		}
		return cachedFormatComplete;
	}

	/**
	 * Convert the URI to a specific string format
	 * @param conversion
	 * @return String
	 */
	public String toString(URIConversion conversion) {
		// Unlike toString(), there is no validity check here. For an empty URI the cached forms
		// are "" anyway, and CONV_ORIGINAL returns the trimmed input.
		switch (conversion) {
			case CONV_ORIGINAL: {
				return originalString;
			}
			case CONV_CLEAN: {
				return cachedFormatClean;
			}
			case CONV_COMPLETE:
			default: {
				return cachedFormatComplete;
			}
		}
	}
}
