// Stand-in of the billing platform: its settings, here the chroot dir (the runner's data folder).
package org.cyberix.commons.utils;

public class ParamBeanFactory {

    private String chrootDir;

    public String getChrootDir() {
        return chrootDir;
    }

    public void setChrootDir(String chrootDir) {
        this.chrootDir = chrootDir;
    }
}
