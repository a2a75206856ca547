package app.common.util;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import androidx.core.os.LocaleListCompat;

final class LocaleMerger {
    private static LocaleListCompat combineLocales(LocaleListCompat oneLocales,
            LocaleListCompat otherLocales) {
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
        return LocaleListCompat.create(result.toArray(
                new Locale[result.size()]));
    }

    static LocaleListCompat mergeLocales(LocaleListCompat userLocales,
            LocaleListCompat appLocales) {
        // With no user locales the result is empty and the app locales are ignored.
        if (userLocales == null
                || userLocales.isEmpty()) {
            return LocaleListCompat.getEmptyLocaleList();
        }
        return combineLocales(userLocales,
                appLocales);
    }
}
