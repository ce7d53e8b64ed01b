/*
 * Stand-in for the Facebook SDK's GraphResponse (com.facebook): the answer to a Graph request. The
 * app reads only the request's object (null for a failed request), so the answer holds nothing.
 */
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
