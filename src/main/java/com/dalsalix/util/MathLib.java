/*
 * Declares an empty class with no fields or methods.
 */
package com.dalsalix.util;

public class MathLib {
}
