/*
 * Detects when a new XML parser starts its root element while an earlier, still-active parser is
 * positioned on an <include> start tag. trackInclude takes each attribute set, and only parsers at
 * depth 1 change state. For those, it finds the most recent active parser on a shared stack,
 * pushes the new one and compares the two. Finished or garbage-collected parsers are removed
 * lazily during later lookups.
 */
package app.common.util;

import android.util.AttributeSet;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class IncludeTracker {
    /**
     * The most recent parser is on top; weak references let parsers be collected while still
     * listed.
     */
    private final Deque<WeakReference<XmlPullParser>> parserStack = new ArrayDeque<>();

    /**
     * A parser counts as done when its reference was cleared (null), it sits on an end tag or end
     * of document, or reading its event type throws.
     */
    private static boolean isParserDone(XmlPullParser parser) {
        try {
            return parser == null || 
                   parser.getEventType() == XmlPullParser.END_TAG || 
                   parser.getEventType() == XmlPullParser.END_DOCUMENT;
        } catch (XmlPullParserException e) {
            return true;
        }
    }

    private static XmlPullParser findActiveParser(Deque<WeakReference<XmlPullParser>> stack) {
        // Pops finished parsers off the top until an active one is found, so stale entries are
        // dropped as a side effect; returns null once the stack is empty.
        while (!stack.isEmpty()) {
            XmlPullParser parser = stack.peek().get();
            if (!isParserDone(parser)) {
                return parser;
            }
            stack.pop();
        }
        return null;
    }

    private static boolean isIncludeStart(XmlPullParser parser, XmlPullParser previousParser) {
        try {
            // Needs a distinct earlier parser whose current event is a START_TAG named exactly
            // "include"; the identity check keeps a parser from matching itself.
            return previousParser != null 
                            && parser != previousParser 
                            && previousParser.getEventType() == XmlPullParser.START_TAG
                            && "include".equals(previousParser.getName());
        } catch (XmlPullParserException e) {
            return false;
        }
    }

    // Returns true when a new top-level parser starts while an enclosing parser sits on an <include> tag.
    boolean trackInclude(AttributeSet attrs) {
        // Attribute sets that are not parsers cannot be tracked and never count as includes.
        if (!(attrs instanceof XmlPullParser)) {
            return false;
        }

        XmlPullParser parser = (XmlPullParser)attrs;
        // Only the root element marks a new parser; deeper elements return false without touching
        // the stack.
        if (parser.getDepth() == 1) {
            // Looked up before the push so the result is the enclosing parser rather than the new
            // one.
            XmlPullParser previousParser = findActiveParser(parserStack);
            parserStack.push(new WeakReference<>(parser));
            return isIncludeStart(parser, previousParser);
        }

        return false;
    }
}
