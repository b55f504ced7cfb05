package com.dortatra.wcl.vcard;

import java.util.ArrayList;
import java.util.List;

/** Engine stand-in: one parameter of a vCard property (an encoding, a type, a charset...). */
public class VCardParam {

    /** The kind of parameter. */
    public enum VCardParamGroup {
        Encoding,
        Type,
        Charset,
        Value,
        Other
    }

    private final String mValue;
    private final VCardParamGroup mGroup;
    /** The name written for a parameter of the Other group. */
    private final String mName;

    public VCardParam(String value, VCardParamGroup group) {
        this(value, group, null);
    }

    private VCardParam(String value, VCardParamGroup group, String name) {
        mValue = value;
        mGroup = group;
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public VCardParamGroup getGroup() {
        return mGroup;
    }

    public boolean isValid() {
        return !VCardGlobals.isNullOrEmpty(mValue) && mGroup != null;
    }

    /**
     * Parses the parameters of a property ("TYPE=HOME,WORK;ENCODING=B" or the 2.1 form "HOME;BASE64").
     * A bare value is an encoding when it names one, otherwise a type.
     */
    public static List<VCardParam> fromByteArray(String data) {
        List<VCardParam> params = new ArrayList<>();
        if (VCardGlobals.isNullOrEmpty(data)) {
            return params;
        }
        for (String token : data.split(VCardGlobals.VCARD_SEPARATOR_TOKEN)) {
            token = token.trim();
            if (token.isEmpty()) {
                continue;
            }
            int eq = token.indexOf('=');
            if (eq < 0) {
                params.add(new VCardParam(token, isEncoding(token) ? VCardParamGroup.Encoding : VCardParamGroup.Type));
                continue;
            }
            String name = token.substring(0, eq).trim().toUpperCase();
            String value = token.substring(eq + 1).trim();
            VCardParamGroup group;
            switch (name) {
                case "ENCODING":
                    group = VCardParamGroup.Encoding;
                    break;
                case "TYPE":
                    group = VCardParamGroup.Type;
                    break;
                case "CHARSET":
                    group = VCardParamGroup.Charset;
                    break;
                case "VALUE":
                    group = VCardParamGroup.Value;
                    break;
                default:
                    group = VCardParamGroup.Other;
                    break;
            }
            for (String part : value.split(",")) {
                if (!part.isEmpty()) {
                    params.add(new VCardParam(part, group, group == VCardParamGroup.Other ? name : null));
                }
            }
        }
        return params;
    }

    /** Writes the parameters in the form of the version: bare values in 2.1, NAME=value in 3.0. */
    public static String toByteArray(List<VCardParam> params, VCardGlobals.VCardVersion version) {
        List<String> tokens = new ArrayList<>();
        if (params != null) {
            for (VCardParam param : params) {
                if (param == null || !param.isValid()) {
                    continue;
                }
                switch (param.mGroup) {
                    case Encoding:
                        tokens.add("ENCODING=" + param.mValue);
                        break;
                    case Type:
                        tokens.add(version == VCardGlobals.VCardVersion.VCARD_2_1 ? param.mValue : "TYPE=" + param.mValue);
                        break;
                    case Charset:
                        tokens.add("CHARSET=" + param.mValue);
                        break;
                    case Value:
                        tokens.add("VALUE=" + param.mValue);
                        break;
                    default:
                        tokens.add(param.mName == null ? param.mValue : param.mName + "=" + param.mValue);
                        break;
                }
            }
        }
        return VCardGlobals.join(tokens, VCardGlobals.VCARD_SEPARATOR_TOKEN);
    }

    private static boolean isEncoding(String value) {
        String upper = value.toUpperCase();
        return upper.equals("BASE64") || upper.equals("B") || upper.equals("QUOTED-PRINTABLE")
                || upper.equals("8BIT") || upper.equals("7BIT");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VCardParam)) {
            return false;
        }
        VCardParam other = (VCardParam) o;
        return mGroup == other.mGroup && (mValue == null ? other.mValue == null : mValue.equalsIgnoreCase(other.mValue));
    }

    @Override
    public int hashCode() {
        return (mGroup == null ? 0 : mGroup.hashCode()) * 31 + (mValue == null ? 0 : mValue.toUpperCase().hashCode());
    }

    @Override
    public String toString() {
        return mGroup + "=" + mValue;
    }
}
