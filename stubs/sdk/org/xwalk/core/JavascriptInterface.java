// Stand-in for the Crosswalk web runtime (a renderer, not rebuilt here): the annotation that marks
// the methods a page's script may call through an object added with addJavascriptInterface.
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
