/*
 * Fixes at compile time which account brand this build serves and which factory makes its push
 * client; both are static finals that other code reads.
 */
package ru.pelraro.mailapp;

import ru.pelraro.util.push.PushFactory;

/**
 * What this build of the app is: the brand whose accounts it serves and how it gets push.
 */
public class MailAppConfig {

    public enum AccountType {
        MY_COM, ITALIA_ONLINE
    }

    /** Accounts of type "com.my.mail". */
    public static final AccountType accountType = AccountType.MY_COM;

    /** Push through the device's push service. */
    public static final PushFactory pushFactory = new PushFactory();
}
