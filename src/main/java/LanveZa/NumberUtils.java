package LanveZa;

import java.util.Random;

public class NumberUtils {

    /**
     * Try and parse a double from a string. If it succeeds, the first element
     * of the array passed will have the double. Otherwise, the array will be
     * unaffected.
     *
     * @param sVal The string to parse.
     * @param ref  The reference to store the parsed double.
     * @return {@code true} if the parse was successful; {@code false} otherwise.
     */
    public static boolean tryParseDouble(String sVal, double[] ref) {
        boolean error = true;
        try {
            ref[0] = Double.parseDouble(sVal);
            error = false;
        } catch (Exception e) {
            error = true;
        }
        if (error) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Try and parse an integer from a string. If it succeeds, the first element
     * of the array passed will have the integer. Otherwise, the array will be
     * unaffected.
     *
     * @param sVal The string to parse.
     * @param ref  The reference to store the parsed integer.
     * @return {@code true} if the parse was successful; {@code false} otherwise.
     */
    public static boolean tryParseInt(String sVal, int[] ref) {
        boolean error = true;
        try {
            ref[0] = Integer.parseInt(sVal);
            error = false;
        } catch (Exception e) {
            error = true;
        }
        if (error) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Try and parse a float from a string. If it succeeds, the first element of
     * the array passed will have the float. Otherwise, the array will be
     * unaffected.
     *
     * @param sVal The string to parse.
     * @param ref  The reference to store the parsed float.
     * @return {@code true} if the parse was successful; {@code false} otherwise.
     */
    public static boolean tryParseFloat(String sVal, float[] ref) {
        boolean error = true;
        try {
            ref[0] = Float.parseFloat(sVal);
            error = false;
        } catch (Exception e) {
            error = true;
        }
        if (error) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Generate a random double based on a seed of the current time.
     *
     * @return A double between {@code 0.0} and {@code 1.0}.
     */
    public static double randomNow() {
        return randomFromSeed(System.currentTimeMillis());
    }

    /**
     * Generate a random double based on a seed.
     *
     * @param seed The random seed.
     * @return A double between {@code 0.0} and {@code 1.0}.
     */
    public static double randomFromSeed(long seed) {
        Random r = new Random(seed);
        return r.nextDouble();
    }

    /**
     * Round a number to a given number of digits.
     *
     * @param digits The number of digits to round to.
     * @param value  The number to round.
     * @return The rounded number.
     */
    public static double roundTo(int digits, double value) {
        if (digits == 0) {
            return round(value);
        } else if (digits > 0) {
            double multiplier = Math.pow(10.0, digits);
            return round(value * multiplier) / multiplier;
        } else {
            double multiplier = Math.pow(10.0, Math.abs(digits));
            return round(value / multiplier) * multiplier;
        }
    }

    /**
     * Round half away from zero.
     *
     * @param value The number to round.
     * @return The rounded number.
     */
    public static double round(final double value) {
        double result;
        int sign = (value < 0 ? -1 : 1);
        result = (sign * Math.floor(Math.abs(value) + 0.5));
        return result;
    }

    /**
     * Raises a value to the smallest integer that's not less than it.
     *
     * @param value The value to ceiling.
     * @return The value, as a double.
     */
    public static double ceil(double value) {
        return Math.ceil(value);
    }

    /**
     * Floor a number to a given number of decimal digits.
     *
     * @param digits The decimal digits to floor to.
     * @param value  The number to floor.
     * @return The floored value.
     */
    public static double floorTo(int digits, double value) {
        if (digits == 0) {
            return Math.floor(value);
        } else if (digits > 0) {
            double multiplier = Math.pow(10.0, digits);
            return Math.floor(value * multiplier) / multiplier;
        } else {
            double multiplier = Math.pow(10.0, Math.abs(digits));
            return Math.floor(value / multiplier) * multiplier;
        }
    }

    /**
     * Convert a number from radians to degrees.
     *
     * @param radians The angle in radians.
     * @return The angle in degrees.
     */
    public static double radToDeg(double radians) {
        return radians * (180.0 / Math.PI);
    }

    /**
     * Convert a number from degrees to radians.
     *
     * @param degrees The angle in degrees.
     * @return The angle in radians.
     */
    public static double degToRad(double degrees) {
        return degrees * (Math.PI / 180.0);
    }

    /**
     * Fail with an RSBException given the bad value.
     *
     * @param source   The name of the source.
     * @param badValue The value that couldn't be cast to a float.
     * @throws belvomex.dynamicscrm.RSBException When used.
     */
    public static void failFloatCast(String source, String badValue)
            throws belvomex.dynamicscrm.RSBException {
        throw new belvomex.dynamicscrm.RSBException(source, "Unable to cast ["
                + badValue + "] to a float.");
    }

    /**
     * Fail with an RSBException given the bad value.
     *
     * @param source   The name of the source.
     * @param badValue The value that couldn't be cast to an integer.
     * @throws belvomex.dynamicscrm.RSBException When used.
     */
    public static void failIntCast(String source, String badValue)
            throws belvomex.dynamicscrm.RSBException {
        throw new belvomex.dynamicscrm.RSBException(source, "Unable to cast ["
                + badValue + "] to an integer.");
    }

    /**
     * Fail with an RSBException given the bad value.
     *
     * @param source   The name of the source.
     * @param badValue The value that couldn't be cast to a numeric value.
     * @throws belvomex.dynamicscrm.RSBException When used.
     */
    public static void failNumberCast(String source, String badValue)
            throws belvomex.dynamicscrm.RSBException {
        throw new belvomex.dynamicscrm.RSBException(source, "Unable to cast ["
                + badValue + "] to number.");
    }

    /**
     * Fail with an RSBException given the bad value.
     *
     * @param source   The name of the source.
     * @param badValue The value that wasn't positive.
     * @throws belvomex.dynamicscrm.RSBException When used.
     */
    public static void failPositive(String source, String badValue)
            throws belvomex.dynamicscrm.RSBException {
        throw new belvomex.dynamicscrm.RSBException(source,
                "You must provide a positive number for this argument. Provided: ["
                        + badValue + "].");
    }

    /**
     * Convert a double to a long.
     */
    public static long toLong(double value) {
        Double dn = new Double(value);
        return dn.longValue();
    }
}
