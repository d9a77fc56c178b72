// Stand-in of the billing platform: the provider, whose custom fields hold the platform-wide settings.
package org.cyberix.model.crm;

import org.cyberix.model.CustomFieldEntity;

public class Provider extends CustomFieldEntity {
}
