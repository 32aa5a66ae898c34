// Stand-in for the Facebook SDK's GraphResponse: the stand-in Graph API answers with an empty
// response.
package com.facebook;

public class GraphResponse {
}
