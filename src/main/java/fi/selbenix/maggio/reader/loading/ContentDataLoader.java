/*
 * Reads a gzip-compressed JSON file and turns its "links" array into ContentDataLink objects, each
 * pairing a rectangular area with a URL. loadContentDataLinks drives the flow. readGzippedFile
 * inflates and parses the file, parseLink checks each entry's "r" and "u" fields, and parseRect
 * turns the four-number "r" array into a RectF. Bad entries are warned about and skipped rather
 * than failing the whole file.
 */
package fi.selbenix.maggio.reader.loading;

import android.graphics.RectF;

import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentDataLoader
{
    /**
     * Inflates the whole file into memory and parses it as one JSON object. Any I/O, gzip or JSON
     * error is caught and yields null.
     */
    private static JSONObject readGzippedFile(final File filePath)
    {
        JSONObject result = null;

        try
        {
            // The compressed file length is only an initial capacity hint; the writer grows as the
            // inflated text is appended.
            StringWriter stringWriter = new StringWriter((int) filePath.length());
            InputStreamReader reader = new InputStreamReader(new GZIPInputStream(new FileInputStream(filePath)));

            char[] buf = new char[10240];
            int len;

            while ((len = reader.read(buf)) > 0)
            {
                stringWriter.write(buf, 0, len);
            }

            String jsonString = stringWriter.toString();
            reader.close();
            stringWriter.close();

            result = new JSONObject(jsonString);
        }
        catch (Exception exception)
        {
            Log.warn(exception);
        }

        return result;
    }

    /**
     * Returns null when the file can't be read, has no "links" key, has a "links" value that isn't
     * an array, or has an empty array. Otherwise it returns a list of only the entries that
     * parsed, which is empty if none did.
     */
    ArrayList<ContentDataLink> loadContentDataLinks(final File filePath)
    {
        ArrayList<ContentDataLink> result = null;
        JSONObject contentDataJSON = readGzippedFile(filePath);

        if (contentDataJSON != null && contentDataJSON.has("links"))
        {
            JSONArray linksJSONArray = contentDataJSON.optJSONArray("links");

            if (linksJSONArray == null)
            {
                Log.warn("Invalid JSON at path '" + filePath + "', JSON: '" + contentDataJSON + "'.");
            }
            else if (linksJSONArray.length() != 0)
            {
                result = new ArrayList<ContentDataLink>();

                for (int i = 0; i < linksJSONArray.length(); i++)
                {
                    ContentDataLink link = parseLink(linksJSONArray.optJSONObject(i));

                    if (link != null)
                    {
                        result.add(link);
                    }
                    else
                    {
                        Log.warn("Invalid link in JSON at path '" + filePath + "', JSON: '" + linksJSONArray + "', index " + i + ".");
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gives null for a null object, a missing or invalid rect, or a URL that java.net.URL rejects.
     * A link is built only when both the rect and the URL are valid.
     */
    ContentDataLink parseLink(final JSONObject linkJSON)
    {
        ContentDataLink link = null;
        JSONArray rectArray = linkJSON == null ? null : linkJSON.optJSONArray("r");

        if (rectArray == null)
        {
            Log.warn("Link JSON is missing rect '" + linkJSON + "'.");
        }
        else
        {
            String URLString = linkJSON.optString("u");

            if (URLString == null)
            {
                Log.warn("Link JSON is missing URL '" + linkJSON + "'.");
            }
            else
            {
                RectF rect = parseRect(rectArray);

                if (rect != null)
                {
                    URL url;

                    try
                    {
                        url = new URL(URLString);
                    }
                    catch (MalformedURLException exception)
                    {
                        Log.warn("Malformed URL '" + URLString + "'.");
                        return link;
                    }

                    link = new ContentDataLink();
                    link.setArea(rect);
                    link.setURL(url);
                }
            }
        }

        return link;
    }

    /**
     * Reads [left, top, width, height] and turns it into RectF edges. For example, [10, 20, 30,
     * 40] gives left 10, top 20, right 40 and bottom 60.
     */
    RectF parseRect(final JSONArray rectArray)
    {
        RectF result = null;

        if (rectArray != null)
        {
            if (rectArray.length() == 4)
            {
                for (int i = 0; i < 4; i++)
                {
                    // Missing or non-numeric entries fall back to -1 so that they fail the check
                    // below. Offsets must be non-negative, and width and height must be strictly
                    // positive, so [0, 0, 0, 5] is rejected at index 2.
                    double value = rectArray.optDouble(i, -1);

                    if (value == -1 || value < 0 || (i >= 2 && value <= 0))
                    {
                        Log.warn("Invalid value at index " + i + ", array is: '" + rectArray + "'.");
                        return result;
                    }
                }

                float left = (float) rectArray.optDouble(0);
                float top = (float) rectArray.optDouble(1);
                float width = (float) rectArray.optDouble(2);
                float height = (float) rectArray.optDouble(3);

                result = new RectF(left, top, left + width, top + height);
            }
            else
            {
                Log.warn("Expected 4 values, array is: '" + rectArray + "'.");
            }
        }

        return result;
    }
}
