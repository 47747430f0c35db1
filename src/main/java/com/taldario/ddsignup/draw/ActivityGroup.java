/*
 * Declares an empty class with no fields, methods or constructors of its own.
 */
package com.taldario.ddsignup.draw;

public class ActivityGroup {
}
