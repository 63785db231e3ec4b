/*
 * Stand-in for the Kakao SDK's com.kakao.network.ErrorResult (Kakao sign-in is not available here):
 * what a failed Kakao request hands to its callback.
 */
package com.kakao.network;

public class ErrorResult {
}
