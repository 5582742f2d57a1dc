package ru.pelraro.mailapp;

/**
 * What this build of the app is: the brand whose accounts it serves.
 */
public class MailAppConfig {

    public enum AccountType {
        MY_COM, ITALIA_ONLINE
    }

    /** Accounts of type "com.my.mail". */
    public static final AccountType accountType = AccountType.MY_COM;
}
