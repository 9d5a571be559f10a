/*
 * Makes each monitor implement ClientService's start and stop with a deadline, plus cancel.
 */
package com.lanmeno.crs.client.rework.jars;

import com.lanmeno.crs.client.Utils;
import com.lanmeno.crs.client.service.ClientService;

public abstract class MonitorService implements ClientService {
    @Override
    public abstract void start();

    @Override
    public abstract void stop(Utils.Deadline deadline);

    public abstract void cancel();
}
