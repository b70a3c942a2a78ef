package com.vallenor.adhoc;

/**
 * Declared by adhoc_main; the internet check itself is adhoc_main.checkInternet().
 */
public class adhoc_ConnectionDetector {
}
