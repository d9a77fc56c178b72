// Stand-in of the billing platform: a reference to an entity by class and code.
package org.cyberix.model.crm;

public class EntityReferenceWrapper {

    private final String classname;
    private final String classnameCode;
    private final String code;

    public EntityReferenceWrapper(String classname, String classnameCode, String code) {
        this.classname = classname;
        this.classnameCode = classnameCode;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return classname.substring(classname.lastIndexOf('.') + 1) + ":" + code;
    }
}
