package com.dortatra.wcl;

import android.text.TextUtils;

import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static methods to manipulate (comparison and conversion) URI objects.
 * 
 * Comparing URIs that feature different schemes (i.e. SIP and TEL) requires that one knows
 * how such URI should be compared. This class realizes the comparison between pairs of URIs
 * according to the following rules.
 * 
 * Two URIs with SIP or SIPS schemes are equivalent if:
 *   - Their username part is equivalent according to the rules of PhoneNumberUtils.
 *   - If both URIs have user=phone, then their phone-contexts match.
 *   - If only one of them has user=phone, then check that:
 *     - if it has empty phone-context or the phone-context is a valid number, then
 *       the host of the other URI is the default host.
 *     - if it has a non empty phone-context that is not a valid number, then the other URI
 *       has that context as host.
 *   - If none of them has user=phone, then their hosts are equal.
 * 
 * Two tel URIs are equivalent if:
 *   - Their username part is equivalent according to the rules of PhoneNumberUtils.
 *   - Their phone-contexts match: two non empty contexts that are not numbers must be
 *     equal, otherwise a context that is not a number must be the default host.
 * 
 * URIs with sms or mms scheme are compared by their username part only.
 * 
 * URIs with schemes for which no comparator exists are compared by their string
 * representation.
 */
public class URIUtils
{
  /**
   * Indexed by Schema ordinal in validateURI, so entries must stay in the same order as the first
   * six Schema constants. SCHEMA_OTHER, ordinal 6, has no entry here.
   */
  private static final String[] SchemaStrings = {"sip", "sips", "tel", "sms", "mms", "namek"};

  /**
   * Used by URIUtils to group URI comparators and converters by schemes.
   **/
  private static class Pair<F, S>
  {
    public F first;
    public S second;

    /**
     * Construct a new pair.
     * 
     * @param f object 1 to be paired
     * @param s object 2 to be paired
     **/
    public Pair(F f, S s)
    {
      first = f;
      second = s;
    }

    /**
     * Check pair equality based on the equality of individual elements.
     */
    @Override
    public boolean equals(Object obj)
    {
      boolean ret = true;

      if (this == obj) {
        ret = true;
      } else if (obj == null) {
        ret = false;
      } else if (!(obj instanceof Pair)) {
        ret = false;
      } else {
        // Both elements take part in equals and hashCode so that a freshly built Pair finds the
        // entry stored by the static blocks.
        Pair<?, ?> other = (Pair<?, ?>) obj;
        if (first == null) {
          if (other.first != null) {
            ret = false;
          }
        } else if (!first.equals(other.first)) {
          ret = false;
        }
        if (second == null) {
          if (other.second != null) {
            ret = false;
          }
        } else if (!second.equals(other.second)) {
          ret = false;
        }
      }

      return ret;
    }

    /**
     * Calculate hash code.
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((first == null) ? 0 : first.hashCode());
      result = prime * result + ((second == null) ? 0 : second.hashCode());
      return result;
    }
  }

  /**
   * Enumeration representing URI schemes. 
   * 
   * The scheme 'other' means any other scheme not in this list.
   * 
   **/
  public enum Schema {
    SCHEMA_SIP,
    SCHEMA_SIPS,
    SCHEMA_TEL,
    SCHEMA_SMS,
    SCHEMA_MMS,
    SCHEMA_NAMEK,
    SCHEMA_OTHER;

    private static HashMap<String, Schema> sSchemeMap = new HashMap<String, Schema>();
    static {
      sSchemeMap.put("sip", SCHEMA_SIP);
      sSchemeMap.put("sips", SCHEMA_SIPS);
      sSchemeMap.put("tel", SCHEMA_TEL);
      sSchemeMap.put("sms", SCHEMA_SMS);
      sSchemeMap.put("mms", SCHEMA_MMS);
      sSchemeMap.put("namek", SCHEMA_NAMEK);
    }

