/*
 * Fetches a feed over HTTP and walks it once with a pull parser. The channel title and author go
 * into one TrackDetails, and every item with a non-empty enclosure url becomes an AudioItem
 * appended to its entries. read opens and always disconnects the connection, and turns any failure
 * into null. parse keeps per-item fields that are reset at each item start tag and flushed at its
 * end tag. The builder's isCancelled is checked before each event, so a cancel ends the walk early
 * and read still returns what was gathered.
 */
package com.bellatro.workout_music;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a podcast feed (RSS) for a PlaylistBuilder on the manager's worker thread: the channel into
 * a TrackDetails, and each item's enclosure into a URL track of its entries, in feed order.
 */
final class TrackOwner {
    /**
     * Matches the first standalone run of exactly four digits. The word boundaries keep two-digit
     * day and time parts, and longer numbers, from matching.
     */
    private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

    private final PlaylistBuilder builder;

    TrackOwner(PlaylistBuilder builder) {
        this.builder = builder;
    }

    /** Null when the feed can't be fetched or parsed. */
    TrackDetails read(String url) {
        TrackDetails details = new TrackDetails(this, (byte) 0);
        details.url = url;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Both timeouts are 15 s, so a stalled server fails this feed with an IOException
            // instead of blocking the worker thread indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration, or
                // use its default.
                parser.setInput(connection.getInputStream(), null);
                parse(parser, details);
            } finally {
                // In finally, so the connection is released whether parsing returns or throws. The
                // outer catch still receives the exception.
                connection.disconnect();
            }
            return details;
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            Log.w("PlaylistBuilder", "Feed skipped: " + url, e);
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void parse(XmlPullParser parser, TrackDetails details) throws IOException, XmlPullParserException {
        // Per-item state. Resetting it at each item start means a tag missing from one item never
        // inherits the previous item's value.
        boolean inItem = false;
        String title = "", description = "", year = "", enclosure = null;
        // Cancellation is checked before every event. Once it is set, the loop stops and read
        // returns the partly filled details.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !builder.isCancelled();
                event = parser.next()) {
            // Null on text events. The comparisons below put the constant first, so a null name is
            // harmless.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if ("item".equals(name)) {
                    inItem = true;
                    title = description = year = "";
                    enclosure = null;
                } else if ("enclosure".equals(name) && inItem) {
                    enclosure = parser.getAttributeValue(null, "url");
                } else if ("title".equals(name)) {
                    if (inItem) {
                        // nextText leaves the parser on this element's end tag, so the loop's
                        // next() continues after it.
                        title = parser.nextText().trim();
                    } else if (details.title.length() == 0) {
                        details.title = details.album = parser.nextText().trim();
                    }
                } else if ("description".equals(name) && inItem) {
                    description = parser.nextText().trim();
                } else if ("pubDate".equals(name) && inItem) {
                    // Reads only the year from the publication date; a date with no four-digit run
                    // leaves the year empty.
                    Matcher matcher = YEAR.matcher(parser.nextText());
                    year = matcher.find() ? matcher.group(1) : "";
                } else if ("author".equals(name) && !inItem) {
                    // itunes:author; Xml's parser gives local names
                    details.artist = parser.nextText().trim();
                }
            } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                // Items are added at their end tag with the artist and album known at that moment.
                // A channel author placed after the items never reaches them.
                inItem = false;
                // An item with no enclosure, or an empty url, is dropped together with its title
                // and description.
                if (enclosure != null && enclosure.length() > 0) {
                    details.entries.add(new AudioItem(enclosure, title, description, TrackType.URL, details.artist,
                            details.album, year));
                }
            }
        }
    }
}
