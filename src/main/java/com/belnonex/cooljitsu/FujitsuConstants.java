/*
 * Declares an empty class with no fields, constants or methods.
 */
package com.belnonex.cooljitsu;

public class FujitsuConstants {
}
