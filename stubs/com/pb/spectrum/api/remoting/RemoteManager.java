package com.pb.spectrum.api.remoting;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host platform's annotation that exposes a bean interface to remote callers.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface RemoteManager {
	String beanName();
	MessageType destinationType();
	NodeFilter nodeType();
	boolean async();
}
