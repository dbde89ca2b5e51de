/*
 * Names two multipart modes as plain constants carrying no behaviour.
 */
package com.quavetro.journal3.external;

public enum HttpMultipartMode {
	STRICT,
	BROWSER_COMPATIBLE
}
