// Stand-in of the billing platform: what launched a job run.
package org.cyberix.model.jobs;

public enum JobLauncherEnum {
    TRIGGER
}
