/* Stand-in for the Google Cast framework (Cast devices cannot be had here): only the members the
 * app uses. No Cast device is ever found, so there is never a Cast session and the Cast button
 * stays hidden. */
package com.google.android.gms.cast.framework;

public class CastOptions {
    final String receiverApplicationId;

    CastOptions(String receiverApplicationId) {
        this.receiverApplicationId = receiverApplicationId;
    }

    public static class Builder {
        private String receiverApplicationId;

        public Builder setReceiverApplicationId(String id) {
            receiverApplicationId = id;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(receiverApplicationId);
        }
    }
}
