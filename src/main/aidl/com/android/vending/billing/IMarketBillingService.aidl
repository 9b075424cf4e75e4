package com.android.vending.billing;

import android.os.Bundle;

interface IMarketBillingService {
    /** Sends a billing request; the keys of both Bundles follow the market's protocol. */
    Bundle sendBillingRequest(in Bundle bundle);
}
