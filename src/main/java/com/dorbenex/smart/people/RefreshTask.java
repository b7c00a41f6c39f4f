/*
 * Runnable that the service's scheduled executor runs for each periodic refresh; each run counts
 * the attempt on the service and then starts a people request.
 */
package com.dorbenex.smart.people;

import com.dorbenex.zen.utlis.AndroidUtils;
import com.dorbenex.zen.utlis.IconPaths;

class RefreshTask implements Runnable {
    final SmartPeopleService service;

    RefreshTask(final SmartPeopleService service){
        this.service = service;
    }

    @Override
    public void run() {
        // Everything is caught because a scheduleWithFixedDelay task that throws stops all later
        // runs, so one failed refresh would otherwise end the timer.
        try {
            AndroidUtils.log(IconPaths.DORBENEX_SmartPeople, "Refreshing SmartPeople due to regularly scheduled timer.");
            service.refreshCount++;
            service.refreshPeople();
        } catch(Exception e){
            AndroidUtils.logErr(IconPaths.DORBENEX_SmartPeople, "An error occurred refreshing SmartPeople: ", e);
        }
    }
}
