// Stand-in of the billing platform: runs the script whose code is its class name.
package org.cyberix.service.script;

import java.util.Map;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.commons.utils.EjbUtils;

public class ScriptInstanceService {

    public void execute(String scriptCode, Map<String, Object> context) {
        try {
            EjbUtils.inject((Script) Class.forName(scriptCode).getDeclaredConstructor().newInstance()).execute(context);
        } catch (ReflectiveOperationException e) {
            throw new BusinessException("no script " + scriptCode, e);
        }
    }
}
