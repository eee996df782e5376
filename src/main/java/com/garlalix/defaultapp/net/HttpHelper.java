package com.garlalix.defaultapp.net;

import org.apache.http.HttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Connection parameters and request headers for HttpTask.
 */
public class HttpHelper {

    /**
     * Headers every POST carries before its own.
     */
    public static String[][] headers = {
            { "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" },
    };

    /**
     * Connection and read timeouts, both in milliseconds.
     */
    public static HttpParams setConnectionParams(int timeout) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        return params;
    }

    /**
     * Sets each {name, value} pair of each list on the request, in order, so a later list overrides
     * an earlier one.
     */
    public static void setHeaders(HttpMessage request, String[][]... headerLists) {
        for (String[][] list : headerLists) {
            for (String[] header : list) {
                request.setHeader(header[0], header[1]);
            }
        }
    }
}
