// Stand-in for the Play billing library (not served here): only the members that the plug-in calls.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {
    private String type;
    private List<String> skusList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getType() {
        return type;
    }

    public List<String> getSkusList() {
        return skusList;
    }

    public static final class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setType(String type) {
            params.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            params.skusList = skusList;
            return this;
        }

        /**
         * Returns even with no type or SKU list set; the library's build throws in either case.
         */
        public SkuDetailsParams build() {
            return params;
        }
    }
}
