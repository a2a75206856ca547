/*
 * Computes sunrise and sunset for an instant and position. It stores them, with a flag for whether
 * the instant falls between them, in public fields of one shared instance, so callers run
 * computeSunTimes and then read the fields. The instant becomes a day count from an epoch, a
 * transit day and a half-span are derived from it, and both are converted back to epoch
 * milliseconds.
 */
package app.common.util;

class SunCalculator {
    private static SunCalculator instance;
    public long sunrise;
    // 0 when the computed time lies between sunrise and sunset, 1 otherwise
    public int polarState;
    public long sunset;

    /**
     * Created on first call and shared; each computeSunTimes call overwrites the previous results.
     */
    static SunCalculator getInstance() {
        if (instance == null) {
            instance = new SunCalculator();
        }
        return instance;
    }

    public void computeSunTimes(long timeMillis, double lat, double lon) {
        // Days elapsed since J2000 (946728000000 ms, 2000-01-01 12:00 UTC); 8.64E7 is the number
        // of milliseconds in a day.
        float daysSinceJ2000 = ((float)(timeMillis - 946728000000L)) / 8.64E7f;

        // Example: timeMillis of 946728000000 + 86400000 gives daysSinceJ2000 = 1.0 before this
        // step.
        float meanAnomaly = daysSinceJ2000 * 0.01720197f + 6.24006f;

        double sinMeanAnomaly = Math.sin(meanAnomaly);
        double eclipticLongitude = meanAnomaly + (sinMeanAnomaly * 0.03341960161924362d)
                + (Math.sin((2.0f * meanAnomaly)) * 3.4906598739326E-4d) +
                (Math.sin((meanAnomaly * 3.0f)) * 5.236000106378924E-6d) + 1.796593063d + Math.PI;

        // Rounding picks a whole day count shifted by longitude, and the sine terms then adjust
        // it; the result is in days on the same epoch as daysSinceJ2000.
        double solarTransit = Math.round(daysSinceJ2000 - 0.0009f + (lon / 360.0d)) + 0.0009f - (lon / 360.0d) + (sinMeanAnomaly * 0.0053d) + (Math.sin(2.0d * eclipticLongitude) * -0.0069d);
        double dec = Math.asin(Math.sin(eclipticLongitude) * Math.sin(0.4092797040939331d));
        // Half the rise-to-set span as a fraction of a day; it is NaN when the acos argument is
        // outside [-1, 1], but those cases return below without using it.
        float correction = (float) (Math.acos(((Math.sin(-0.10471975803375244d) - (Math.sin((lat * 0.01745329238474369d)) * Math.sin(dec))) / (Math.cos((lat * 0.01745329238474369d)) * Math.cos(dec)))) / 6.283185307179586d);


        // The same expression as inside acos, checked here because acos gives a real result only
        // for arguments in [-1, 1].
        double cosOmega = ((Math.sin(-0.10471975803375244d) - (Math.sin((lat * 0.01745329238474369d)) * Math.sin(dec))) / (Math.cos((lat * 0.01745329238474369d)) * Math.cos(dec)));
        // At or above 1 no rise or set time exists: both times become -1 and the flag is 1.
        if (cosOmega >= 1.0d) {
            this.polarState = 1;
            this.sunset = -1L;
            this.sunrise = -1L;
            return;
        }
        // At or below -1 both times are also -1, but the flag is 0.
        if (cosOmega <= -1.0d) {
            this.polarState = 0;
            this.sunset = -1L;
            this.sunrise = -1L;
            return;
        }
        // Day fractions go back to epoch milliseconds, e.g. solarTransit 1.0 and correction 0.25
        // give sunset 946728000000 + 108000000 and sunrise 946728000000 + 64800000.
        this.sunset = Math.round((solarTransit + correction) * 8.64E7d) + 946728000000L;
        this.sunrise = Math.round((solarTransit - correction) * 8.64E7d) + 946728000000L;
        // Strict comparisons, so an instant exactly at sunrise or sunset gets flag 1.
        if (this.sunrise < timeMillis && this.sunset > timeMillis) {
            this.polarState = 0;
        } else {
            this.polarState = 1;
        }
    }
}
