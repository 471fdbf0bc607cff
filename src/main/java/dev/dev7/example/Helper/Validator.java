package dev.dev7.example.Helper;

public class Validator {

    /**
     * An ad unit id is usable when it is set.
     */
    public static boolean isValid(String adUnitId) {
        return adUnitId != null && !adUnitId.isEmpty();
    }
}
