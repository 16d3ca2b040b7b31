/*
 * Supplies the current store name as the header value bound to the calling thread.
 */
package com.callarel.jacoco.starter.core.request;

import com.callarel.jacoco.common.runtime.IStoreNameService;

public class HeaderValueServiceImpl implements IStoreNameService {


    @Override
    public String getCurrentName() {
        return ServletRequestUtil.getHeader();
    }
}
