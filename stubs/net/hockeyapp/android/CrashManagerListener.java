package net.hockeyapp.android;

/**
 * Stand-in for the crash reporting SDK's listener: what a crash report would be filled with.
 * The stand-in CrashManager sends no reports, so it never asks.
 */
public abstract class CrashManagerListener {

    /** The user named in a crash report, or null. */
    public String d() {
        return null;
    }

    /** Whether reports are sent without asking the user. */
    public boolean h() {
        return false;
    }
}
