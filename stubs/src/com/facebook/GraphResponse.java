// Stand-in for the Facebook SDK's GraphResponse, written for this app: the reply that comes with a Graph request's result.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
