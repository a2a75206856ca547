/*
 * Checks three helpers under Robolectric: merging locale lists, sun times with polar states, and
 * deciding whether a layout parser is the root of an included layout. The include case uses a
 * proxy parser that answers just depth, event type and tag name.
 */
package app.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.AttributeSet;

import androidx.core.os.LocaleListCompat;

import java.lang.reflect.Proxy;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void mergedLocalesKeepUserOrderWithoutRepeats() {
        // The first list keeps its order and the second only adds what is missing: en,fr plus
        // fr,de gives en,fr,de, with fr once.
        LocaleListCompat merged = LocaleMerger.mergeLocales(
                LocaleListCompat.forLanguageTags("en,fr"), LocaleListCompat.forLanguageTags("fr,de"));
        assertEquals("en,fr,de", merged.toLanguageTags());
        // An empty first list merges to empty even when the second holds German.
        assertTrue(LocaleMerger.mergeLocales(LocaleListCompat.getEmptyLocaleList(),
                LocaleListCompat.create(Locale.GERMAN)).isEmpty());
    }

    @Test
    public void sunTimesAndPolarStates() {
        // One shared instance whose public fields hold the latest computeSunTimes result, so each
        // assertion reads the call just before it.
        SunCalculator sun = SunCalculator.getInstance();
        // Noon UTC on 2024-03-20 at 45 N, 0 E: between sunrise and sunset.
        long noon = 1710936000000L;
        sun.computeSunTimes(noon, 45, 0);
        assertTrue(sun.sunrise < noon && noon < sun.sunset);
        assertEquals(0, sun.polarState);
        // Polar night at 80 N in December, midnight sun in June.
        sun.computeSunTimes(1734782400000L, 80, 0);
        assertEquals(-1L, sun.sunrise);
        assertEquals(-1L, sun.sunset);
        assertEquals(1, sun.polarState);
        sun.computeSunTimes(1718971200000L, 80, 0);
        // Midnight sun also leaves sunrise at -1 but keeps polarState 0, so polarState, not
        // sunrise, tells it from polar night.
        assertEquals(-1L, sun.sunrise);
        assertEquals(0, sun.polarState);
    }

    /** A parser at the root element whose current tag has that name. */
    private static AttributeSet rootParser(String tag) {
        return (AttributeSet) Proxy.newProxyInstance(UtilTest.class.getClassLoader(),
                new Class<?>[] {XmlPullParser.class, AttributeSet.class}, (proxy, method, args) -> {
                    // Other methods get null, which a primitive return type cannot unbox, so any
                    // such call from the tracker would throw NullPointerException.
                    switch (method.getName()) {
                        case "getDepth":
                            return 1;
                        case "getEventType":
                            return XmlPullParser.START_TAG;
                        case "getName":
                            return tag;
                        default:
                            return null;
                    }
                });
    }

    @Test
    public void includeIsANewRootParserUnderAnInclude() {
        IncludeTracker tracker = new IncludeTracker();
        AttributeSet enclosing = rootParser("include");
        // A root named include only records the include and returns false; the next root parser
        // then counts once, and asking again with it returns false.
        assertFalse(tracker.trackInclude(enclosing));
        AttributeSet included = rootParser("LinearLayout");
        assertTrue(tracker.trackInclude(included));
        assertFalse(tracker.trackInclude(included));
    }
}
