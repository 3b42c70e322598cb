// Stand-in for the maker's web-service annotation of the same name, which is not to be had: it
// only carries the help text (or the hide flag) of a service method; the host that reads it is
// not rebuilt.
package de.dfki.delight.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Documentation
{
   String value() default "";

   boolean hide() default false;
}
