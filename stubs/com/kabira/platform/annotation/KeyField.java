// Stand-in for the platform's annotation (see stubs/ in the README): names the key field that a
// constructor parameter sets.
package com.kabira.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface KeyField {
    String fieldName();
}
