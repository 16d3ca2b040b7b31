/*
 * Copies the name that the store name service reports as current into a header on an outgoing
 * HttpURLConnection; the header name comes from config.
 */
package com.callarel.jacoco.starter.plugins.handle;

import com.callarel.bridge.tools.util.StrUtil;
import com.callarel.jacoco.starter.core.JacocoManager;

import java.net.HttpURLConnection;

public class HttpProbeHandler implements ProbeHandler {


    @Override
    public void handle(Object obj, Class<?> tClass) {
        // Any other object, including null, is ignored.
        if ((obj instanceof HttpURLConnection)) {
            HttpURLConnection urlConnection = (HttpURLConnection) obj;
            JacocoManager jacocoManager = JacocoManager.getInstance();
            String name = jacocoManager.getStoreNameService().getCurrentName();
            String headerName = jacocoManager.getConfig().getHeaderName();
            // A blank name adds no header, and the request goes out unchanged.
            if (StrUtil.isNotBlank(name)) {
                urlConnection.setRequestProperty(headerName, name);
            }
        }
    }

}
