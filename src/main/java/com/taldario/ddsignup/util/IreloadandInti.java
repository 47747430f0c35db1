/*
 * Declares a single no-argument method, reloadandInti, for implementers to provide.
 */
package com.taldario.ddsignup.util;

public interface IreloadandInti {
	public void reloadandInti();
}
