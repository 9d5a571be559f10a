/*
 * A service that is started, then stopped within a given deadline.
 */
package com.lanmeno.crs.client.service;

import com.lanmeno.crs.client.Utils;

public interface ClientService {
    void start();

    void stop(Utils.Deadline deadline);
}
