/*
 * Models one vCard content line: a name, its component values and its VCardParam parameters.
 * toByteArray renders the line for version 2.1 or 3.0, picking quoted-printable, raw base64 or
 * backslash escaping for the values and folding long output. fromByteArray parses text back into
 * properties, normalizing the B encoding to BASE64, unescaping values and decoding
 * quoted-printable ones. Static factories put structured fields such as address and name into
 * fixed component positions.
 */
package com.dortatra.wcl.vcard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class VCardProperty {

//    -------------------------------------------------------------------------
//    Constants
//    -------------------------------------------------------------------------

    public static String VCARD_VERSION       = "VERSION";
    public static String VCARD_ADDRESS      = "ADR";
    public static String VCARD_AGENT        = "AGENT";
    public static String VCARD_BIRTHDAY     = "BDAY";
    public static String VCARD_CATEGORIES   = "CATEGORIES";
    public static String VCARD_CLASS        = "CLASS";
    public static String VCARD_DELIVERY_LABEL    = "LABEL";
    public static String VCARD_EMAIL        = "EMAIL";
    public static String VCARD_FORMATTED_NAME    = "FN";
    public static String VCARD_GEOGRAPHIC_POSITION    = "GEO";
    public static String VCARD_KEY          = "KEY";
    public static String VCARD_LOGO         = "LOGO";
    public static String VCARD_MAILER       = "MAILER";
    public static String VCARD_NAME         = "N";
    public static String VCARD_NICKNAME     = "NICKNAME";
    public static String VCARD_NOTE         = "NOTE";
    public static String VCARD_ORGANIZATION = "ORG";
    public static String VCARD_PHOTO        = "PHOTO";
    public static String VCARD_PRODUCT_IDENTIFIER   = "PRODID";
    public static String VCARD_REVISION     = "REV";
    public static String VCARD_ROLE         = "ROLE";
    public static String VCARD_SORT_STRING  = "SORT-STRING";
    public static String VCARD_SOUND        = "SOUND";
    public static String VCARD_TELEPHONE    = "TEL";
    public static String VCARD_TIME_ZONE    = "TZ";
    public static String VCARD_TITLE        = "TITLE";
    public static String VCARD_URL          = "URL";

    /**
     * Ordinals give the component positions inside ADR, in the vCard standard's order, and
     * createAddress inserts by them.
     */
    public enum AddressFields {
        PostOfficeBox,
        ExtendedAddress,
        Street,
        Locality,
        Region,
        PostalCode,
        Country
    }

    /**
     * Latitude precedes longitude, the order in which createGeographicPosition adds them.
     */
    public enum GeographicPositionFields {
        Latitude,
        Longitude
    }

    /**
     * Order matches the N property, surname first, which createName follows when building its
     * list.
     */
    public enum NameFields {
        Lastname,
        Firstname,
        Additional,
        Prefix,
        Suffix
    }

    public enum GenericFields {
        DefaultValue
    }

//    -------------------------------------------------------------------------
//    Member variables
//    -------------------------------------------------------------------------

    private List<String> m_values = new ArrayList<String>();

    private String          m_name;
    private List<VCardParam> m_params = new ArrayList<VCardParam>();

//    -------------------------------------------------------------------------
//    Public methods
//    -------------------------------------------------------------------------

    public VCardProperty() {

    }

    /**
     * String.split drops trailing empty fields, so a value ending in separators loses them.
     * Arrays.asList gives a fixed-size list on which add or remove throws, while a null value
     * leaves an empty, growable list.
     */
    public VCardProperty(String name, String value) {

        m_name = name;
        m_params = new ArrayList<VCardParam>();

        if (value != null) {
            String[] array = value.split(VCardGlobals.VCARD_SEPARATOR_TOKEN);
            m_values = Arrays.asList(array);
        }
    }

    public VCardProperty(String name, String value, String params) {
        m_name = name;
        if (value != null) {
            String[] array = value.split(VCardGlobals.VCARD_SEPARATOR_TOKEN);
            m_values = Arrays.asList(array);
        }
        m_params = VCardParam.fromByteArray(params);
    }

    /**
     * A null params list is replaced by an empty one, as in the List-values overload.
     */
    public VCardProperty(String name, String value, List<VCardParam> params) {
        m_name = name;
        m_params = (params != null) ? params : new ArrayList<VCardParam>();

        if (value != null) {
            String[] array = value.split(VCardGlobals.VCARD_SEPARATOR_TOKEN);
            m_values = Arrays.asList(array);
        }
    }

    public VCardProperty(String name, List<String> values, String params) {
        m_name = name;
        // The given list is adopted, not copied, and may be null, which isValid treats as invalid.
        m_values = values;
        m_params = VCardParam.fromByteArray(params);
    }

    public VCardProperty(String name, List<String> values, List<VCardParam> params) {
        m_name = name;
        m_values = values;

        if (params != null)
            m_params = params;
        else
            m_params = new ArrayList<VCardParam>();
    }

    public String getName() {
    	return m_name;
    }
    
    public void setName(String name) {
    	m_name = name;
    }
    
    /**
     * Joins the raw values with the separator and applies no escaping, unlike toByteArray.
     */
    public String getValue() {
        return VCardGlobals.join(m_values, VCardGlobals.VCARD_SEPARATOR_TOKEN);
    }

    public List<String> getValues() {
        return m_values;
    }

    public void setValues(List<String> values) {
    	m_values = values;
    }
    
    public List<VCardParam> getParams() {
    	return m_params;
    }

    public void setParams(List<VCardParam> params) {
    	m_params = params;
    }
    
    
    /**
     * Needs a non-empty name and at least one value. With no parameters the loop is skipped and
     * true stands; otherwise the first invalid parameter makes the result false.
     */
    public boolean isValid() {

        boolean result = false;

        if (!VCardGlobals.isNullOrEmpty(m_name) && (m_values != null) && !m_values.isEmpty()) {
            result = true;
            for (VCardParam param : m_params) {
                result = param.isValid();
                if (!result)
                    break;
            }
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result;

        if (obj instanceof VCardProperty) {
            VCardProperty other = (VCardProperty)obj;
            // Parameters are ignored, so two properties differing only in encoding or type are
            // equal; values compare element by element, in order.
            result = VCardGlobals.isEqual(m_name, other.m_name) && (Arrays.equals(m_values.toArray(), other.m_values.toArray()));
        } else
            result = super.equals(obj);

        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal properties hash alike.
        return (((61 * (427 + (m_name != null ? m_name.hashCode() : 0))) + (m_values != null ? m_values.hashCode() : 0)));
    }

    public String toByteArray(VCardGlobals.VCardVersion version) {

        StringBuilder buffer = new StringBuilder();
        // Encoding changes below go to this copy, so rendering never alters m_params.
        List<VCardParam> params = new ArrayList<VCardParam>(m_params);
        boolean quotedPrintable = false;
        boolean base64 = false;

        switch (version) {
            case VCARD_2_1:

                // In 2.1 without a BASE64 parameter, the first character at or above 127 in any
                // value switches the whole property to quoted-printable and adds that parameter.
                // With BASE64 present, the values are written unchanged.
                if (params.indexOf(new VCardParam("BASE64", VCardParam.VCardParamGroup.Encoding)) == -1) {

                    for( String str : m_values )
                    {
                        for( char c : (str != null ? str : "").toCharArray())
                        {
                            if( c >= 127 )
                            {
                                quotedPrintable = true;
                                break;
                            }
                        }
                        if( quotedPrintable )
                        {
                            break;
                        }
                    }

                    if( quotedPrintable)
                    {
                        params.add(new VCardParam("QUOTED-PRINTABLE", VCardParam.VCardParamGroup.Encoding));
                    }

                } else {
                    base64 = true;
                }

                break;

            case VCARD_3_0:

                // In 3.0, BASE64 is written as B. replaceAll returns true only if something was
                // replaced, and only then are the values written unescaped.
                base64 = Collections.replaceAll(params,
                        new VCardParam("BASE64", VCardParam.VCardParamGroup.Encoding),
                        new VCardParam("B", VCardParam.VCardParamGroup.Encoding));

                break;

            default:
                break;
        }

        // The name is upper-cased on output, whatever its stored case.
        String tmp = m_name.toUpperCase();
        buffer.append(tmp);

        tmp = VCardParam.toByteArray(params, version);
        // Parameters are followed by the separator only when they render to something, so a bare
        // property gives the name then the assignment token.
        if (!VCardGlobals.isNullOrEmpty(tmp)) {
            buffer.append(VCardGlobals.VCARD_SEPARATOR_TOKEN);
            buffer.append(tmp);
        }

        int size = m_values.size();
        buffer.append(VCardGlobals.VCARD_ASSIGNMENT_TOKEN);
        for (int i = 0; i < size; i++) {

            String str = m_values.get(i);

            // A null value writes nothing but still gets its separator, so positions hold: [null,
            // "Doe"] renders as an empty component followed by Doe.
            if(str != null) {
                if (quotedPrintable) {
                    buffer.append(VCardGlobals.quotedPrintableEncode(str));
                } else if( base64 ) {
					buffer.append(str);
				} else {
                    buffer.append(escapeValue(str));
                }
            }

            // Ends the loop before the separator, so none follows the last value.
            if ((i + 1) == size)
                break;

            buffer.append(VCardGlobals.VCARD_SEPARATOR_TOKEN);
        }

        String result = buffer.toString();

        // Fold long lines into continuation lines
        if (result.length() > VCardGlobals.VCARD_MAX_COLUMN_SIZE) {

            StringBuilder buffer1 = new StringBuilder();

            int currentPos = 0;
            // The first chunk takes the full column limit and each later chunk one char less. The
            // loop stops once no more than the limit remains after the cut, which keeps every
            // substring inside the string and leaves a final chunk of at most the limit.
            int nextSize = VCardGlobals.VCARD_MAX_COLUMN_SIZE;

            while (true) {
                buffer1.append(result.substring(currentPos, currentPos + nextSize));
                currentPos += nextSize;
                buffer1.append(VCardGlobals.VCARD_END_LINE_TOKEN);
                buffer1.append(VCardGlobals.VCARD_CONTINUATION_TOKEN);

                if ((result.length() - (currentPos + 1)) < VCardGlobals.VCARD_MAX_COLUMN_SIZE)
                    break;

                nextSize = VCardGlobals.VCARD_MAX_COLUMN_SIZE - 1;
            }

            buffer1.append(result.substring(currentPos));
            result = buffer1.toString();
        }

        return result;
    }

    /**
     * Each end-line-separated line is parsed on its own; a BEGIN or END line stops parsing, and
     * the rest of data is ignored.
     */
    public static List<VCardProperty> fromByteArray(String data) {

        List<VCardProperty> properties = new ArrayList<VCardProperty>();

        String[] lines = data.split(VCardGlobals.VCARD_END_LINE_TOKEN);

        for (String line : lines) {

            if (line.equals(VCardGlobals.VCARD_BEGIN_TOKEN) || line.equals(VCardGlobals.VCARD_END_TOKEN))
                break;

            // Limit 2 splits only at the first assignment token, so the value may contain more of
            // them; lines with no value are skipped.
            String[] tokens = line.split(VCardGlobals.VCARD_ASSIGNMENT_TOKEN, 2);
            if(tokens.length < 2 || tokens[1].length() == 0) {
                continue;
            }

            String propery_info = tokens[0];
            String attribute = tokens[1];

            String[] property_tokens = propery_info.split(VCardGlobals.VCARD_SEPARATOR_TOKEN);

            // Happens only when the name part holds nothing but separators; parsing then ends,
            // returning what was gathered.
            if(property_tokens.length == 0)
                return properties;

            String name = property_tokens[0];

            // VERSION is skipped because VCard.toByteArray writes its own VERSION line.
            if (name.equals(VCARD_VERSION)) {
                continue;
            }

            List<String> propertyTokensList = new LinkedList<String>(Arrays.asList(property_tokens));
            // Dropping the name leaves only parameter tokens, which are rejoined and handed to
            // VCardParam.fromByteArray.
            propertyTokensList.remove(0);

            List<VCardParam> params = VCardParam.fromByteArray(VCardGlobals.join(propertyTokensList, VCardGlobals.VCARD_SEPARATOR_TOKEN));
            // Normalizing 3.0's B to BASE64 lets toByteArray find the 2.1 marker and turn it back
            // into B for 3.0.
            Collections.replaceAll(params,
                    new VCardParam("B", VCardParam.VCardParamGroup.Encoding),
                    new VCardParam("BASE64", VCardParam.VCardParamGroup.Encoding));

            // Values are split and unescaped before any quoted-printable decoding, so escapes are
            // read from the encoded text.
            List<String> values =  SplitWithUnescaped(attribute);

            int idx = params.indexOf(new VCardParam("QUOTED-PRINTABLE", VCardParam.VCardParamGroup.Encoding));
            if (idx != -1) {
                // The QUOTED-PRINTABLE parameter is removed because the values are now decoded;
                // toByteArray adds it back for 2.1 when a character needs it.
                params.remove(idx);

                int size = values.size();
                for (int i = 0; i < size; i++) {
                    values.set(i, VCardGlobals.quotedPrintableDecode(values.get(i)));
                }
            }

            VCardProperty property = new VCardProperty(name, values, params);
            properties.add(property);
        }

        return properties;
    }

    /**
     * A backslash makes the next char literal and is itself dropped, except that an escaped n or N
     * gives a line feed; raw CR and LF are dropped. Empty fields between separators are kept as
     * empty entries, so positional fields keep their places. A trailing lone backslash is ignored.
     */
    private static List<String> SplitWithUnescaped(String valuesString) {

        List<String> values = new ArrayList<String>();
        // Only the first character of the separator token is used as the split character.
        char seperatorToken = VCardGlobals.VCARD_SEPARATOR_TOKEN.charAt( 0 );
        boolean escapedChar = false;
        StringBuilder builder = new StringBuilder();
        for( char ch : valuesString.toCharArray() )
        {
            if( escapedChar )
            {
                builder.append( ch == 'n' || ch == 'N' ? '\n' : ch );
                escapedChar = false;
            }
            else if( ch == seperatorToken || ch == '\r' || ch == '\n' )
            {
                if( ch == seperatorToken)
                {
                    values.add( builder.toString() );
                    builder = new StringBuilder();
                }
            }
            else if( ch == '\\' )
            {
                escapedChar = true;
            }
            else
            {
                builder.append( ch );
            }
        }
        // A final empty field is not added: input ending in a separator yields no trailing empty
        // entry, and an empty string yields an empty list.
        if( builder.length() != 0 )
        {
            values.add( builder.toString() );
        }
        return values;
    }

    public static VCardProperty createAddress(String street, String locality, String region, String postal_code, String country, String post_office_box, String ext_address, List<VCardParam> params) {

        List<String> values = new ArrayList<String>();

        // add at an index equal to the current size appends, so these calls must stay in enum
        // order; null fields are kept and later render as empty components.
        values.add(AddressFields.PostOfficeBox.ordinal(), post_office_box);
        values.add(AddressFields.ExtendedAddress.ordinal(), ext_address);
        values.add(AddressFields.Street.ordinal(), street);
        values.add(AddressFields.Locality.ordinal(), locality);
        values.add(AddressFields.Region.ordinal(), region);
        values.add(AddressFields.PostalCode.ordinal(), postal_code);
        values.add(AddressFields.Country.ordinal(), country);

        return new VCardProperty(VCARD_ADDRESS, values, params);
    }

    public static VCardProperty createBirthday(Date date, List<VCardParam> params) {

        // Gives a date with no time part, formatted in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");

        return new VCardProperty(VCARD_BIRTHDAY, sdf.format(date), params);
    }

    public static VCardProperty createBirthday(long timestamp, List<VCardParam> params) {

        Date date = new Date(timestamp);

        // Unlike the Date overload, this includes the time of day and a numeric zone offset such
        // as +0100, in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        return new VCardProperty(VCARD_BIRTHDAY, sdf.format(date), params);
    }

    public static VCardProperty createGeographicPosition(String latitude, String longitude, List<VCardParam> params) {

        List<String> values = new ArrayList<String>();

        values.add(latitude);
        values.add(longitude);

        return new VCardProperty(VCARD_GEOGRAPHIC_POSITION, values, params);
    }

    /**
     * Takes the first name first but stores the last name first, matching NameFields.
     */
    public static VCardProperty createName(String firstname, String lastname, String additional, String prefix, String suffix, List<VCardParam> params) {
        List<String> values = new ArrayList<String>();
        values.add(lastname);
        values.add(firstname);
        values.add(additional);
        values.add(prefix);
        values.add(suffix);

        return new VCardProperty(VCARD_NAME, values, params);
    }

    public static VCardProperty createOrganization(String name, List<String> levels, List<VCardParam> params) {
        List<String> values = new ArrayList<String>();

        // A null name is left out rather than kept empty, so the levels move up one position.
        if (name != null)
            values.add(name);

        if (levels != null)
            values.addAll(levels);

        return new VCardProperty(VCARD_ORGANIZATION, values, params);
    }

    @Override
    public String toString() {
        return "\n  VCardProperty{" +
                "m_name=" + m_name +
                ", m_values=" + m_values +
                ", m_params=" + m_params +
                '}';
    }

    /**
     * Backslash, comma and semicolon get a backslash prefix and a line feed is written as \n,
     * which SplitWithUnescaped reverses on reading. Quoted-printable and base64 values skip this.
     */
    static String escapeValue(String value) {
      StringBuilder res = new StringBuilder();

      // For example a,b;c becomes a\,b\;c, and a line feed becomes a backslash followed by n.
      for (char c : value.toCharArray()){
        switch(c){
          case '\\':
            res.append("\\\\");
            break;
          case ',':
            res.append("\\,");
            break;
          case ';':
            res.append("\\;");
            break;
          case '\n':
            res.append("\\n");
            break;
          default:
            res.append(c);
        }
      }

      return res.toString();
    }
}
