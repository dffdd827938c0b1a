// Stand-in for Capacitor, the host program that loads these plugins: marks a method the web page
// may call.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PluginMethod {
    String RETURN_PROMISE = "promise";
    String RETURN_CALLBACK = "callback";

    /**
     * Capacitor also defines RETURN_NONE. The bridge here never reads returnType.
     */
    String returnType() default RETURN_PROMISE;
}
