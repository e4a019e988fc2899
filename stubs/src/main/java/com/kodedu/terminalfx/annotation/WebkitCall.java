// Stand-in for the TerminalFX fork (not served): marks a method the terminal page calls from JavaScript.
package com.kodedu.terminalfx.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebkitCall {
}