    /**
     * Convert integer to corresponding Schema object.
     * 
     * @param sch integer to be converted
     * @return corresponding object
     */
    private static Schema fromInt(int sch)
    {
      Schema schema = null;

      // The numbers follow the enum ordinals, and any other value returns null.
      switch (sch) {
      case 0:
        schema = SCHEMA_SIP;
        break;

      case 1:
        schema = SCHEMA_SIPS;
        break;

      case 2:
        schema = SCHEMA_TEL;
        break;

      case 3:
        schema = SCHEMA_SMS;
        break;

      case 4:
        schema = SCHEMA_MMS;
        break;

      case 5:
        schema = SCHEMA_NAMEK;
        break;

      case 6:
        schema = SCHEMA_OTHER;
        break;

      default:
        break;
      }

      return schema;
    }

    /**
     * Convert string to corresponding Schema object.
     * 
     * @param sch string representation of URI scheme
     * @return corresponding object, or OTHER if scheme name is unknown
     */
    public static Schema fromString(String sch)
    {
      // Keys are lower case and lookup is case sensitive, so "SIP" maps to SCHEMA_OTHER. A null
      // argument maps to SCHEMA_OTHER too.
      return sSchemeMap.containsKey(sch) ? sSchemeMap.get(sch) : SCHEMA_OTHER;
    }
  }

  /**
   * Interface of URI comparators
   * 
   **/
  private interface URIComparator
  {
    /**
     * Check whether two URIs should be considered equal.
     * 
     * @param u1 first URI
     * @param u2 second URI
     * @return true if they are equal, false otherwise
     */
    boolean compare(URI u1, URI u2);
  }

  /**
   * Convert a character representing an hexadecimal digit (e.g. 'C')
   * to its numeric value.
   * @param c character representing the digit.
   * @return value of the hexadecimal digit.
   */
  private static char hexToInt(char c)
  {
    char retval = 0;

    // Letters count from 10 in either case, e.g. 'c' or 'C' gives 12. Any other character,
    // including DONE, gives 0.
    if (c >= '0' && c <= '9') {
      c -= '0';
      retval = c;
    } else if (c >= 'a' && c <= 'z') {
      c -= 'a';
      c += 10;
      retval = c;
    } else if (c >= 'A' && c <= 'Z') {
      c -= 'A';
      c += 10;
      retval = c;
    }

    return retval;
  }

  /**
   * Interface of URI converters
   * 
   **/
  private interface URIConverter
  {
    /**
     * In place change URI scheme. 
     * 
     * @param u the URI to be converted
     */
    void convert(URIBuilder u);
  }

  /**
   * Hash table of URI comparators.
   * 
   * A hash table is used to associate pairs of schemes (e.g. SIP/TEL) with the
   * corresponding URI comparator.
   * 
   */
  private static final HashMap<Pair<String, String>, URIComparator> comparatorTable = new HashMap<Pair<String, String>, URIComparator>();

  /**
   * Hash table of URI converters.
   * 
   * A hash table is used to associate pairs of schemes (e.g. SIP/TEL) with the
   * corresponding URI converter.
   * 
   */
  private static HashMap<Pair<String, Schema>, URIConverter> conversionTable = new HashMap<Pair<String, Schema>, URIConverter>();

  /**
   * Default SIP host to be used when not specified.
   */
  private static String defaultHost = "com.dortatra.wcl";

  /**
   * True if numbers should be converted in international format
   */
  private static boolean enforceTelURIInternational = false;

  /**
   * Scheme to be used when creating international telephone numbers.
   */
  private static Schema internationalSchema = Schema.SCHEMA_TEL;

  /**
   * Scheme to be used when creating telephone numbers that are not in international format.
   */
  private static Schema nationalSchema = Schema.SCHEMA_TEL;

