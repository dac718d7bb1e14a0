/*
 * Reply codes from the server that futureCallback switches on.
 */
package com.ixsaza.shike.api;

public class OolaCode {
    public static final int FAIL = -1, OK = 1, SKEY_EMPTY = 42, SKEY_RELOGIN = 43, SKEY_CLOSE = 44, SIGNATURE_ERR = 22;
    public static final String CODE = "code";
}
