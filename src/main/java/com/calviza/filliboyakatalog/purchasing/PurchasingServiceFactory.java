/*
 * Chooses a PurchasingService from the marketplace reported by the injected SettingsService and
 * caches it for later calls. GOOGLE gets a GooglePurchasingService, and AMAZON gets an
 * AmazonPurchasingService built around a new AmazonPurchasingManager.
 */
package com.calviza.filliboyakatalog.purchasing;

import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.model.Marketplace;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory {
    
    @Inject
    SettingsService _settingsService;
    
    /**
     * Stays null until a marketplace matches; after that the same instance is returned every time.
     */
    private PurchasingService enabledPurchasingService = null;
    
    @Inject
    public PurchasingServiceFactory() {
    }
    
    /**
     * synchronized so that callers racing on the first request share one instance. For any other
     * marketplace nothing is cached and null is returned, so the next call checks again.
     */
    public synchronized PurchasingService getPurchasingService() {
        if (enabledPurchasingService == null) {
            if (_settingsService.getMarketplace() == Marketplace.GOOGLE) {
                DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");

                enabledPurchasingService = new GooglePurchasingService();
            } else if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
                DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
                
                enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
            }
        }

        return enabledPurchasingService;
    }
}
