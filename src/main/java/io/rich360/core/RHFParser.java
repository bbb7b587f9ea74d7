/*
 * Parses an RHF XML string once, during construction, into a map from option name to the text that
 * follows that option's start tag. Each option is also paired with a declared type name. The typed
 * getters first check that the key was found and that its declared type matches the getter, and
 * only then convert the text. A parse error leaves both maps empty, so every later lookup throws
 * "No such key".
 */
package io.rich360.core;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RHFParser
{
    /**
     * Parallel to DEFAULT_RHF_TYPES: each option's type sits at the same index in that array.
     */
    public final static String[] DEFAULT_RHF_OPTIONS = {"version", "fileName", "fps", "frames", "projectionType", "videoType", "interval", "chunkFrames", "meshWidth", "meshHeight", "geometryType", "ray"};
    public final static String[] DEFAULT_RHF_TYPES = {"float", "String", "float", "int", "String", "String", "int", "int", "int", "int", "String", "String Array"};

    private final String[] RHF_OPTIONS;
    private final String[] RHF_TYPES;
    private HashMap<String, String> mOptionValues;
    private HashMap<String, String> mOptionTypes;
    private String mRawXML;

    public RHFParser(String xml)
    {
        RHF_OPTIONS = DEFAULT_RHF_OPTIONS;
        RHF_TYPES = DEFAULT_RHF_TYPES;
        mRawXML = xml;

        mOptionValues = new HashMap<>();
        mOptionTypes = new HashMap<>();

        for (int i = 0; i < RHF_OPTIONS.length; i++)
            mOptionTypes.put(RHF_OPTIONS[i], RHF_TYPES[i]);

        parseRHF();
    }

    /**
     * The two arrays must be parallel. If types is shorter than options, the loop below throws
     * ArrayIndexOutOfBoundsException, and extra types are ignored.
     */
    public RHFParser(String xml, String[] options, String[] types)
    {
        RHF_OPTIONS = options;
        RHF_TYPES = types;
        mRawXML = xml;

        mOptionValues = new HashMap<>();
        mOptionTypes = new HashMap<>();

        for (int i = 0; i < RHF_OPTIONS.length; i++)
            mOptionTypes.put(RHF_OPTIONS[i], RHF_TYPES[i]);

        parseRHF();
    }

    private void parseRHF()
    {
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(mRawXML));
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    String tag = parser.getName();
                    for (String option : RHF_OPTIONS)
                    {
                        // Matches on the local tag name, because the factory is namespace aware.
                        if (tag.equals(option))
                        {
                            // Steps one event into the element and stores that event's text, so
                            // <fps>30</fps> yields "30". An empty element yields its END_TAG,
                            // whose text is null, and the key then reads as missing. A repeated
                            // tag overwrites the earlier value.
                            parser.next();
                            mOptionValues.put(option, parser.getText());
                            break;
                        }
                    }
                }
                eventType = parser.next();
            }

        }
        catch (XmlPullParserException e)
        {
            Log.e("RHFParser", "Parsing rhf failed. The parser will not hold any key, value pairs.");
            // Replacing both maps drops any values stored before the error, so callers never see a
            // partial result.
            mOptionValues = new HashMap<>();
            mOptionTypes = new HashMap<>();
            e.printStackTrace();
        }
        catch (IOException e)
        {
            Log.e("RHFParser", "Parsing rhf failed. The parser will not hold any key, value pairs.");
            mOptionValues = new HashMap<>();
            mOptionTypes = new HashMap<>();
            e.printStackTrace();
        }
    }

    public int getIntVal(String key) throws RuntimeException
    {
        String temp = mOptionValues.get(key);

        if (temp == null)
            throw new RuntimeException("No such key : " + key);
        else if (!mOptionTypes.get(key).equals("int"))
            throw new RuntimeException("Wrong option type for key " + key + ". The correct type is " + mOptionTypes.get(key));
        // Integer.parseInt does not trim, so text such as " 24" throws NumberFormatException.
        return Integer.parseInt(temp);
    }

    public float getFloatVal(String key) throws RuntimeException
    {
        String temp = mOptionValues.get(key);

        if (temp == null)
            throw new RuntimeException("No such key : " + key);
        else if (!mOptionTypes.get(key).equals("float"))
            throw new RuntimeException("Wrong option type for key " + key + ". The correct type is " + mOptionTypes.get(key));

        float ret;
        try
        {
            // Float.parseFloat trims surrounding whitespace, so " 29.97 " parses directly.
            ret = Float.parseFloat(temp);
        }
        catch (NumberFormatException e)
        {
            // Retry without the surrounding characters (e.g. quotes).
            ret = Float.parseFloat(temp.substring(1, temp.length() -1));
        }
        return ret;
    }

    public String getStringVal(String key) throws RuntimeException
    {
        String temp = mOptionValues.get(key);

        if (temp == null)
            throw new RuntimeException("No such key : " + key);
        else if (!mOptionTypes.get(key).equals("String"))
            throw new RuntimeException("Wrong option type for key " + key + ". The correct type is " + mOptionTypes.get(key));
        // Returned exactly as parsed, including any surrounding whitespace.
        return mOptionValues.get(key);
    }

    public String[] getStringArrayVal(String key) throws RuntimeException
    {
        String temp = mOptionValues.get(key);

        if (temp == null)
            throw new RuntimeException("No such key : " + key);
        else if (!mOptionTypes.get(key).equals("String Array"))
            throw new RuntimeException("Wrong option type for key " + key + ". The correct type is " + mOptionTypes.get(key));

        // Line breaks are removed rather than replaced, so "a\nb" becomes the single token "ab".
        // For "\n  a  b\r\n c " the steps give "  a  b c ", then "a  b c ", then "a b c", and
        // finally {"a","b","c"}.
        temp = temp.replace("\n", "");
        temp = temp.replace("\r", "");
        temp = temp.replaceAll("^ +", "");
        temp = temp.replaceAll(" +$", "");
        temp = temp.replaceAll(" +", " ");
        // Whitespace-only text ends up as "", which splits into a one-element array holding an
        // empty string.
        return temp.split(" ");
    }
}
