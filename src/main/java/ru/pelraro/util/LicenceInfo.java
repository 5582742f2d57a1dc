package ru.pelraro.util;

/**
 * The licence of a component the app is built with, as listed by MailApplication.
 */
public class LicenceInfo {
}
