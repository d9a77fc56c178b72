// Stand-in of the billing platform: the base of a script that ScriptInstanceService runs.
package org.cyberix.service.script;

import java.util.Map;

import org.cyberix.admin.exception.BusinessException;

public abstract class Script {

    public abstract void execute(Map<String, Object> context) throws BusinessException;
}
