/*
 * Declares only getters and a per-folder check. DataManager hands an instance out through
 * getAdsSettings and takes one in through setAdsSettings.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * Where and how often ads are put into a mail list (read side of AdvertisingSettingsImpl).
 */
public interface AdvertisingSettings extends Serializable {

    int getFirstPosition();

    int getInterval();

    int getLetterInjectionMin();

    Enum<?> getAllowedFolders();

    boolean isFolderAllowed(long currentFolderType);

    long getBannerTtl();

    int getPrefetchDistance();

    long getLastRefresh();
}
