/*
 * Stand-in for the Tapjoy SDK (not available here; it never connects and has no content): TJActionRequest (type only; no request is ever made).
 */
package com.tapjoy;

public interface TJActionRequest {
}
