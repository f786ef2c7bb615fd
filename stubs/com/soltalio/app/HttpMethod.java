// Stand-in for the app's HTTP library: the request methods ApiRequest sends.
package com.soltalio.app;

public enum HttpMethod {
    GET, POST
}
