/*
 * Declares an empty utility class with no fields or methods.
 */
package com.taldario.ddsignup.util;

public class CheckInUtil {
}
