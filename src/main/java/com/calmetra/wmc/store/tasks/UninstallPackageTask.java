package com.calmetra.wmc.store.tasks;

import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.installers.BasePackageInstaller;
import com.calmetra.wmc.store.installers.PackageInstallerFactory;

/**
 * Class that handles the uninstallation of a Store package.
 */
public class UninstallPackageTask extends BasePackageTask {

    private IUninstallPackageTaskCallback mCallback;
    private BasePackage mPackage;

    /**
     * Default constructor
     *
     * @param aPackage  The package to uninstall
     * @param aCallback The callback to be notified about the status of the operation
     */
    public UninstallPackageTask(BasePackage aPackage, IUninstallPackageTaskCallback aCallback) {
        this.mPackage = aPackage;
        this.mCallback = aCallback;
    }

    @Override
    public Type getType() {
        return Type.UNINSTALL_PACKAGE;
    }

    @Override
    public void execute() {
        // Without an installer the task throws and neither callback is sent.
        BasePackageInstaller packageInstaller = PackageInstallerFactory.makeInstaller(this, mPackage);
        if (packageInstaller == null) {
            throw new IllegalArgumentException("Invalid package downloader");
        } else {
            // Started is sent before the uninstall and finished after it returns. If uninstall
            // throws, finished is never sent.
            mCallback.onUninstallStarted(mPackage);
            // Execute uninstallation
            packageInstaller.uninstall(mPackage);
            mCallback.onUninstallFinished(mPackage);
        }
    }

    /**
     * Equality depends only on the package, so a second uninstall of the same package replaces the
     * one waiting in the executor queue.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mPackage == null) ? 0 : mPackage.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UninstallPackageTask other = (UninstallPackageTask) obj;
        if (mPackage == null) {
            if (other.mPackage != null)
                return false;
        } else if (!mPackage.equals(other.mPackage))
            return false;
        return true;
    }

    /**
     * Interface responsible for implementing the callbacks
     * from the uninstallation status.
     */
    public interface IUninstallPackageTaskCallback {

        /**
         * Called before the uninstallation of the package
         * is executed.
         *
         * @param aPackage The reference of the package being uninstalled
         */
        void onUninstallStarted(BasePackage aPackage);

        /**
         * Called after the uninstallation of the package
         * is executed.
         *
         * @param aPackage The reference of the package being uninstalled
         */
        void onUninstallFinished(BasePackage aPackage);
    }

}
