package com.kt.olleh.inapp.net;

/**
 * Stand-in for KT's in-app API response; KTActivity receives it and reads nothing from it.
 */
public class Response {
}
