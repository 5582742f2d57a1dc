package ru.pelraro.android.mytracker.campaign;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for the install tracker's campaign service: an IntentService that reports installs to
 * no one off this machine, so the intents it gets are dropped.
 */
@SuppressWarnings("deprecation")
public class CampaignService extends IntentService {

    public CampaignService() {
        super("CampaignService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
