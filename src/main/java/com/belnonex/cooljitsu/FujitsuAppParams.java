/*
 * Holds only a private log tag constant and declares no other members.
 */
package com.belnonex.cooljitsu;

public class FujitsuAppParams {

    private static final String LOG_TAG = "Fujitsu App params" ;

}
