/*
 * Holds one vCard as an ordered list of properties and converts cards to and from vCard text.
 * toByteArray writes a BEGIN line, a VERSION line, each property as rendered by
 * VCardProperty.toByteArray, and an END line. fromBufferedReader goes the other way: it unfolds
 * continuation lines and hands each logical line inside BEGIN/END to VCardProperty.fromByteArray.
 * The file and string entry points wrap these two and turn failures into false or an empty list.
 */
package com.dortatra.wcl.vcard;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class VCard {

//    -------------------------------------------------------------------------
//    Member variables
//    -------------------------------------------------------------------------

    private String              m_name;
    private List<VCardProperty> m_properties = new ArrayList<VCardProperty>();

//    -------------------------------------------------------------------------
//    Public methods
//    -------------------------------------------------------------------------

    public VCard() {

    }

    /**
     * The given list is used as the backing store, not copied, so addProperty and the list
     * returned by getProperties both change it.
     */
    public VCard(List<VCardProperty> properties) {
        m_properties = properties;
    }

    public void addProperty(VCardProperty property) {
        m_properties.add(property);
    }

    public void addProperties(List<VCardProperty> properties) {
        for (VCardProperty property : properties) {
            addProperty(property);
        }
    }

    public List<VCardProperty> getProperties() {
    	return m_properties;        
    }
    
    /**
     * Matches names exactly and case-sensitively; the result is a new list, empty when nothing
     * matches.
     */
    public List<VCardProperty> getProperties(String name) {
    	List<VCardProperty> result = new ArrayList<VCardProperty>();
    	for (VCardProperty property : m_properties) {
    		if (property.getName().equals(name))
    			result.add(property);
    	}
    	
    	return result;
    }
    
    public void setName(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    /**
     * An empty card is invalid; otherwise the loop stops at the first invalid property, so the
     * card is valid only when every property is.
     */
    public boolean isValid() {

        boolean result = false;

        if (!m_properties.isEmpty()) {
            for (VCardProperty prop : m_properties) {
                result = prop.isValid();
                if (!result)
                    break;
            }
        }

        return result;

    }

    public int count() {
        return m_properties.size();
    }

    /**
     * Writes through FileWriter, so the platform default charset applies; any exception, including
     * a failed open, yields false.
     */
    public boolean saveToFile(String filename, VCardGlobals.VCardVersion version) {
        boolean result = false;

        try {
            File file = new File(filename);
            FileWriter fw = new FileWriter(file.getAbsoluteFile());
            BufferedWriter bw = new BufferedWriter(fw);

            try {
                bw.write(toByteArray(version));
            } finally {
                bw.close();
            }

            result = true;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Yields an empty list when the file cannot be opened or parsing throws; a card still open at
     * end of file is not included.
     */
    public static List<VCard> loadFromFile(String filename) {

        List<VCard> vcards = new ArrayList<VCard>();

        try {
            File file = new File(filename);
            FileReader fileReader = new FileReader(file.getAbsoluteFile());
            BufferedReader reader = new BufferedReader(fileReader);

            try {
                vcards = fromBufferedReader(reader);
            } finally {
                reader.close();
            }

        } catch (Exception e) {
        }

        return vcards;
    }

    public String toByteArray(VCardGlobals.VCardVersion version) {

        StringBuilder output = new StringBuilder();
        List<String> lines = new ArrayList<String>();
        lines.add(VCardGlobals.VCARD_BEGIN_TOKEN);

        switch (version) {
            case VCARD_2_1:
                lines.add(new VCardProperty(VCardProperty.VCARD_VERSION, "2.1").toByteArray(version));
                break;
            case VCARD_3_0:
                lines.add(new VCardProperty(VCardProperty.VCARD_VERSION, "3.0").toByteArray(version));
                break;
            // Only 2.1 and 3.0 are written; any other version gives an empty string instead of a
            // partial card.
            default:
                return output.toString();
        }

        for (VCardProperty item : getProperties()) {
            lines.add(item.toByteArray(version));
        }

        lines.add(VCardGlobals.VCARD_END_TOKEN);
        output.append(VCardGlobals.join(lines, VCardGlobals.VCARD_END_LINE_TOKEN));
        // join only puts the token between lines, so this adds the terminator after the END line.
        output.append(VCardGlobals.VCARD_END_LINE_TOKEN);

        return output.toString();
    }

    public static List<VCard> fromByteArray(String data) {

        List<VCard> list;

        try {
            StringReader stringReader = new StringReader(data);
            BufferedReader reader = new BufferedReader(stringReader);

            try {
                list = fromBufferedReader(reader);
            } finally {
                reader.close();
            }

        } catch (IOException e) {
            list = new ArrayList<VCard>();
        }

        return list;
    }

    public static List<VCard> fromBufferedReader(BufferedReader reader) throws IOException {

        List<VCard> vcards = new ArrayList<VCard>();
        // oline collects the current logical line, which is processed only when the next
        // non-continuation line arrives, so handling lags one physical line behind reading.
        VCard current = new VCard();
        boolean started = false;
        StringBuilder oline = new StringBuilder();

        while (true) {

            String line = reader.readLine();

            if (line == null)
                break;

            if (line.startsWith(VCardGlobals.VCARD_CONTINUATION_TOKEN) || line.startsWith(VCardGlobals.VCARD_CONTINUATION_ALT_TOKEN)) {
                // trim removes surrounding whitespace, so a folded piece is joined straight onto
                // the previous text with no space between.
                line = line.trim();
                oline.append(line);
            } else {

                line = line.trim();
                String olineStr = oline.toString();

                // Lines before BEGIN are ignored; a second BEGIN inside an open card falls to the
                // property branch, where VCardProperty.fromByteArray stops on it and adds nothing.
                if (olineStr.equals(VCardGlobals.VCARD_BEGIN_TOKEN) && !started) {
                    started = true;
                } else if (olineStr.equals(VCardGlobals.VCARD_END_TOKEN) && started) {
                    vcards.add(current);
                    current = new VCard();
                    started = false;
                } else if (started) {
                    List<VCardProperty> l = VCardProperty.fromByteArray(olineStr);
                    current.addProperties(l);
                }

                if (oline.length() > 0)
                    oline.delete(0, oline.length());

                oline.append(line);
            }
        }

        // After end of input the last logical line is still pending in oline and is handled here;
        // a card whose END never arrives is dropped.
        String olineStr = oline.toString();
        if (olineStr.length() > 0) {
            if (olineStr.equals(VCardGlobals.VCARD_END_TOKEN) && started) {
                vcards.add(current);
                current = new VCard();
            } else if (started) {
                List<VCardProperty> l = VCardProperty.fromByteArray(olineStr);
                current.addProperties(l);
            }
        }

        return vcards;
    }

    @Override
    public String toString() {
        return "VCard{" +
                "m_name=" + m_name +
                ", m_properties=" + m_properties +
                '}';
    }
}
