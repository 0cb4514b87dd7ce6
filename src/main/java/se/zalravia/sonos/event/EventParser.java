package se.zalravia.sonos.event;

import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.lang.StringEscapeUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This is the base class of all event parsers. It takes care of all the {@link XmlPullParser}
 * logic so the deriving classes can concentrate on just taking the events and return some
 * useful object to represent the event data.
 * <p/>
 * This class expects the event to be on the form:<br />
 * <code><br />
 * &ltif valid start-tag &gt<br />
 * &lt &gtstuff&lt &gt<br />
 * &ltif valid end-tag&gt<br />
 * </code>
 * <p/>
 * So when overriding {@link EventParser#onStartTag(XmlPullParser, Bundle)} and
 * {@link EventParser#onEndTag(XmlPullParser, Bundle)} these can be assumed to be true. And
 * if you use  {@link EventParser#safeNextText(XmlPullParser)} instead of
 * {@link XmlPullParser#nextText()} those can be assumed to be true too. But some text elements
 * to spring up <b>inbetween the tags before you even know it</b> if you use one of the
 * nextSometing() methods... be <b>careful</b>!
 *
 * @param <E> the type of the Event this parser parses to.
 */
public abstract class EventParser<E extends Event> {
    private final XmlPullParserFactory mXmlPullParserFactory;

    /**
     * Creates a new EventParser
     */
    public EventParser() {
        try {
            // A factory failure is rethrown unchecked, so a constructed parser always has a
            // factory.
            mXmlPullParserFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new EventParserException(e.getMessage());
        }
    }

    /**
     * Runs the xml parser and returns the finished parsed object.
     *
     * @param event the event the parse.
     * @return a parsed object of the event.
     */
    public final E getParsedEvent(Event event) {
        try {
            // A new pull parser and Bundle are made for every call, so no per-event state stays in
            // this object between calls.
            XmlPullParser mXmlPullParser = mXmlPullParserFactory.newPullParser();

            // Unescaping runs before parsing so that escaped markup inside the body, such as
            // &lt;tag&gt;, becomes real tags that the loop below visits.
            String unescaped = unescapeEvent(event.getEvent());

            InputStream input = new ByteArrayInputStream(unescaped.getBytes());
            mXmlPullParser.setInput(input, "UTF-8");

            Bundle b = new Bundle();

            // This is called while the parser is still on START_DOCUMENT, before any tag has been
            // read.
            onStartEvent(mXmlPullParser, b);

            // next() runs after each handler returns, so a handler that moves the parser itself,
            // for example through safeNextText, changes where the walk resumes. Only start and end
            // tags reach the subclass; text and other events are skipped.
            for (int eventType = mXmlPullParser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = mXmlPullParser.next()) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        onStartTag(mXmlPullParser, b);
                        break;
                    case XmlPullParser.END_TAG:
                        onEndTag(mXmlPullParser, b);
                        break;
                    default:
                        break;
                }
            }

            onEndEvent(mXmlPullParser, b);

            // The raw event is handed on so that the result can copy its ids.
            E realEvent = onFinishedEvent(b, event);

            input.close();
            return realEvent;
        } catch (Exception e) {
            // Every failure leaves as an EventParserException carrying only the message. This
            // includes one thrown by a subclass callback or caused by a null body.
            throw new EventParserException(e.getMessage());
        }
    }

    /**
     * This is a hack. (no just kidding...)
     * It solves the problem of calling {@link XmlPullParser#nextText()} when the xml events looks
     * like this:<br />
     * <code>
     * &lttest&gtsomething&lt/test&gt<br />
     * &ltanothertest&gt<br />
     * &lt/anothertest&gt
     * </code><br />
     * If you did the following:<br />
     * <code>
     * xmlParser.nextText();<br />
     * xmlParser.nextTag();
     * </code><br />
     * You get an exception cause the next event is a END_TAG, not a TEXT event. So be save and
     * only use nextTag only if nextText didn't consume the END_TAG
     *
     * @param xmlParser the parser
     * @return data as text
     */
    protected String safeNextText(XmlPullParser xmlParser) {
        try {
            // The parser must be on a START_TAG here, as nextText requires.
            String result = xmlParser.nextText();
            // nextTag is skipped when nextText already left the parser on the end tag, so that end
            // tag is not stepped over.
            if (xmlParser.getEventType() != XmlPullParser.END_TAG) {
                xmlParser.nextTag();
            }
            return result;
        } catch (Exception e) {
            throw new EventParserException(e.getMessage());
        }
    }

    /**
     * Unescape the event so the parser can parse it.
     * Sonos will send events with escape html characters etc. that is not parsable before
     * we unescape them ...
     *
     * @param event the event to unescape
     * @return an event that is parsable
     */
    private String unescapeEvent(String event) {
        return StringEscapeUtils.unescapeHtml(event);
    }

    protected abstract void onStartEvent(XmlPullParser xmlPullParser, Bundle eventData);

    protected abstract void onEndEvent(XmlPullParser xmlPullParser, Bundle eventData);

    protected abstract E onFinishedEvent(Bundle eventData, Event event);

    protected abstract void onStartTag(XmlPullParser xmlPullParser, Bundle eventData);

    protected abstract void onEndTag(XmlPullParser xmlPullParser, Bundle eventData);

    /**
     * Thrown when there is a problem with the parser
     */
    public static class EventParserException extends RuntimeException {
        public EventParserException(String reason) {
            super(reason);
        }
    }
}
