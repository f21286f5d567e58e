// Stand-in for the Mendix runtime's own copy of org.json: it hands on to the served org.json package.
package com.mendix.thirdparty.org.json;

public class JSONObject extends org.json.JSONObject
{
}
