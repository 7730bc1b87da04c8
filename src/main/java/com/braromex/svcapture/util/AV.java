/*
 * Keeps one AVConfiguration in a process-wide singleton. The setter and getter share a public
 * field, so code that writes the field directly changes what every caller reads.
 */
package com.braromex.svcapture.util;

import com.braromex.svcapture.model.AVConfiguration;

public class AV {
    private static final AV ourInstance = new AV();

    public static AV getInstance() {
        return ourInstance;
    }

    public AVConfiguration avConfiguration;

    private AV() {
    }

    public void setAvConfiguration(AVConfiguration avConfiguration) {
        this.avConfiguration = avConfiguration;
    }

    public AVConfiguration getAvConfiguration() {
        return this.avConfiguration;
    }

}
