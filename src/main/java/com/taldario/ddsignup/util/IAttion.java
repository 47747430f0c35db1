/*
 * Declares a single callback, afterAttion, with no arguments or result.
 */
package com.taldario.ddsignup.util;

public interface IAttion {

	public abstract void afterAttion();

}
