package dev.dev7.example.Helper;

/**
 * Which server the running tunnel belongs to.
 */
public class ConnectToServerChecker {
    public static boolean isConnectedToNormalServer;
    public static boolean isConnectedToAdServer;
}
