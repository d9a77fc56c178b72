// Stand-in of the billing platform: the platform's job categories.
package org.cyberix.model.jobs;

public enum CyberixJobCategoryEnum implements JobCategoryEnum {
    MEDIATION, IMPORT_HIERARCHY
}
