// Stand-in for Google Play's automatic integrity protection annotation (not served by a registry):
// a plain marker on the methods that native code calls.
package com.google.android.play.protections.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface PlayAutomaticIntegrityProtection {
}
