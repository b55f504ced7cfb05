/*
 * Picks the installer subclass that matches a package's type and passes it the task that started
 * the work.
 */
package com.calmetra.wmc.store.installers;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.store.entities.BasePackage;
import com.calmetra.wmc.store.tasks.BasePackageTask;

public abstract class PackageInstallerFactory
{

    public static BasePackageInstaller makeInstaller(BasePackageTask task, BasePackage pack)
    {
        BasePackageInstaller packageInstaller = null;

        // A null package returns null without any log entry; a package whose type is null would
        // throw NullPointerException at the switch.
        if (pack != null)
        {
            switch (pack.getType())
            {
                case STICKERS:
                    packageInstaller = new StickerPackageInstaller(task);
                    break;

                case SELFIE_STICKERS:
                    packageInstaller = new SelfieStickerPackageInstaller(task);
                    break;
                // UNKNOWN is only logged and leaves the result null, so callers must handle a null
                // installer.
                default:
                    ReportManagerAPI.warn("PackageInstallerFactory", "Unsupported package type: " + pack.getType()); //$NON-NLS-1$ //$NON-NLS-2$
                    break;
            }
        }

        return packageInstaller;
    }
}
