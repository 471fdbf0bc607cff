/*
 * Told whether a posted connect log got a reply or an error.
 */
package dev.dev7.example.Helper;

public interface LogStateListener {
    void onResponseLog();

    void onErrorResponseLog();
}
