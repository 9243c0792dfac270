/*
 * Single-method callback that receives a request's response text.
 */
package com.zalronex.service;

public interface CallBack_String {
    public void callback(String response);
}
