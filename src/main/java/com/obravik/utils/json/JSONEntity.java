/*
 * Wraps a JSONObject as an HTTP request body: StringEntity encodes its text as UTF-8, and
 * getContentType reports application/json instead of the default.
 */
package com.obravik.utils.json;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class JSONEntity extends StringEntity {
    public JSONEntity(JSONObject json) throws UnsupportedEncodingException {

        super(json.toString(), HTTP.UTF_8);// Let base class do all the work.
    }

    @Override
    public Header getContentType() {
        return new BasicHeader(HTTP.CONTENT_TYPE,
                "application/json");
    }
}
