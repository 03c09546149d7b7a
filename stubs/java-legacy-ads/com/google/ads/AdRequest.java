// Stand-in for the legacy AdMob SDK (com.google.ads): an ad request and its failure codes.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }
}
