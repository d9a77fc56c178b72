// Stand-in of the billing platform: a row of a custom table, named in entity references.
package org.cyberix.model.customEntities;

public class CustomEntityInstance {
}
