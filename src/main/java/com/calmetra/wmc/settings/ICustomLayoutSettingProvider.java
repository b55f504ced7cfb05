package com.calmetra.wmc.settings;

import android.view.View;
import android.view.ViewGroup;

import com.calmetra.wmc.annotation.KeepProguard;
import com.calmetra.wmc.settings.entities.CustomLayoutSetting;

/**
 * Interface implemented by the external provider which is responsible for providing the details of how to populate the view
 */
@KeepProguard
public interface ICustomLayoutSettingProvider {

    /**
     * Obtains the view
     *
     * @param parent  ViewGroup
     * @param setting setting related with the CustomLayoutSetting
     * @return the view
     */
    public View getView(ViewGroup parent, CustomLayoutSetting setting);

}
