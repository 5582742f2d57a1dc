/*
 * Single-method contract for keeping push registration in line; PushFactory supplies
 * DefaultPushUpdater.
 */
package ru.pelraro.util.push;

/**
 * Brings the push registration in line with the device and the accounts.
 */
public interface PushUpdater {

    void update();
}
