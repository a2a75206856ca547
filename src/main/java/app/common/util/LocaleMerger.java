package app.common.util;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import core.LocaleListWrapper;

final class LocaleMerger {
    private static LocaleListWrapper combineLocales(LocaleListWrapper oneLocales,
            LocaleListWrapper otherLocales) {
        // The LinkedHashSet keeps first-seen order and drops duplicates, with user locales first,
        // e.g. [en, fr] + [fr, de] gives [en, fr, de].
        Set<Locale> result = new LinkedHashSet<>();
        for (int i = 0; i < oneLocales.size()
                + otherLocales.size(); i++) {
            Locale l;
            if (i < oneLocales.size()) {
                l = oneLocales.get(i);
            } else {
                l = otherLocales.get(i
                        - oneLocales.size());
            }
            if (l != null) {
                result.add(l);
            }
        }
        return LocaleListWrapper.create(result.toArray(
                new Locale[result.size()]));
    }

    static LocaleListWrapper mergeLocales(LocaleListWrapper userLocales,
            LocaleListWrapper appLocales) {
        // With no user locales the result is empty and the app locales are ignored.
        if (userLocales == null
                || userLocales.isEmpty()) {
            return LocaleListWrapper.getEmpty();
        }
        return combineLocales(userLocales,
                appLocales);
    }
}
