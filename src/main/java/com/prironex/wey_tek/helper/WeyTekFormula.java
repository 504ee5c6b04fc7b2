/*
 * Formats and parses numbers, dates and weights for display, maps units to and from their
 * abbreviations, and converts bytes to lowercase hex. format and formatInt share one NumberFormat
 * and set its fraction digits on every call before formatting, so each call must set them itself.
 * Weights in the lb+oz unit are split by getPoundsFromPoundsAndOunces and
 * getOuncesFromPoundsAndOunces, and the single-line formatters use those two methods.
 */
package com.prironex.wey_tek.helper;

import com.prironex.wey_tek.bluetooth.Scale;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

public final class WeyTekFormula {

    /**
     * Uses the default locale at class load; each use overwrites its fraction-digit settings.
     */
    private static final NumberFormat sNumberFormat = NumberFormat.getInstance();
    /**
     * Uses a short date style with a long time style in the default locale.
     */
    private static final DateFormat sDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, Locale.getDefault());


    private WeyTekFormula() {
    }

    /**
     * Follows the default-locale NumberFormat, so in a US locale format(2.5, 2, 2) gives "2.50"
     * and thousands get grouping separators.
     */
    public static String format(double value, int min, int max) {
        NumberFormat nf = sNumberFormat;
        nf.setMinimumFractionDigits(min);
        nf.setMaximumFractionDigits(max);
        return nf.format(value);
    }

    /**
     * Formats the absolute value and prefixes the sign from the flag, because a whole-pound value
     * of 0 cannot carry the sign of -0.5.
     */
    public static String formatInt(int value, boolean negative) {
        NumberFormat nf = sNumberFormat;
        nf.setMinimumFractionDigits(0);
        nf.setMaximumFractionDigits(0);
        return  (negative ? "-" : "") +  nf.format(Math.abs(value));
    }

    /**
     * Always parses with US conventions, whatever the display locale, so "1,234.5" gives 1234.5;
     * text with no leading number throws ParseException.
     */
    public static double parse(String str) throws ParseException {
        return NumberFormat.getInstance(Locale.US).parse(str).doubleValue();
    }

    /**
     * intValue truncates, so "2.9" gives 2.
     */
    public static int parseInt(String str) throws ParseException {
        return NumberFormat.getInstance(Locale.US).parse(str).intValue();
    }

    public static String formatDate(long value) {
        return sDateFormat.format(new Date(value));
    }

    /**
     * Is the inverse of getUnit; any other unit code throws IllegalArgumentException.
     */
    public static String getAbbreviation(int unit) {
        switch (unit) {
            case Scale.UNIT_POUNDS_AND_OUNCES:
                return "lb+oz";
            case Scale.UNIT_POUNDS:
                return "lb";
            case Scale.UNIT_OUNCES:
                return "oz";
            case Scale.UNIT_KILOGRAMS:
                return "kg";
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Gives two lowercase digits per byte, so {0x0A, (byte) 0xFF} gives "0aff"; an empty array
     * gives "".
     */
    public static String encodeHexString(byte[] bytes) {
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            hex.append(byteToHex(bytes[i]));
        }
        return hex.toString();
    }

    /**
     * Masking after the shift removes the sign extension, so -1 gives "ff".
     */
    public static String byteToHex(byte num) {
        char[] hexDigits = new char[2];
        hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
        hexDigits[1] = Character.forDigit((num & 0xF), 16);
        return new String(hexDigits);
    }


    public static int getUnit(String abbreviation) {
        if (abbreviation.equals("lb+oz")) {
            return Scale.UNIT_POUNDS_AND_OUNCES;
        } else if (abbreviation.equals("lb")) {
            return Scale.UNIT_POUNDS;
        } else if (abbreviation.equals("oz")) {
            return Scale.UNIT_OUNCES;
        } else if (abbreviation.equals("kg")) {
            return Scale.UNIT_KILOGRAMS;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Reads ounces from the first five fractional digits divided by 1000 and caps them at 15.75.
     * For example, 10.125 gives 12500 / 1000 = 12.5, while 10.5 gives 50.0, capped to 15.75. A
     * negative weight gives negative ounces.
     */
    public static double getOuncesFromPoundsAndOunces(double weight) {
        return Math.min((int)(weight * 100000) % 100000 / 1000.0, 15.75);
    }

    /**
     * Truncates toward zero and caps at 999, so 10.125 gives 10 and -3.5 gives -3.
     */
    public static int getPoundsFromPoundsAndOunces(double weight) {
        return Math.min((int)(weight * 100000) / 100000, 999);
    }


    // for lb+oz returns e.g. "10 lb 8.00 oz"
    public static String formatLoggingWeightSingleLine(double weight, int unit) {
        switch (unit) {
            case Scale.UNIT_POUNDS_AND_OUNCES:
                String pounds = formatInt(WeyTekFormula.getPoundsFromPoundsAndOunces(weight), weight < 0);
                String ounces = WeyTekFormula.format(Math.abs(WeyTekFormula.getOuncesFromPoundsAndOunces(weight)),
                        2, 2);
                return pounds + " " + getAbbreviation(Scale.UNIT_POUNDS) + " " + ounces + " " + WeyTekFormula.getAbbreviation(Scale.UNIT_OUNCES);

            case Scale.UNIT_POUNDS:
                return WeyTekFormula.format(weight, 2, 2) + " " + getAbbreviation(unit);

            case Scale.UNIT_OUNCES:
                return WeyTekFormula.format(weight, 2, 2) + " " + getAbbreviation(unit);

            case Scale.UNIT_KILOGRAMS:
                return WeyTekFormula.format(weight, 2, 2) + " " + getAbbreviation(unit);
        }
        return null;
    }



    // for lb+oz returns e.g. "10 lb 8.00 oz"
    public static String formatWeightSingleLine(double weight, int unit) {
        switch (unit) {
            case Scale.UNIT_POUNDS_AND_OUNCES:
                String pounds = formatInt(WeyTekFormula.getPoundsFromPoundsAndOunces(weight), weight < 0);
                String ounces = WeyTekFormula.format(WeyTekFormula.getOuncesFromPoundsAndOunces(Math.abs(weight)),
                        2, 2);
                return pounds + " " + getAbbreviation(Scale.UNIT_POUNDS) + " " + ounces + " " + WeyTekFormula.getAbbreviation(Scale.UNIT_OUNCES);

            case Scale.UNIT_POUNDS:
                return WeyTekFormula.format(weight, 2, 2) + " " + getAbbreviation(unit);

            case Scale.UNIT_OUNCES:
                return WeyTekFormula.format(weight, 2, 2) + " " + getAbbreviation(unit);

            case Scale.UNIT_KILOGRAMS:
                return WeyTekFormula.format(weight, 2, 2) + " " + getAbbreviation(unit);
        }
        return null;
    }
}
