// Stand-in for Capacitor, the host program that loads these plugins: the annotation that names a
// plugin, its permissions and the request codes whose results it receives.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name() default "";

    Permission[] permissions() default {};

    int permissionRequestCode() default 0;

    int[] requestCodes() default {};
}
