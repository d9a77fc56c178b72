// Stand-in of the billing platform: a job's category.
package org.cyberix.model.jobs;

public interface JobCategoryEnum {
}
