/*
 * Lets the JavaPOS loader obtain a service: each request yields a new FPSparkService built from
 * the configuration entry.
 */
package com.evvenor.jpos;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class CCRSJposServiceInstanceFactory implements JposServiceInstanceFactory {

    public JposServiceInstance createInstance(String logicalName, JposEntry configEntry) throws JposException {
        // The logical name is not used; only the entry configures the service.
        return new FPSparkService( configEntry );
    }
}
