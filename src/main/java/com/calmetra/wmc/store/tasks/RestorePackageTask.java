/*
 * Runs the inherited install flow unchanged but reports RESTORE_PACKAGE as its type, which
 * PackageTaskComparator places in its lowest priority group.
 */
package com.calmetra.wmc.store.tasks;

import com.calmetra.wmc.store.cb.IPackageInstallProgressListener;
import com.calmetra.wmc.store.entities.BasePackage;

import java.util.Map;

/**
 * Class responsible for restoring a Store package through its installation.
 *
 * @see InstallPackageTask
 */
public class RestorePackageTask extends InstallPackageTask {

    public RestorePackageTask(BasePackage aPackage, Map<String, String> aParameters, IInstallPackageTaskCallback aCallback,
                              IPackageInstallProgressListener aProgressListener) {
        super(aPackage, aParameters, aCallback, aProgressListener);
        // Set after super(...) because the constructor call must come first.
        TAG = "RestorePackageTask";
    }

    @Override
    public Type getType() {
        return Type.RESTORE_PACKAGE;
    }

}
