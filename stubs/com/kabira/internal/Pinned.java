// Stand-in for the platform's annotation (see stubs/ in the README): marks a method the platform
// runs on the object's own engine; the stand-in has one engine per JVM and ignores it.
package com.kabira.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Pinned {
}
