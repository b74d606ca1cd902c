// Stand-in for Google Play Billing (not served): see BillingClient. One product of the
// catalogue in stubs/billing-products.tsv; a subscription has one base plan with one pricing phase.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final String title;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /** columns: productId, productType, basePlanId, title, priceAmountMicros, priceCurrencyCode */
    ProductDetails(String[] columns) {
        productId = columns[0];
        productType = columns[1];
        title = columns[3];
        long micros = Long.parseLong(columns[4]);
        if (productType.equals(BillingClient.ProductType.SUBS)) {
            oneTimePurchaseOfferDetails = null;
            // There is always one offer with one phase here, while Play Billing can list several
            // offers and phases, such as a trial before the base price.
            subscriptionOfferDetails = Collections.singletonList(
                    new SubscriptionOfferDetails(columns[2], new PricingPhase(micros, columns[5])));
        } else {
            oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(micros, columns[5]);
            subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    abstract static class Price {

        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        Price(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            // Formats with the default locale's pattern, whereas Play Billing returns a formatted
            // price string from the store.
            NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setCurrency(Currency.getInstance(priceCurrencyCode));
            return format.format((double) priceAmountMicros / 1000000);
        }
    }

    public static final class OneTimePurchaseOfferDetails extends Price {

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            super(priceAmountMicros, priceCurrencyCode);
        }
    }

    public static final class PricingPhase extends Price {

        PricingPhase(long priceAmountMicros, String priceCurrencyCode) {
            super(priceAmountMicros, priceCurrencyCode);
        }
    }

    public static final class PricingPhases {

        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class SubscriptionOfferDetails {

        private final String basePlanId;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String basePlanId, PricingPhase pricingPhase) {
            this.basePlanId = basePlanId;
            this.pricingPhases = new PricingPhases(Collections.singletonList(pricingPhase));
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        /**
         * Derived from the base plan id, whereas Play Billing hands out an opaque offer token from
         * the store.
         */
        public String getOfferToken() {
            return basePlanId + "-offer";
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }
}