  /**
   * Compare two URIs with SIP or SIPS scheme.
   */
  private static URIComparator CompareSIP2SIP = new URIComparator()
  {
    @Override
    public boolean compare(URI u1, URI u2)
    {
      boolean ret = false;

      String u1Context = u1.getUsernameParameter("phone-context", "");
      String u2Context = u2.getUsernameParameter("phone-context", "");

      if (PhoneNumberUtils.sameAs(u1.getUsername(false), u2.getUsername(false), u1Context,
          u2Context)) {
        // Only an exact "user=phone" counts. A missing parameter reads as empty.
        boolean u1TelURI = u1.getParameter("user", "").compareTo("phone") == 0;
        boolean u2TelURI = u2.getParameter("user", "").compareTo("phone") == 0;

        if (u1TelURI && u2TelURI) {
          ret = URIUtils.comparePhoneContext(u1Context, u2Context);
        } else if (u1TelURI) {
          if (TextUtils.isEmpty(u1Context) || PhoneNumberUtils.isValidNumber(u1Context)) {
            ret = (u2.getHost().compareTo(defaultHost) == 0);
          } else {
            ret = (u2.getHost().compareTo(u1Context) == 0);
          }
        } else if (u2TelURI) {
          if (TextUtils.isEmpty(u2Context) || PhoneNumberUtils.isValidNumber(u2Context)) {
            ret = (u1.getHost().compareTo(defaultHost) == 0);
          } else {
            ret = u1.getHost().compareTo(u2Context) == 0;
          }
        } else {
          // Without user=phone on either side, equal usernames still need identical hosts.
          ret = (u1.getHost().compareTo(u2.getHost()) == 0);
        }
      }

      return ret;
    }
  };

  /**
   * Compare two URIs with sip/sips and tel scheme.
   */
  private static URIComparator CompareSIP2TEL = new URIComparator()
  {
    @Override
    public boolean compare(URI u1, URI u2)
    {
      boolean ret = false;

      String u1Context = u1.getUsernameParameter("phone-context", "");
      String u2Context = u2.getUsernameParameter("phone-context", "");
      if (PhoneNumberUtils.sameAs(u1.getUsername(false), u2.getUsername(false), u1Context,
          u2Context)) {
        boolean u1TelURI = u1.getParameter("user", "").compareTo("phone") == 0;
        // u2 is always the tel side here, since CompareTEL2SIP swaps its arguments. A SIP URI
        // without user=phone has its host checked against the tel phone-context.
        if (u1TelURI) {
          ret = URIUtils.comparePhoneContext(u1Context, u2Context);
        } else {
          if (TextUtils.isEmpty(u2Context) || PhoneNumberUtils.isValidNumber(u2Context)) {
            ret = (u1.getHost().compareTo(defaultHost) == 0);
          } else {
            ret = (u1.getHost().compareTo(u2Context) == 0);
          }
        }
      }

      return ret;
    }
  };

  /**
   * Compare two URIs with tel and sip/sips scheme.
   */
  private static URIComparator CompareTEL2SIP = new URIComparator()
  {
    @Override
    public boolean compare(URI u1, URI u2)
    {
      // Swaps the arguments so CompareSIP2TEL always receives the sip or sips URI first.
      return CompareSIP2TEL.compare(u2, u1);
    }
  };

  /**
   * Compare two URIs with tel and tel scheme.
   */
  private static URIComparator CompareTEL2TEL = new URIComparator()
  {
    @Override
    public boolean compare(URI u1, URI u2)
    {
      String u1Context = u1.getUsernameParameter("phone-context", "");
      String u2Context = u2.getUsernameParameter("phone-context", "");
      return PhoneNumberUtils.sameAs(u1.getUsername(false), u2.getUsername(false), u1Context,
          u2Context)
          && URIUtils.comparePhoneContext(u1Context, u2Context);
    }
  };

  /**
   * Compare two URIs with sms/mms + any scheme.
   */
  private static URIComparator CompareXMS = new URIComparator()
  {
    @Override
    public boolean compare(URI u1, URI u2)
    {
      // Phone-context, host and parameters are ignored, and only the usernames are matched.
      return PhoneNumberUtils.sameAs(u1.getUsername(false), u2.getUsername(false));
    }
  };

  /**
   * SIP to SIPS URI converter.
   */
  private static URIConverter ConvertSIP2SIPS = new URIConverter()
  {
    @Override
    public void convert(URIBuilder u)
    {
      u.scheme = "sips";
    }
  };

