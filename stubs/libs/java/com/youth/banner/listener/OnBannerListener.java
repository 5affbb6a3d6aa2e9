// Stand-in for banner 1.4's OnBannerListener (com.youth.banner 1.4.x is not on Maven Central).
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
