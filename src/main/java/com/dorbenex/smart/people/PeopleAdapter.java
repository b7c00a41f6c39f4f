/*
 * Deprecated singleton whose start, stop and refresh methods have empty bodies, so calling any of
 * them has no effect.
 */
package com.dorbenex.smart.people;

import com.dorbenex.zen.core.AppData;

@Deprecated
public enum PeopleAdapter {

    INSTANCE;

    @Deprecated
    public void startSmartPeopleService(AppData appData){
    }

    @Deprecated
    public void stopSmartPeopleService(){
    }

    @Deprecated
    public void checkForPeopleRefresh(){
    }

}
