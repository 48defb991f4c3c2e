package com.facebook;

/** Stand-in for the sign-in SDK's HttpMethod. */
public enum HttpMethod {
	GET, POST, DELETE
}