  /**
   * SIP to TEL URI converter.
   */
  private static URIConverter ConvertSIP2TEL = new URIConverter()
  {
    @Override
    public void convert(URIBuilder u)
    {
      // A non-numeric username leaves the URI as sip or sips.
      if (PhoneNumberUtils.isValidNumber(u.username)) {
        u.scheme = "tel";
        u.host = "";
        if (enforceTelURIInternational) {
          u.username = PhoneNumberUtils.toInternationalFormat(u.username);
        }
        // The host and the user parameter are both cleared for tel, while phone-context in
        // usernameParams is kept.
        u.parameters.remove("user");
      }
    }
  };

  /**
   * SIPS to SIP URI converter.
   */
  private static URIConverter ConvertSIPS2SIP = new URIConverter()
  {
    @Override
    public void convert(URIBuilder u)
    {
      u.scheme = "sip";
    }
  };

  /**
  * SIP(S)/TEL to mms URI converter.
  */
  private static URIConverter ConvertSIPTEL2MMS = new URIConverter()
  {
    @Override
    public void convert(URIBuilder u)
    {
      // Every part except the username is reset, so the result holds only the number. A
      // non-numeric username leaves u as it was.
      if (PhoneNumberUtils.isValidNumber(u.username)) {
        u.scheme = "mms";
        u.alias = "";
        u.headers = new HashMap<String, String>();
        u.host = "";
        u.parameters = new HashMap<String, String>();
        u.password = "";
        u.port = 0;
        u.usernameParams = new HashMap<String, String>();
      }
    }
  };

  /**
  * SIP(S)/TEL to sms URI converter.
  */
  private static URIConverter ConvertSIPTEL2SMS = new URIConverter()
  {
    @Override
    public void convert(URIBuilder u)
    {
      if (PhoneNumberUtils.isValidNumber(u.username)) {
        u.scheme = "sms";
        u.alias = "";
        u.headers = new HashMap<String, String>();
        u.host = "";
        u.parameters = new HashMap<String, String>();
        u.password = "";
        u.port = 0;
        u.usernameParams = new HashMap<String, String>();
      }
    }
  };

  /**
   * TEL to SIP URI converter.
   */
  private static URIConverter ConvertTEL2SIP = new URIConverter()
  {
    @Override
    public void convert(URIBuilder u)
    {
      // A numeric phone-context stays a username parameter and, when international format is
      // enforced, is used to build the international number. A domain context also becomes the
      // host, e.g. phone-context=example.com gives host example.com.
      u.parameters.put("user", "phone");
      u.scheme = "sip";
      if (u.usernameParams.containsKey("phone-context")) {
        String ctx = u.usernameParams.get("phone-context");
        if (enforceTelURIInternational && PhoneNumberUtils.isValidNumber(ctx)) {
          u.username = PhoneNumberUtils.toInternationalFormat(u.username, ctx);
        } else if (!PhoneNumberUtils.isValidNumber(ctx)) {
          if (enforceTelURIInternational) {
            u.username = PhoneNumberUtils.toInternationalFormat(u.username);
          }
          u.host = ctx;
        }
      }
      // Runs after the phone-context step so that a context-derived host wins over defaultHost.
      if (TextUtils.isEmpty(u.host)) {
        u.host = defaultHost;
      }
    }
  };

  /**
   * TEL to sips URI converter.
   */
  private static URIConverter ConvertTEL2SIPS = new URIConverter()
  {
    @Override
    public void convert(URIBuilder u)
    {
      // Reuses the tel-to-sip rules, so only the scheme differs.
      ConvertTEL2SIP.convert(u);
      u.scheme = "sips";
    }
  };

  /**
   * Convert XMS to SIP URI.
   */
  private static URIConverter ConvertXMS2SIP = new URIConverter()
  {
    @Override
    public void convert(URIBuilder u)
    {
      if (PhoneNumberUtils.isValidNumber(u.username)) {
        // Starts from the number alone so that sms or mms parts are not carried over. The nested
        // convertURI applies the target scheme's rules, and the result is then set into u.
        URIBuilder tmp = new URIBuilder(u.username);
        convertURI(tmp, Schema.SCHEMA_SIP);
        u.set(tmp);
      }
    }
  };

