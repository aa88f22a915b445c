// Stand-in for ByteDance openadsdk's com.bytedance.sdk.openadsdk.AdSlot (+ Builder): which ad is
// asked for. Plain: it only carries what the builder was given.
package com.bytedance.sdk.openadsdk;

/**
 * Copies four builder values into package-private fields without getters; the SDK's AdSlot offers
 * getters such as getCodeId.
 */
public class AdSlot {
    final String codeId;
    final boolean supportDeepLink;
    final int imageAcceptedWidth;
    final int imageAcceptedHeight;

    private AdSlot(Builder b) {
        codeId = b.codeId;
        supportDeepLink = b.supportDeepLink;
        imageAcceptedWidth = b.imageAcceptedWidth;
        imageAcceptedHeight = b.imageAcceptedHeight;
    }

    public static class Builder {
        private String codeId;
        private boolean supportDeepLink;
        private int imageAcceptedWidth;
        private int imageAcceptedHeight;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            this.supportDeepLink = support;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            this.imageAcceptedWidth = width;
            this.imageAcceptedHeight = height;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
