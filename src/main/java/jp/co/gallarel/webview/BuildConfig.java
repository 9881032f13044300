package jp.co.gallarel.webview;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
