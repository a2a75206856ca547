/*
 * Merges two locale lists into one, with user locales first and then app locales. Each locale is
 * kept once, in its first position, and null entries are skipped. A null or empty user list gives
 * an empty result whatever the app list holds.
 */
package app.common.util;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import androidx.core.os.LocaleListCompat;

final class LocaleMerger {
    private static LocaleListCompat combineLocales(LocaleListCompat userLocales,
            LocaleListCompat appLocales) {
        // LinkedHashSet drops repeats but keeps insertion order, e.g. user [en, fr] and app [fr,
        // de] give [en, fr, de].
        Set<Locale> result = new LinkedHashSet<>();
        for (int i = 0; i < userLocales.size()
                + appLocales.size(); i++) {
            Locale locale;
            if (i < userLocales.size()) {
                locale = userLocales.get(i);
            } else {
                // Indexes past the user list map into the app list, e.g. with two user locales i =
                // 2 reads app index 0.
                locale = appLocales.get(i
                        - userLocales.size());
            }
            if (locale != null) {
                result.add(locale);
            }
        }
        return LocaleListCompat.create(result.toArray(
                new Locale[result.size()]));
    }

    static LocaleListCompat mergeLocales(LocaleListCompat userLocales,
            LocaleListCompat appLocales) {
        if (userLocales == null
                || userLocales.isEmpty()) {
            return LocaleListCompat.getEmptyLocaleList();
        }
        return combineLocales(userLocales,
                appLocales);
    }
}
