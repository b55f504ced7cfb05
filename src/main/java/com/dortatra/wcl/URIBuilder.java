/*
 * Collects the parts of a URI (alias, scheme, username, password, host, port, and maps of username
 * parameters, URI parameters and headers) in public mutable fields, which the URI constructors
 * copy into their own final fields. URI.Builder wraps one instance and writes its fields directly,
 * and URI(URIBuilder) then validates the result. The String constructor trims its input and, when
 * anything is left, parses it. A string that PhoneNumberUtils accepts as a number becomes just the
 * username; any other string is split by a character-by-character state machine. The copy
 * constructors and set give each builder its own maps.
 */
package com.dortatra.wcl;

import android.text.TextUtils;

import java.text.StringCharacterIterator;
import java.util.HashMap;

/**
 * Wrapper class to make object creation limited to the URI class and processing
 * unnecessary during the building step. Only used for object creation
 */
final class URIBuilder {
	
	/**
	 * URI reads these fields directly. Empty strings and port 0 are the "absent" values:
	 * URI.formatComplete skips empty parts and writes a port only when it is not 0.
	 */
	public int port = 0;
	public String host = "";
	public String alias = "";
	public String scheme = "";
	public String password = "";
	public String username = "";
	public String originalString = "";
	public String usernameOriginal = "";
	public HashMap<String, String> headers = new HashMap<String, String>();
	public HashMap<String, String> parameters = new HashMap<String, String>();
	public HashMap<String, String> usernameParams = new HashMap<String, String>();
	
	public URIBuilder() {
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
	}
	
	/**
	 * getUsername() returns the URI's cleaned username, the PhoneNumberUtils.toCleanFormat result.
	 * So username here can differ from the source URI's username field, while usernameOriginal
	 * keeps the raw text.
	 */
	public URIBuilder(URI uri) {
		alias = uri.getAlias();
		host = uri.getHost();
		originalString = uri.getOriginalString();		
		password = uri.getPassword();
		port = uri.getPort();
		scheme = uri.getScheme();
		username = uri.getUsername();
		usernameOriginal = uri.getUsernameOriginal();		
		headers = new HashMap<String, String>(uri.retrieveHeaders());		
		parameters = new HashMap<String, String>(uri.retrieveParameters());		
		usernameParams = new HashMap<String, String>(uri.retrieveUsernameParameters());
	}
	
	/**
	 * Strings are shared because they are immutable; the maps are copied, so puts on one builder
	 * never show in the other.
	 */
	public URIBuilder(URIBuilder uri) {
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
	}
	
	/**
	 * trim() throws NullPointerException for null input. For empty or whitespace-only input parse
	 * is skipped and every field keeps its default; URI(String) then builds an invalid empty URI
	 * instead of throwing.
	 */
	public URIBuilder(String str) {
		originalString = str.trim();
		if(!TextUtils.isEmpty(originalString)) {
			parse();	
		}
	}	
	
	public void set(URIBuilder uri) {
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
	}
	
	/**
	 * Set the username for the URI, unescaping input
	 * @param name
	 */
	public void setUsername(String name) {
		// usernameOriginal keeps the raw, possibly escaped text, which URI checks in isValid and
		// writes back in formatComplete. username holds the unescaped form that URI cleans and
		// compares.
		usernameOriginal = name;
		username = URIUtils.UnescapeUri(name);
	}
	
	/**
	 * Each state names the URI part that parse is currently collecting into its buffer. A
	 * delimiter character ends the part, stores the buffer in a field and switches state.
	 */
	private enum ParseState {
		PSTATE_ALIAS,
		PSTATE_HEADERS,
		PSTATE_HOST,
		PSTATE_INITIAL,
		PSTATE_PASS,
		PSTATE_PORT,
		PSTATE_SCHEME,
		PSTATE_URIPARAMS,
		PSTATE_USERNAME,
		PSTATE_USERNAMEPARAMS
	}
	