  /**
   * Convert XMS to sips URI.
   */
  private static URIConverter ConvertXMS2SIPS = new URIConverter()
  {
    @Override
    public void convert(URIBuilder u)
    {
      if (PhoneNumberUtils.isValidNumber(u.username)) {
        URIBuilder tmp = new URIBuilder(u.username);
        convertURI(tmp, Schema.SCHEMA_SIPS);
        u.set(tmp);
      }
    }
  };

  /**
   * Convert XMS to TEL URI.
   */
  private static URIConverter ConvertXMS2TEL = new URIConverter()
  {
    @Override
    public void convert(URIBuilder u)
    {
      if (PhoneNumberUtils.isValidNumber(u.username)) {
        URIBuilder tmp = new URIBuilder(u.username);
        convertURI(tmp, Schema.SCHEMA_TEL);
        u.set(tmp);
      }
    }
  };

  /**
   * Convert sms to mms URI scheme.
   */
  private static URIConverter ConvertSMS2MMS = new URIConverter() {
    @Override
    public void convert(URIBuilder u) {
      u.scheme = "mms"; // The rest stays the same
    }
  };

  /**
   * Convert mms to sms URI scheme.
   */
  private static URIConverter ConvertMMS2SMS = new URIConverter() {
    @Override
    public void convert(URIBuilder u) {
      u.scheme = "sms"; // The rest stays the same
    }
  };