	/**
	 * Parse a URI string into the object parameters of this URI object
	 * This should only be called during the construction of this object
	 */
	private void parse() {
		// For the phone-number path the whole string becomes the username and no scheme is set.
		// The URIUtils setting chooses between the international and the normalized form.
		if (PhoneNumberUtils.isValidNumber(originalString)) {
			if(URIUtils.isEnforceTelURIInternational()) {
				setUsername(PhoneNumberUtils.toInternationalFormat(originalString));
			} else {
				setUsername(PhoneNumberUtils.normalizeNumber(originalString));
			}
			URIUtils.validateURI(this);
		} else {
			ParseState state = ParseState.PSTATE_INITIAL;
			StringBuilder buffer = new StringBuilder();
			String tmpName = "";
			String tmpValue = "";
			StringCharacterIterator chars = new StringCharacterIterator(originalString);
			
			// note: we use this variable to eliminate some of the more fictitious invalid URIs
			// this is used only on the bad urls without a scheme
			// if we have a :, we are reasonably certain it is a full uri
			boolean definedSchema = false;
			
			// Each pass handles the current character, and the next() at the bottom advances.
			// Delimiters are consumed and never reach the buffer.
			while (chars.getIndex() != chars.getEndIndex()) {
				switch (state) {
				// With no scheme seen yet: text before '@' is a username, text before ':' is the
				// scheme, '"' opens a quoted alias, and '<' makes the text so far an unquoted
				// alias.
				case PSTATE_INITIAL: {
					switch (chars.current()) {
					case '@': {
						username = buffer.toString();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_HOST;
						break;
					}
					case ':': {
						scheme = buffer.toString();
						buffer = new StringBuilder();
						definedSchema = true;
						state = ParseState.PSTATE_USERNAME;
						break;
					}
					case '"': {
						state = ParseState.PSTATE_ALIAS;
						break;
					}
					case '<': {
						alias = buffer.toString().trim();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_SCHEME;
						break;
					}
					default: {
						buffer.append(chars.current());
						break;
					}
					}
					break;
				}
				
				case PSTATE_ALIAS: {
					switch (chars.current()) {
					case '"': {
						alias = buffer.toString().trim();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_SCHEME;
						// Skips anything between the closing quote and '<'. The loop stops on '<',
						// and the next() at the bottom steps past it, so scheme collection starts
						// after the bracket. If there is no '<', the iterator reaches the end with
						// an empty scheme.
						while (chars.current() != '<' && chars.getIndex() != chars.getEndIndex()) {
							chars.next();
						}
						break;
					}
					default: {
						buffer.append(chars.current());
						break;
					}
					}
					break;
				}
				
				case PSTATE_SCHEME: {
					switch (chars.current()) {
					case ':': {
						scheme = buffer.toString();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_USERNAME;
						break;
					}
					default: {
						buffer.append(chars.current());
						break;
					}
					}
					break;
				}
				
				case PSTATE_USERNAME: {
					switch (chars.current()) {
					case ';': {
						username = buffer.toString();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_USERNAMEPARAMS;
						break;
					}
					// A '>' is ignored in every state, so the closing bracket never becomes part
					// of a field.
					case '>': {
						break;
					}
					// A second ':' after the scheme starts a password, as in
					// "sip:alice:secret@host".
					case ':': {
						username = buffer.toString();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_PASS;
						break;
					}
					case '@': {
						username = buffer.toString();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_HOST;
						break;
					}
					default: {
						buffer.append(chars.current());
					}
					}
					break;
				}
				
				case PSTATE_USERNAMEPARAMS: {
					switch (chars.current()) {
					case ';': {
						// When no '=' came before, the buffer is a bare parameter name stored with
						// an empty value. Otherwise '=' already saved the name and the buffer is
						// its value. For example, ";user=phone;" stores user → phone.
						if (TextUtils.isEmpty(tmpName)) {
							tmpName = buffer.toString();
						}  else {
							tmpValue = buffer.toString();
						}
						buffer = new StringBuilder();
						usernameParams.put(tmpName, tmpValue);
						tmpName = "";
						tmpValue = "";
						break;
					}
					case '>': {
						break;
					}
					case '=': {
						tmpName = buffer.toString();
						buffer = new StringBuilder();
						break;
					}
					case '@': {
						if (TextUtils.isEmpty(tmpName)) {
							tmpName = buffer.toString();
						}  else {
							tmpValue = buffer.toString();
						}
						buffer = new StringBuilder();
						usernameParams.put(tmpName, tmpValue);
						tmpName = "";
						tmpValue = "";
						state = ParseState.PSTATE_HOST;
						break;
					}
					case '?': {
						if (TextUtils.isEmpty(tmpName)) {
							tmpName = buffer.toString();
						}
						else {
							tmpValue = buffer.toString();
						}
						buffer = new StringBuilder();
						usernameParams.put(tmpName, tmpValue);
						tmpName = "";
						tmpValue = "";
						state = ParseState.PSTATE_HEADERS;
						break;
					}
					case ':': {
						if (TextUtils.isEmpty(tmpName)) {
							tmpName = buffer.toString();
						}
						else {
							tmpValue = buffer.toString();
						}
						buffer = new StringBuilder();
						usernameParams.put(tmpName, tmpValue);
						tmpName = "";
						tmpValue = "";
						state = ParseState.PSTATE_PASS;
						break;
					}
					default: {
						buffer.append(chars.current());
					}
					}
					break;
				}
				
				case PSTATE_PASS: {
					switch (chars.current()) {
					case ';': {
						password = buffer.toString();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_URIPARAMS;
						break;
					}
					case '>': {
						break;
					}
					case '?': {
						password = buffer.toString();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_HEADERS;
						break;
					}
					case '@': {
						password = buffer.toString();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_HOST;
						break;
					}
					default: {
						buffer.append(chars.current());
						break;
					}
					}
					break;
				}
				
				case PSTATE_HOST: {
					switch (chars.current()) {
					case ';': {
						host = buffer.toString();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_URIPARAMS;
						break;
					}
					case '>': {
						break;
					}
					case '?': {
						host = buffer.toString();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_HEADERS;
						break;
					}
					// A ':' after the host starts the port, as in "host:5060".
					case ':': {
						host = buffer.toString();
						buffer = new StringBuilder();
						state = ParseState.PSTATE_PORT;
						break;
					}
					default: {
						buffer.append(chars.current());
					}
					}
					break;
				}
				
				case PSTATE_PORT: {
					switch (chars.current()) {
					case ';': {
						// Integer.parseInt throws NumberFormatException on empty or non-digit
						// text, for example "host:;x". The exception leaves both this constructor
						// and URI(String).
						port = Integer.parseInt(buffer.toString());
						buffer = new StringBuilder();
						state = ParseState.PSTATE_URIPARAMS;
						break;
					}
					case '>': {
						break;
					}
					case '?': {
						port = Integer.parseInt(buffer.toString());
						buffer = new StringBuilder();
						state = ParseState.PSTATE_HEADERS;
						break;
					}
					default: {
						buffer.append(chars.current());
					}
					}
					break;
				}
				
				case PSTATE_URIPARAMS: {
					switch (chars.current()) {
					case ';': {
						if (TextUtils.isEmpty(tmpName)) {
							tmpName = buffer.toString();
						}
						else {
							tmpValue = buffer.toString();
						}
						buffer = new StringBuilder();
						parameters.put(tmpName, tmpValue);
						tmpName = "";
						tmpValue = "";
						break;
					}
					case '=': {
							tmpName = buffer.toString();
							buffer = new StringBuilder();
						break;
					}
					case '?': {
						if (TextUtils.isEmpty(tmpName)) {
							tmpName = buffer.toString();
						}
						else {
							tmpValue = buffer.toString();
						}
						buffer = new StringBuilder();
						parameters.put(tmpName, tmpValue);
						tmpName = "";
						tmpValue = "";
						state = ParseState.PSTATE_HEADERS;
						break;
					}
					case '>': {
						break;
					}
					default: {
						buffer.append(chars.current());
					}
					}
					break;
				}
				
				// Only ';' ends a header entry here. Every other character except '=' and '>', '&'
				// included, stays in the buffer.
				case PSTATE_HEADERS: {
					switch (chars.current()) {
					case ';': {
						if (TextUtils.isEmpty(tmpName)) {
							tmpName = buffer.toString();
						}
						else {
							tmpValue = buffer.toString();
						}
						buffer = new StringBuilder();
						headers.put(tmpName, tmpValue);
						tmpName = "";
						tmpValue = "";
						break;
					}
					case '=': {
							tmpName = buffer.toString();
							buffer = new StringBuilder();
						break;
					}
					case '>': {
						break;
					}
					default: {
						buffer.append(chars.current());
					}
					}
					break;
				}
				
				default: {
					break;
				}
				}
				chars.next();
			}
			
			// definedSchema is set only by a ':' in the initial state. So bracketed or aliased
			// input such as "<sip:a@b>" also reaches validateURI.
			if(!definedSchema) {
				URIUtils.validateURI(this);
			}
			
			switch (state) {
			case PSTATE_HEADERS: {
				if (TextUtils.isEmpty(tmpName)) {
					tmpName = buffer.toString();
				}
				else {
					tmpValue = buffer.toString();
				}
				headers.put(tmpName, tmpValue);
				break;
			}
			case PSTATE_HOST: {
				host = buffer.toString();
				break;
			}
			// Input with no delimiter at all, such as "alice", ends in the initial state and
			// becomes the username with an empty scheme.
			case PSTATE_INITIAL:
			case PSTATE_USERNAME: {
				username = buffer.toString();
				break;
			}
			case PSTATE_PASS: {
				password = buffer.toString();
				break;
			}
			case PSTATE_PORT: {
				port = Integer.parseInt(buffer.toString());
				break;
			}
			case PSTATE_URIPARAMS: {
				if (TextUtils.isEmpty(tmpName)) {
					tmpName = buffer.toString();
				}
				else {
					tmpValue = buffer.toString();
				}
				parameters.put(tmpName, tmpValue);
				break;
			}
			case PSTATE_USERNAMEPARAMS: {
				if (TextUtils.isEmpty(tmpName)) {
					tmpName = buffer.toString();
				}
				else {
					tmpValue = buffer.toString();
				}
				usernameParams.put(tmpName, tmpValue);
				break;
			}
			default: {
				break;
			}
			}
			// a sip URI without host carries the host in the username part
			if (((scheme.equals("sip")) || (scheme.equals("sips"))) && ((host.isEmpty()) && (!username.isEmpty()))) {
				host = username;
				username = "";
			} else {
				setUsername(username);
			}
		}
	}
}