  /**
   * Add entry in Comparators hash table.
   */
  static
  {
    // Static initializers run in textual order, so the comparator and converter fields above are
    // already set here. Moving these blocks above them would store null values.
    comparatorTable.put(new Pair<String, String>("sip", "sip"), CompareSIP2SIP);
    comparatorTable.put(new Pair<String, String>("sips", "sip"), CompareSIP2SIP);
    comparatorTable.put(new Pair<String, String>("sip", "sips"), CompareSIP2SIP);
    comparatorTable.put(new Pair<String, String>("sips", "sips"), CompareSIP2SIP);
    comparatorTable.put(new Pair<String, String>("sip", "tel"), CompareSIP2TEL);
    comparatorTable.put(new Pair<String, String>("sips", "tel"), CompareSIP2TEL);
    comparatorTable.put(new Pair<String, String>("tel", "sip"), CompareTEL2SIP);
    comparatorTable.put(new Pair<String, String>("tel", "sips"), CompareTEL2SIP);
    comparatorTable.put(new Pair<String, String>("tel", "tel"), CompareTEL2TEL);

    // sms and mms URIs are compared with sip, sips, tel, sms and mms URIs (and vice-versa)
    // by their username only.
    comparatorTable.put(new Pair<String, String>("sms", "tel"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sms", "sip"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sms", "sips"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sms", "mms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sms", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("tel", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sip", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sips", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("mms", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("mms", "tel"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("mms", "sip"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("mms", "sips"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("mms", "mms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("tel", "mms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sip", "mms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sips", "mms"), CompareXMS);
  }

  /**
   * Add entry in Conversions hash table.
   */
  static
  {
    conversionTable.put(new Pair<String, Schema>("sip", Schema.SCHEMA_TEL),
        ConvertSIP2TEL);
    conversionTable.put(new Pair<String, Schema>("sips", Schema.SCHEMA_TEL),
        ConvertSIP2TEL);
    conversionTable.put(new Pair<String, Schema>("tel", Schema.SCHEMA_SIP),
        ConvertTEL2SIP);
    conversionTable.put(new Pair<String, Schema>("tel", Schema.SCHEMA_SIPS),
        ConvertTEL2SIPS);
    conversionTable.put(new Pair<String, Schema>("sip", Schema.SCHEMA_TEL),
        ConvertSIP2TEL);
    conversionTable.put(new Pair<String, Schema>("sip", Schema.SCHEMA_SIPS),
        ConvertSIP2SIPS);
    conversionTable.put(new Pair<String, Schema>("sips", Schema.SCHEMA_SIP),
        ConvertSIPS2SIP);

    conversionTable.put(new Pair<String, Schema>("tel", Schema.SCHEMA_SMS), ConvertSIPTEL2SMS);
    conversionTable.put(new Pair<String, Schema>("sip", Schema.SCHEMA_SMS), ConvertSIPTEL2SMS);
    conversionTable.put(new Pair<String, Schema>("sips", Schema.SCHEMA_SMS), ConvertSIPTEL2SMS);

    conversionTable.put(new Pair<String, Schema>("sms", Schema.SCHEMA_TEL), ConvertXMS2TEL);
    conversionTable.put(new Pair<String, Schema>("sms", Schema.SCHEMA_SIP), ConvertXMS2SIP);
    conversionTable.put(new Pair<String, Schema>("sms", Schema.SCHEMA_SIPS), ConvertXMS2SIPS);
    conversionTable.put(new Pair<String, Schema>("tel", Schema.SCHEMA_MMS), ConvertSIPTEL2MMS);
    conversionTable.put(new Pair<String, Schema>("sip", Schema.SCHEMA_MMS), ConvertSIPTEL2MMS);
    conversionTable.put(new Pair<String, Schema>("sips", Schema.SCHEMA_MMS), ConvertSIPTEL2MMS);
    conversionTable.put(new Pair<String, Schema>("mms", Schema.SCHEMA_TEL), ConvertXMS2TEL);
    conversionTable.put(new Pair<String, Schema>("mms", Schema.SCHEMA_SIP), ConvertXMS2SIP);
    conversionTable.put(new Pair<String, Schema>("mms", Schema.SCHEMA_SIPS), ConvertXMS2SIPS);
    conversionTable.put(new Pair<String, Schema>("mms", Schema.SCHEMA_SMS), ConvertMMS2SMS);
    conversionTable.put(new Pair<String, Schema>("sms", Schema.SCHEMA_MMS), ConvertSMS2MMS);
  }

  /**
   * Check if two URIs are equals.
   * 
   * Two URIs are equal if found so by a comparator for the corresponding scheme.
   * If no comparator is found, they are equal if their string representation is.
   * 
   * @param u1 first URI to be compared
   * @param u2 second URI to be compared
   * @return true if the same URI
   */
  public static boolean compare(URI u1, URI u2)
  {
    boolean ret = false;

    // Two null arguments also count as equal here.
    if (u1 == u2) {
      ret = true;
    } else if (u1 == null || u2 == null) {
      ret = false;
    } else {
      // Pair keys are ordered, so each cross-scheme combination is registered in both directions.
      // A scheme pair not in comparatorTable, such as any namek URI, falls back to the string
      // comparison below.
      Pair<String, String> p = new Pair<String, String>(u1.getScheme(), u2.getScheme());
      if (comparatorTable.containsKey(p)) {
        URIComparator uComp = comparatorTable.get(p);
        ret = uComp.compare(u1, u2);
      } else {
        ret = u1.toString().equals(u2.toString());
      }
    }

    return ret;
  }

  /**
   * @return the defaultHost
   */
  public static String getDefaultHost()
  {
    return defaultHost;
  }

  /**
   * @return the international scheme
   */
  public static Schema getInternationalSchema()
  {
    return internationalSchema;
  }

  /**
   * @return the national scheme
   */
  public static Schema getNationalSchema()
  {
    return nationalSchema;
  }

  /**
   * Check if URI scheme is valid i.e. contains only ASCII letters.
   * 
   * @param scheme scheme to be validated
   * @return true if a non empty scheme made only of letters is passed, false otherwise
   */
  public static boolean isValidScheme(String scheme)
  {
    boolean ret = false;

    // Null or empty schemes give false. Otherwise only letters pass, so "sip" is valid and "sip2"
    // is not.
    if (TextUtils.isEmpty(scheme)) {
      ret = false;
    } else {
      Matcher matcher = schemeValidationRegex.matcher(scheme);
      ret = matcher.matches();
    }

    return ret;
  }

  /**
   * Get convert TEL
   * 
   * @return true (in international Format) or false.
   */
  public static boolean isEnforceTelURIInternational()
  {
    return enforceTelURIInternational;
  }

  /**
   * Set the default SIP host to be used when the host part of a SIP URI has not been specified.
   * 
   * @param string globaly unique host
   */
  public static void setDefaultHost(String string)
  {
    // Must not be null, because the comparators pass it to String.compareTo, which throws on null.
    defaultHost = string;
  }

  /**
   * Set output TEL URI international format.
   * 
   * @param telInternational set true or false
   */
  public static void setEnforceTelURIInternational(boolean telInternational)
  {
    enforceTelURIInternational = telInternational;
  }

  /**
   * Set the URI scheme to be used for phone numbers in international format.
   * 
   * @param scheme one of the suggested values
   */
  public static void setInternationalSchema(Schema scheme)
  {
    // Checked only when assertions are enabled. SCHEMA_OTHER must be avoided too, since
    // validateURI indexes SchemaStrings by this value.
    assert scheme != Schema.SCHEMA_NAMEK;
    internationalSchema = scheme;
  }

  /**
   * Set the URI scheme to be used for phone numbers in national format.
   * 
   * @param scheme one of the suggested values
   */
  public static void setNationalSchema(Schema scheme)
  {
    // Same limits as the international scheme: neither SCHEMA_NAMEK nor SCHEMA_OTHER.
    assert scheme != Schema.SCHEMA_NAMEK;
    nationalSchema = scheme;
  }

  /**
   * Validate and update URI according to WCL internal rules.
   * 
   * @param uri the URI to be processed
   */
  public static void validateURI(URIBuilder uri)
  {
    if (PhoneNumberUtils.isValidNumber(uri.username)) {
      if (TextUtils.isEmpty(uri.scheme)) {
        if (PhoneNumberUtils.isInternationalNumber(uri.username)) {
          // The configured Schema's ordinal indexes SchemaStrings, so the configured scheme must
          // not be SCHEMA_OTHER. For example, SCHEMA_TEL, ordinal 2, gives "tel".
          uri.scheme = SchemaStrings[internationalSchema.ordinal()];
        } else {
          uri.scheme = SchemaStrings[nationalSchema.ordinal()];
        }
      }
      // Non-international numbers always end up with a phone-context, defaulting to defaultHost.
      // An existing one is kept.
      if (!uri.usernameParams.containsKey("phone-context")
          && !PhoneNumberUtils.isInternationalNumber(uri.username)) {
        uri.usernameParams.put("phone-context", defaultHost);
      }
      // A tel number holding any character besides digits and '+', e.g. a dash, is moved to sip.
      // This check precedes the sip step below so the moved URI also gets user=phone and a host.
      if (uri.scheme.equals("tel")) {
        for (int i = 0; i < uri.username.length(); ++i) {
          if (!Character.isDigit(uri.username.charAt(i)) && uri.username.charAt(i) != '+') {
            uri.scheme = "sip";
            break;
          }
        }
      }

      if (uri.scheme.equals("sip") || uri.scheme.equals("sips")) {
        uri.parameters.put("user", "phone");
        if (TextUtils.isEmpty(uri.host)) {
          uri.host = defaultHost;
        }
      }
    } else {
      // A null or empty scheme on a non-number defaults to sip.
      if (TextUtils.isEmpty(uri.scheme)) {
        uri.scheme = "sip";
      }
      if (uri.scheme.equals("sip") || uri.scheme.equals("sips")) {
        if (TextUtils.isEmpty(uri.host)) {
          uri.host = defaultHost;
        }
      }
    }
  }

  /**
   * Convert URI scheme into default value for corresponding phone number.
   * 
   * @param u URI to be converted
   * @return URI equivalent to the parameter with the default URI scheme 
   */
  public static URI convertURI(URI u)
  {
    return convertURI(u, Schema.SCHEMA_OTHER);
  }

  /**
   * Convert input URI into URI with target scheme while keeping the same URI value.
   * 
   * @param u the URI to be converted
   * @param targetScheme scheme that will replace the scheme of the input URI
   * @return new URI that is equal to the input one but with a different scheme
   */
  public static URI convertURI(URI u, Schema targetScheme)
  {
    URIBuilder uri = new URIBuilder(u);
    convertURI(uri, targetScheme);
    return new URI(uri);
  }

  /**
   * Change URI scheme into default value for corresponding phone number.
   * 
   * @param u URI to be modified
   */
  public static void convertURI(URIBuilder u)
  {
    convertURI(u, Schema.SCHEMA_OTHER);
  }

  /**
   * Convert URI into URI with target scheme while keeping the same URI value.
   * 
   * @param u URI to be modified
   * @param targetScheme scheme to be used in place of the original URI scheme
   */
  public static void convertURI(URIBuilder u, Schema targetScheme)
  {
    Schema s = targetScheme;

    // SCHEMA_OTHER asks for the default scheme. Sip, sips, tel and namek URIs are returned
    // untouched, so only sms, mms and unknown schemes go on.
    if (s == URIUtils.Schema.SCHEMA_OTHER) {
      switch (URIUtils.Schema.fromString(u.scheme)) {
      case SCHEMA_SIP:
      case SCHEMA_SIPS:
      case SCHEMA_TEL:
      case SCHEMA_NAMEK:
        return;

      default:
        break;
      }

      // Unknown schemes reach this point too, but only pairs listed in conversionTable take
      // effect.
      if (PhoneNumberUtils.isValidNumber(u.username)) {
        if (PhoneNumberUtils.isInternationalNumber(u.username)) {
          s = internationalSchema;
        } else {
          s = nationalSchema;
        }
      } else {
        s = Schema.SCHEMA_SIP;
      }
    }

    // Keyed by the current scheme string and the target Schema. A pair absent from
    // conversionTable, such as a scheme equal to the target, leaves u unchanged and skips
    // validateURI.
    Pair<String, Schema> p = new Pair<String, Schema>(u.scheme, s);
    if (conversionTable.containsKey(p)) {
      URIConverter uConv = conversionTable.get(p);
      uConv.convert(u);
      // Runs even when the converter left u unchanged because the username was not a valid number,
      // so defaults such as host and phone-context may still be filled in.
      validateURI(u);
    }
  }

  /**
   * Unescape special characters from URI
   * 
   * @param uri uri to be unescaped.
   * @return unescaped URI.
   */
  public static String UnescapeUri(String uri)
  {
    StringBuilder b = new StringBuilder();
    StringCharacterIterator it = new StringCharacterIterator(uri);

    while (it.current() != StringCharacterIterator.DONE) {
      char c = it.current();
      if (c == '%') {
        char c1 = hexToInt(it.next());
        char c2 = hexToInt(it.next());
        // Two hex digits form one char, e.g. "%41" gives (4 << 4) + 1 = 65, 'A'. A '%' near the
        // end reads DONE for a missing digit, which hexToInt maps to 0. So "%4" yields char 0x40
        // and the loop then ends.
        b.append((char) ((c1 << 4) + c2));
      } else {
        b.append(c);
      }
      // Advances past the plain character, or past the second hex digit of an escape.
      it.next();
    }

    return b.toString();
  }

  /**
   * Read only by isValidScheme at call time, so declaring it after the static blocks works as long
   * as no class initializer calls that method.
   */
  private static final Pattern schemeValidationRegex = Pattern.compile("^[A-Za-z]+$");

  /**
   * Two non empty contexts that are not numbers must be equal; otherwise a context
   * that is not a number must be the default host.
   */
  private static boolean comparePhoneContext(String output, String input)
  {
    boolean ret = false;

    // With N a context accepted by isValidNumber: ("", N) is true. ("", "example.com") and
    // ("example.com", "") are true only if example.com is defaultHost. ("a.example", "b.example")
    // is false.
    if (TextUtils.isEmpty(output) || TextUtils.isEmpty(input)
        || PhoneNumberUtils.isValidNumber(output) || PhoneNumberUtils.isValidNumber(input)) {
      if (TextUtils.isEmpty(output) || PhoneNumberUtils.isValidNumber(output)) {
        ret = (TextUtils.isEmpty(input) || PhoneNumberUtils.isValidNumber(input) || input
            .compareTo(defaultHost) == 0);
      } else {
        ret = (output.compareTo(defaultHost) == 0);
      }
    } else {
      ret = (output.compareTo(input) == 0);
    }

    return ret;
  }
}
